package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

import java.awt.image.BufferedImage;

import owg.gl.DataType;

/** A texture internal format: its GL value with the client format and type that match it. */
public interface InternalFormat
{
	/** Every known internal format by GL value. Implementations register themselves here (see SizedFormat). */
	public static final IntObjectHashMap Map = new IntObjectHashMap();

	public int value();
	public DataFormat baseFormat();
	public DataType closestType();

	/** Looks up a registered format by GL value. Throws on an unknown value. */
	public static InternalFormat of(int glInternalFormat) throws IllegalArgumentException
	{
		// Loading SizedFormat registers its constants.
		SizedFormat.values();
		final InternalFormat r = (InternalFormat) Map.get(glInternalFormat);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized internal format enum: " + glInternalFormat + " (" + Integer.toHexString(glInternalFormat) + ")");
		return r;
	}

	/**
	 * The sized format that holds a supported image without loss: R, RG, RGB or RGBA by component count, 8 or
	 * 16 bits per component by DataType.get.
	 */
	public static InternalFormat get(BufferedImage img)
	{
		final boolean b8 = DataType.get(img) == DataType.UNSIGNED_BYTE;
		switch(DataFormat.get(img))
		{
			case RED: return b8 ? SizedFormat.R8 : SizedFormat.R16;
			case RG: return b8 ? SizedFormat.RG8 : SizedFormat.RG16;
			case RGB: return b8 ? SizedFormat.RGB8 : SizedFormat.RGB16;
			default: return b8 ? SizedFormat.RGBA8 : SizedFormat.RGBA16;
		}
	}
}
