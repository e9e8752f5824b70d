package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

/** Texture minification filters (GL_TEXTURE_MIN_FILTER). The MIPMAP ones need a texture with mipmaps. */
public enum MinFilter
{
	NEAREST(9728),
	LINEAR(9729),
	NEAREST_MIPMAP_NEAREST(9984),
	LINEAR_MIPMAP_NEAREST(9985),
	NEAREST_MIPMAP_LINEAR(9986),
	LINEAR_MIPMAP_LINEAR(9987);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(MinFilter v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static MinFilter of(int glValue) throws IllegalArgumentException
	{
		final MinFilter r = (MinFilter) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized minification filter enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	MinFilter(int value) { this.value = value; }
}
