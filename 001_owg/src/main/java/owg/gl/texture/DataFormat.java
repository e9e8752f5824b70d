package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

import java.awt.image.BufferedImage;

/** Client pixel formats (the format argument of glTexImage, glReadPixels etc.), with their component counts. */
public enum DataFormat
{
	RED(6403, 1),
	RG(33319, 2),
	RGB(6407, 3),
	RGBA(6408, 4),
	BGRA(32993, 4),
	RED_INTEGER(36244, 1),
	RG_INTEGER(33320, 2),
	RGB_INTEGER(36248, 3),
	RGBA_INTEGER(36249, 4),
	DEPTH_COMPONENT(6402, 1),
	DEPTH_STENCIL(34041, 2);

	protected static final IntObjectHashMap map;
	static
	{
		map = new IntObjectHashMap();
		for(DataFormat v: values())
			map.put(v.value, v);
	}
	/** Reverse lookup from a GL enum. Throws on any value not listed above. */
	public static DataFormat of(int glValue) throws IllegalArgumentException
	{
		final DataFormat r = (DataFormat) map.get(glValue);
		if(r == null)
			throw new IllegalArgumentException("Unrecognized data format enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
		return r;
	}

	public final int value;
	public final int componentCount;

	DataFormat(int value, int componentCount)
	{
		this.value = value;
		this.componentCount = componentCount;
	}

	/**
	 * The format of an image's raster data elements, by its component count: gray gives RED, gray+alpha RG, and
	 * the 3- and 4-component images RGB and RGBA (band order, as getDataElements returns them).
	 */
	public static DataFormat get(BufferedImage img)
	{
		switch(img.getColorModel().getNumComponents())
		{
			case 1: return RED;
			case 2: return RG;
			case 3: return RGB;
			case 4: return RGBA;
			default: throw new IllegalArgumentException("Unsupported component count: " + img.getColorModel().getNumComponents());
		}
	}
}
