/*
 * Lists the OpenGL sized internal texture formats, each with its integer code, the base data
 * format and the closest pixel data type. A static map indexes the constants by code so that of
 * can turn a raw code back into a constant. Each constant also registers itself in
 * InternalFormat.Map as it is constructed, which makes it visible to lookups across all internal
 * formats. The accessors simply return the stored fields.
 */
package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

import owg.gl.DataType;

public enum SizedFormat implements InternalFormat {
	/**
	 * Each constant holds its code, the base format used for pixel transfer, and the data type
	 * closest to its storage.
	 */
	R8(33321, DataFormat.RED, DataType.UNSIGNED_BYTE),
	R8_SNORM(36756, DataFormat.RED, DataType.BYTE),
	R16(33322, DataFormat.RED, DataType.UNSIGNED_SHORT),
	R16_SNORM(36760, DataFormat.RED, DataType.SHORT),
	RG8(33323, DataFormat.RG, DataType.UNSIGNED_BYTE),
	RG8_SNORM(36757, DataFormat.RG, DataType.BYTE),
	RG16(33324, DataFormat.RG, DataType.UNSIGNED_SHORT),
	RG16_SNORM(36761, DataFormat.RG, DataType.SHORT),
	R3_G3_B2(10768, DataFormat.RGB, DataType.UNSIGNED_BYTE_3_3_2),
	/**
	 * Where no packed type matches, the closest type is the smallest plain type wide enough for
	 * each channel: RGB4 and RGB5 use UNSIGNED_BYTE, and RGB10 and RGB12 use UNSIGNED_SHORT.
	 */
	RGB4(32847, DataFormat.RGB, DataType.UNSIGNED_BYTE),
	RGB5(32848, DataFormat.RGB, DataType.UNSIGNED_BYTE),
	RGB565(36194, DataFormat.RGB, DataType.UNSIGNED_SHORT_5_6_5),
	RGB8(32849, DataFormat.RGB, DataType.UNSIGNED_BYTE),
	RGB8_SNORM(36758, DataFormat.RGB, DataType.BYTE),
	RGB10(32850, DataFormat.RGB, DataType.UNSIGNED_SHORT),
	RGB12(32851, DataFormat.RGB, DataType.UNSIGNED_SHORT),
	RGB16(32852, DataFormat.RGB, DataType.UNSIGNED_SHORT),
	RGB16_SNORM(36762, DataFormat.RGB, DataType.SHORT),
	RGBA2(32853, DataFormat.RGBA, DataType.UNSIGNED_BYTE),
	RGBA4(32854, DataFormat.RGBA, DataType.UNSIGNED_SHORT_4_4_4_4),
	RGB5_A1(32855, DataFormat.RGBA, DataType.UNSIGNED_SHORT_5_5_5_1),
	RGBA8(32856, DataFormat.RGBA, DataType.UNSIGNED_BYTE),
	RGBA8_SNORM(36759, DataFormat.RGBA, DataType.BYTE),
	RGB10_A2(32857, DataFormat.RGBA, DataType.UNSIGNED_INT_2_10_10_10_REV),
	RGB10_A2UI(36975, DataFormat.RGBA_INTEGER, DataType.UNSIGNED_INT_2_10_10_10_REV),
	RGBA12(32858, DataFormat.RGBA, DataType.UNSIGNED_SHORT),
	RGBA16(32859, DataFormat.RGBA, DataType.UNSIGNED_SHORT),
	RGBA16_SNORM(36763, DataFormat.RGBA, DataType.SHORT),
	/**
	 * The sRGB formats share the RGB and RGBA base formats and byte type; only the code tells them
	 * apart from RGB8 and RGBA8.
	 */
	SRGB8(35905, DataFormat.RGB, DataType.UNSIGNED_BYTE),
	SRGB8_ALPHA8(35907, DataFormat.RGBA, DataType.UNSIGNED_BYTE),
	R16F(33325, DataFormat.RED, DataType.HALF_FLOAT),
	RG16F(33327, DataFormat.RG, DataType.HALF_FLOAT),
	RGB16F(34843, DataFormat.RGB, DataType.HALF_FLOAT),
	RGBA16F(34842, DataFormat.RGBA, DataType.HALF_FLOAT),
	R32F(33326, DataFormat.RED, DataType.FLOAT),
	RG32F(33328, DataFormat.RG, DataType.FLOAT),
	RGB32F(34837, DataFormat.RGB, DataType.FLOAT),
	RGBA32F(34836, DataFormat.RGBA, DataType.FLOAT),
	R11F_G11F_B10F(35898, DataFormat.RGB, DataType.UNSIGNED_INT_10F_11F_11F_REV),
	RGB9_E5(35901, DataFormat.RGB, DataType.UNSIGNED_INT_5_9_9_9_REV),
	/**
	 * Integer formats pair with the *_INTEGER base formats, so their values are not normalized on
	 * transfer.
	 */
	R8I(33329, DataFormat.RED_INTEGER, DataType.BYTE),
	R8UI(33330, DataFormat.RED_INTEGER, DataType.UNSIGNED_BYTE),
	R16I(33331, DataFormat.RED_INTEGER, DataType.SHORT),
	R16UI(33332, DataFormat.RED_INTEGER, DataType.UNSIGNED_SHORT),
	R32I(33333, DataFormat.RED_INTEGER, DataType.INT),
	R32UI(33334, DataFormat.RED_INTEGER, DataType.UNSIGNED_INT),
	RG8I(33335, DataFormat.RG_INTEGER, DataType.BYTE),
	RG8UI(33336, DataFormat.RG_INTEGER, DataType.UNSIGNED_BYTE),
	RG16I(33337, DataFormat.RG_INTEGER, DataType.SHORT),
	RG16UI(33338, DataFormat.RG_INTEGER, DataType.UNSIGNED_SHORT),
	RG32I(33339, DataFormat.RG_INTEGER, DataType.INT),
	RG32UI(33340, DataFormat.RG_INTEGER, DataType.UNSIGNED_INT),
	RGB8I(36239, DataFormat.RGB_INTEGER, DataType.BYTE),
	RGB8UI(36221, DataFormat.RGB_INTEGER, DataType.UNSIGNED_BYTE),
	RGB16I(36233, DataFormat.RGB_INTEGER, DataType.SHORT),
	RGB16UI(36215, DataFormat.RGB_INTEGER, DataType.UNSIGNED_SHORT),
	RGB32I(36227, DataFormat.RGB_INTEGER, DataType.INT),
	RGB32UI(36209, DataFormat.RGB_INTEGER, DataType.UNSIGNED_INT),
	RGBA8I(36238, DataFormat.RGBA_INTEGER, DataType.BYTE),
	RGBA8UI(36220, DataFormat.RGBA_INTEGER, DataType.UNSIGNED_BYTE),
	RGBA16I(36232, DataFormat.RGBA_INTEGER, DataType.SHORT),
	RGBA16UI(36214, DataFormat.RGBA_INTEGER, DataType.UNSIGNED_SHORT),
	RGBA32I(36226, DataFormat.RGBA_INTEGER, DataType.INT),
	RGBA32UI(36208, DataFormat.RGBA_INTEGER, DataType.UNSIGNED_INT),
	DEPTH_COMPONENT16(33189, DataFormat.DEPTH_COMPONENT, DataType.UNSIGNED_SHORT),
	/**
	 * A 24-bit depth has no exact type, so it is given UNSIGNED_INT, just as the 32-bit depth is.
	 */
	DEPTH_COMPONENT24(33190, DataFormat.DEPTH_COMPONENT, DataType.UNSIGNED_INT),
	DEPTH_COMPONENT32(33191, DataFormat.DEPTH_COMPONENT, DataType.UNSIGNED_INT),
	DEPTH_COMPONENT32F(36012, DataFormat.DEPTH_COMPONENT, DataType.FLOAT),
	DEPTH24_STENCIL8(35056, DataFormat.DEPTH_STENCIL, DataType.UNSIGNED_INT_24_8),
	DEPTH32F_STENCIL8(36013, DataFormat.DEPTH_STENCIL, DataType.FLOAT_32_UNSIGNED_INT_24_8_REV);
	
