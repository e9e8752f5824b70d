package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

/** Texture magnification filters (GL_TEXTURE_MAG_FILTER). */
public enum MagFilter
{
	NEAREST(9728),
	LINEAR(9729);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(MagFilter v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static MagFilter of(int glValue) throws IllegalArgumentException
	{
		final MagFilter r = (MagFilter) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized magnification filter enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	MagFilter(int value) { this.value = value; }
}
