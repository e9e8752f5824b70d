package owg.gl.fbo;

import com.jogamp.common.util.IntObjectHashMap;

/** Framebuffer binding points. */
public enum FramebufferUsage
{
	DRAW(36009),
	READ(36008);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(FramebufferUsage v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static FramebufferUsage of(int glValue) throws IllegalArgumentException
	{
		final FramebufferUsage r = (FramebufferUsage) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized framebuffer usage enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	FramebufferUsage(int value) { this.value = value; }
}