	/**
	 * Raw map, so of must cast what it gets back; it is filled in a static block because Java runs
	 * that block only after every enum constant exists, which guarantees values() is complete.
	 */
	protected static final IntObjectHashMap map;
	static {
		map = new IntObjectHashMap();
		for(SizedFormat fmt : values()) {
			map.put(fmt.value, fmt);
		}
	}
	/**
	 * Returns the constant for a code, or throws with the code in decimal and hexadecimal when the
	 * map has no entry for it.
	 */
	public static SizedFormat of(int glSizedFormat) throws IllegalArgumentException {
		SizedFormat r = (SizedFormat)map.get(glSizedFormat);
		if(r == null) throw new IllegalArgumentException(
			"Unrecognized sized format enum: " + glSizedFormat + " ("+Integer.toHexString(glSizedFormat)+")"
		);
		return r;
	}


	public final int value;
	public final DataFormat baseFormat;
	public final DataType closestType;
	@Override public int value() { return value; }
	@Override public DataFormat baseFormat() { return baseFormat; }
	@Override public DataType closestType() { return closestType; }

	SizedFormat(int value, DataFormat baseFormat, DataType closestType) {
		this.value = value;
		this.baseFormat = baseFormat;
		this.closestType = closestType;
		// An enum constructor may not read this enum's own static fields, so registration here
		// goes to the external InternalFormat.Map. A second constant with the same code would
		// replace the first one there.
		InternalFormat.Map.put(value, this);
	}
}
