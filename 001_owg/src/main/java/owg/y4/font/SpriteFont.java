/*
 * Sprite-font text layout backed by a texture, named after its runtime class and the texture for
 * display.
 */
package owg.y4.font;

import owg.gl.BufferUsage;
import owg.gl.shader.ShaderProgram;
import owg.gl.shaderparam.ShaderParameter;
import owg.gl.text.SpriteFontBuilder;
import owg.gl.text.TextImpl;
import owg.gl.texture.Tex;

public class SpriteFont extends SpriteFontBuilder {
    public final Tex texture;
    protected String name;
    public SpriteFont(final Tex texture) {
        this(texture, defaultIndexer);
    }
    public SpriteFont(final Tex texture, final Indexer indexer) {
        super(texture.width, texture.height, indexer);
        // getSimpleName uses the runtime class, so subclasses get their own prefix.
        this.name = getClass().getSimpleName() + "(" + texture.getName() + ")";
        this.texture = texture;
    }

    public void render(final ShaderProgram program, final CharSequence text, final double xAlign, final ShaderParameter... parameters) {
        // Each call builds a new text buffer sized to the character count, renders it once and
        // disposes it.
        final TextImpl vao = new TextImpl(program.gl, text.length(), BufferUsage.STREAM_DRAW);
        build(vao, text, -1, -1, (float) xAlign, 0.0f);
        vao.render(program, parameters);
        vao.dispose();
    }

    @Override
    public String toString() {
        return name;
    }
}
