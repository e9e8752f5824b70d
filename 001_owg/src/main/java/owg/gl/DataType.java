/*
 * Pairs each GL data-type enum with its size in bytes and looks constants up by GL value. The
 * static block fills a map from GL value to constant, which of() and toString(int) then read. of()
 * throws for an unknown value, while toString(int) falls back to the number with its hex form, so
 * a value of 5 prints as "5 (0x5)". get(BufferedImage) picks the component type used to upload an
 * image: 8-bit formats give UNSIGNED_BYTE, 16-bit formats give UNSIGNED_SHORT, and any other
 * format throws.
 */
package owg.gl;

import com.jogamp.common.util.IntObjectHashMap;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2GL3;

import java.awt.image.BufferedImage;

import owg.util.bufferedimageformats.BufferedImageFormats;

public enum DataType
{
	UNSIGNED_BYTE(GL2.GL_UNSIGNED_BYTE, 1),
	BYTE(GL2.GL_BYTE, 1),
	UNSIGNED_SHORT(GL2.GL_UNSIGNED_SHORT, 2),
	SHORT(GL2.GL_SHORT, 2),
	UNSIGNED_INT(GL2.GL_UNSIGNED_INT, 4),
	INT(GL2.GL_INT, 4),
	HALF_FLOAT(GL2GL3.GL_HALF_FLOAT, 2),
	FLOAT(GL2.GL_FLOAT, 4),
	UNSIGNED_BYTE_3_3_2(	GL2GL3.GL_UNSIGNED_BYTE_3_3_2, 1),
	UNSIGNED_BYTE_2_3_3_REV(GL2GL3.GL_UNSIGNED_BYTE_2_3_3_REV, 1),
	UNSIGNED_SHORT_5_6_5(	GL2GL3.GL_UNSIGNED_SHORT_5_6_5, 2),
	UNSIGNED_SHORT_5_6_5_REV(GL2GL3.GL_UNSIGNED_SHORT_5_6_5_REV, 2),
	UNSIGNED_SHORT_4_4_4_4( GL2GL3.GL_UNSIGNED_SHORT_4_4_4_4, 2),
	UNSIGNED_SHORT_4_4_4_4_REV(GL2GL3.GL_UNSIGNED_SHORT_4_4_4_4_REV, 2),
	UNSIGNED_SHORT_5_5_5_1( GL2GL3.GL_UNSIGNED_SHORT_5_5_5_1, 2),
	UNSIGNED_SHORT_1_5_5_5_REV(GL2GL3.GL_UNSIGNED_SHORT_1_5_5_5_REV, 2),
	UNSIGNED_INT_8_8_8_8( GL2GL3.GL_UNSIGNED_INT_8_8_8_8, 4),
	UNSIGNED_INT_8_8_8_8_REV(GL2GL3.GL_UNSIGNED_INT_8_8_8_8_REV, 4),
	UNSIGNED_INT_10_10_10_2( 36342, 4),
	UNSIGNED_INT_2_10_10_10_REV(GL2GL3.GL_UNSIGNED_INT_2_10_10_10_REV, 4),
	UNSIGNED_INT_5_9_9_9_REV(GL2GL3.GL_UNSIGNED_INT_5_9_9_9_REV, 4),
	UNSIGNED_INT_24_8( GL2GL3.GL_UNSIGNED_INT_24_8, 4),
	UNSIGNED_INT_10F_11F_11F_REV(GL2GL3.GL_UNSIGNED_INT_10F_11F_11F_REV, 4),
	FLOAT_32_UNSIGNED_INT_24_8_REV(GL2GL3.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, 8);


	/**
	 * Keyed by the GL enum value; if two constants shared a value, the later one would replace the
	 * earlier one.
	 */
	protected static final IntObjectHashMap map=new IntObjectHashMap();
		/**
		 * Enum static initializers run after all constants exist, so values() is complete here.
		 */
		static
		{
			for(DataType v:values())
				map.put(v.value, v);
		}
		public static DataType of(int glType) throws IllegalArgumentException
		{
			final DataType type=(DataType)map.get(glType);
			if(type==null)
				throw new IllegalArgumentException("Unrecognized data type enum: "+glType+" ("+Integer.toHexString(glType)+")");
			return type;
		}
		/**
		 * Never throws, so it suits log and error messages where the value may not be in the
		 * table.
		 */
		public static String toString(int glType)
		{
			final DataType type=(DataType)map.get(glType);
			if(type==null)
				return glType+" (0x"+Integer.toHexString(glType)+")";
			return type.name();
		}

	public final int	value;
	/**
	 * Bytes for one value; packed types count the whole packed word, so UNSIGNED_SHORT_5_6_5 is 2
	 * and FLOAT_32_UNSIGNED_INT_24_8_REV is 8.
	 */
	public final int	size;

	private DataType(int value, int size)
	{
		this.value = value;
		this.size = size;
	}

	public static DataType get(BufferedImage bi)
	{
		final int imageType=bi.getType();
		// Byte-per-component layouts, including single-channel gray and the luminance-alpha case
		// detected by the helper.
		if(imageType==BufferedImage.TYPE_3BYTE_BGR ||
		   imageType==BufferedImage.TYPE_4BYTE_ABGR ||
		   BufferedImageFormats.isLA8(bi) ||
		   imageType==BufferedImage.TYPE_BYTE_GRAY)
		{	return UNSIGNED_BYTE;
		}
		else if(BufferedImageFormats.isRGBA16(bi) ||
				BufferedImageFormats.isRGB16(bi) ||
				BufferedImageFormats.isLA16(bi) ||
				imageType == BufferedImage.TYPE_USHORT_GRAY)
		{	return UNSIGNED_SHORT;
		}
		else
		{
			// The message shows the image type as a readable string rather than a bare number.
			throw new RuntimeException("Unsupported image format "+BufferedImageFormats.getBufferedImageTypeString(imageType));
		}
	}
}
