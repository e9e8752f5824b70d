package owg.gl.fbo;

import com.jogamp.common.util.IntObjectHashMap;

import owg.gl.texture.Tex;

/** Framebuffer colour attachment points. Fragment output location i is drawn to COLORi. */
public enum AttachmentPoint
{
	COLOR0(36064),
	COLOR1(36065),
	COLOR2(36066),
	COLOR3(36067),
	COLOR4(36068),
	COLOR5(36069),
	COLOR6(36070),
	COLOR7(36071);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(AttachmentPoint v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static AttachmentPoint of(int glValue) throws IllegalArgumentException
	{
		final AttachmentPoint r = (AttachmentPoint) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized attachment point enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;

	AttachmentPoint(int value) { this.value = value; }

	/** Level 0 (layer 0 for an array texture) of tex at this point. */
	public Attachment attachment(Tex tex)
	{
		return new Attachment(this, tex);
	}
}
