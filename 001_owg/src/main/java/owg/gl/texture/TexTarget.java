package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

/** Texture targets. For TEXTURE_2D_ARRAY the depth of the size is the layer count. */
public enum TexTarget
{
	TEXTURE_2D(3553),
	TEXTURE_2D_ARRAY(35866);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(TexTarget v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static TexTarget of(int glValue) throws IllegalArgumentException
	{
		final TexTarget r = (TexTarget) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized texture target enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	TexTarget(int value) { this.value = value; }
}
