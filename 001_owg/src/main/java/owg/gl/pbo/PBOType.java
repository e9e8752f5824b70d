package owg.gl.pbo;

import com.jogamp.common.util.IntObjectHashMap;

/** Pixel buffer targets: DOWNLOAD (GL_PIXEL_PACK_BUFFER) is written by GL and read by the CPU, UPLOAD (GL_PIXEL_UNPACK_BUFFER) the reverse. */
public enum PBOType
{
	DOWNLOAD(35051),
	UPLOAD(35052);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(PBOType v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static PBOType of(int glValue) throws IllegalArgumentException
	{
		final PBOType r = (PBOType) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized PBO type enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	PBOType(int value) { this.value = value; }
}
