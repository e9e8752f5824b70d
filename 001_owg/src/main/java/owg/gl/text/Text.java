package owg.gl.text;

import owg.gl.shader.ShaderProgram;
import owg.gl.shaderparam.ShaderParameter;
import owg.util.observables.Disposable;

/** Renderable glyph quads, filled by a {@link FontBuilder}. */
public interface Text extends Disposable
{
	/** Starts a new text of at most charCount glyphs, dropping any previous one. */
	void prepare(int charCount);

	/**
	 * Adds the quad of str.charAt(index): corners (x0,y0) and (x1,y1) in pixels, y growing downward,
	 * with texture coordinates (s0,t0) and (s1,t1) in the given TEXTURE_2D_ARRAY layer.
	 */
	void putChar(CharSequence str, int index, float layer, int x0, int y0, float s0, float t0, int x1, int y1, float s1, float t1);

	/** Uploads the glyphs added since prepare. */
	void finish();

	void render(ShaderProgram program, ShaderParameter... params);
}
