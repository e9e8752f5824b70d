package owg.util.bufferedimageformats;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.Set;

/**
 * BufferedImage layouts and conversions between them.
 */
public class BufferedImageFormats {
	/** Lower-case extensions, without the dot, of the image files ImageIO reads. */
	public static final Set<String> IMAGE_FILE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "bmp", "gif", "wbmp", "tif", "tiff");

	/** Names of the BufferedImage TYPE_ constants, indexed by value. */
	protected static final String[] TYPE_NAMES = { "TYPE_CUSTOM", "TYPE_INT_RGB", "TYPE_INT_ARGB", "TYPE_INT_ARGB_PRE",
			"TYPE_INT_BGR", "TYPE_3BYTE_BGR", "TYPE_4BYTE_ABGR", "TYPE_4BYTE_ABGR_PRE", "TYPE_USHORT_565_RGB",
			"TYPE_USHORT_555_RGB", "TYPE_BYTE_GRAY", "TYPE_USHORT_GRAY", "TYPE_BYTE_BINARY", "TYPE_BYTE_INDEXED" };

	public static String getBufferedImageTypeString(int type) {
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "UNKNOWN";
	}

	/*
	 * Custom layouts: one sample per color model component of the given data type. These look only
	 * at transfer type and component count.
	 */
	protected static boolean is(BufferedImage image, int transferType, int components) {
		return image.getRaster().getTransferType() == transferType && image.getColorModel().getNumComponents() == components;
	}
	public static boolean isLA8(BufferedImage image) {return is(image, DataBuffer.TYPE_BYTE, 2);}
	public static boolean isLA16(BufferedImage image) {return is(image, DataBuffer.TYPE_USHORT, 2);}
	public static boolean isRGB16(BufferedImage image) {return is(image, DataBuffer.TYPE_USHORT, 3);}
	public static boolean isRGBA16(BufferedImage image) {return is(image, DataBuffer.TYPE_USHORT, 4);}

	/**
	 * Returns bi itself if it already has the given TYPE_ constant, otherwise a copy drawn into that
	 * type (the source is then flushed). A type without alpha loses transparency.
	 */
	public static BufferedImage ensureFormat(BufferedImage bi, int type) {
		if (bi.getType() == type) return bi;
		BufferedImage r = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = r.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		bi.flush();
		return r;
	}

	/**
	 * Returns bi itself if it can be uploaded as a texture (8-bit ABGR, BGR, gray, gray+alpha or
	 * 16-bit RGBA, RGB, gray, gray+alpha), otherwise a TYPE_4BYTE_ABGR copy.
	 */
	public static BufferedImage ensureSupported(BufferedImage bi) {
		int type = bi.getType();
		if (type == BufferedImage.TYPE_4BYTE_ABGR || type == BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_BYTE_GRAY
				|| type == BufferedImage.TYPE_USHORT_GRAY || isLA8(bi) || isLA16(bi) || isRGBA16(bi)
				|| (isRGB16(bi) && type != BufferedImage.TYPE_USHORT_565_RGB && type != BufferedImage.TYPE_USHORT_555_RGB))
			return bi;
		return ensureFormat(bi, BufferedImage.TYPE_4BYTE_ABGR);
	}

	protected BufferedImageFormats() {
	}
}
