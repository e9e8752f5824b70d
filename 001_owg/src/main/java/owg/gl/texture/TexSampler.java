package owg.gl.texture;

/** Immutable filtering and wrapping settings, applied to a texture by Tex.setSampler. */
public class TexSampler
{
	/** Nearest texel, clamped to the edge. */
	public static final TexSampler NEAREST_CLAMP = new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_EDGE, Wrap.CLAMP_TO_EDGE);
	/** Nearest texel, repeating. */
	public static final TexSampler NEAREST_REPEAT = new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.REPEAT, Wrap.REPEAT);
	/** Bilinear, clamped to the edge. */
	public static final TexSampler LINEAR_CLAMP = new TexSampler(MinFilter.LINEAR, MagFilter.LINEAR, Wrap.CLAMP_TO_EDGE, Wrap.CLAMP_TO_EDGE);
	/** For images drawn at about their own size: bilinear when shrunk, crisp texels when enlarged, clamped to the edge. */
	public static final TexSampler CLAMP = new TexSampler(MinFilter.LINEAR, MagFilter.NEAREST, Wrap.CLAMP_TO_EDGE, Wrap.CLAMP_TO_EDGE);

	public final MinFilter minFilter;
	public final MagFilter magFilter;
	public final Wrap s, t, r;
	/** Maximum anisotropy; 0 (or 1) means off. */
	public final float maxAnisotropy;

	/** The r wrap follows t; no anisotropy. */
	public TexSampler(MinFilter minFilter, MagFilter magFilter, Wrap s, Wrap t)
	{
		this(minFilter, magFilter, s, t, t, 0);
	}

	public TexSampler(MinFilter minFilter, MagFilter magFilter, Wrap s, Wrap t, Wrap r, float maxAnisotropy)
	{
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		this.s = s;
		this.t = t;
		this.r = r;
		this.maxAnisotropy = maxAnisotropy;
	}
}
