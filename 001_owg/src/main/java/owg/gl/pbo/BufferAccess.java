package owg.gl.pbo;

import com.jogamp.common.util.IntObjectHashMap;

/** Access modes for glMapBuffer. */
public enum BufferAccess
{
	READ(35000),
	WRITE(35001),
	READ_WRITE(35002);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(BufferAccess v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static BufferAccess of(int glValue) throws IllegalArgumentException
	{
		final BufferAccess r = (BufferAccess) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized buffer access enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	BufferAccess(int value) { this.value = value; }
}
