package owg.gl.shader;

import owg.gl.shaderparam.TextureBinding;
import owg.gl.texture.Tex;

/** Texture sample names for shader programs.
 * Can be bound to shader-programs using a {@link TextureBinding} and
 * it's binding-method.
 */
public enum ShaderSampler
{
	COLOR("colorTex"),
	ALPHA("alphaTex"),
	EMISSION("emissionTex"),
	NORMAL("normalTex"),
	RGMA("rgmaTex"),
	SRC("srcTex"),
	DST("dstTex"),
	SELECTION("selectionTex"),
	DEPTH("depthTex"),

	/** Modulate-texture. A texture to modulate some other texture with. */
	MODULATE("modulateTex"),
	/** decal-blending texture */
	DECAL("decalTex"),
	/** noise map of any type. */
	NOISE("noiseTex"),
	/** height field for displacement */
	DISPLACEMENT("displacementTex"),
	/** The world/vertex position.*/
	POSITION("positionTex"),
	;

	public final String samplerName;
	/**
	 * One binding per constant, shared by every caller and overwritten by each binding(tex) call.
	 */
	protected final TextureBinding binding;

	ShaderSampler(String samplerName)
	{
		this.samplerName = samplerName;

		// Created once per constant during enum initialization.
		binding = new TextureBinding(samplerName);
	}

	/** Set the texture and get a texture binding. To prevent creating multiple texture-bindings, the same object is returned by each
	 * call - use it immediately.
	 * Notably, a call with a new binding will invalidate the binding returned by the previous call!
	 */
	public TextureBinding binding(Tex tex)
	{
		binding.set(tex);
		return binding;
	}

	/**
	 * Makes a fresh binding on every call, so the result can be held alongside others for the same
	 * or different samplers.
	 */
	public static TextureBinding binding(String samplerName, Tex tex)
	{
		TextureBinding r = new TextureBinding(samplerName);
		r.set(tex);
		return r;
	}
}
