/*
 * Moves images between BufferedImage and the native clipboard. Reading locks the clipboard, copies
 * the image into a direct buffer and unlocks, then puts a made-up 14-byte BMP file header in front
 * of DIB data so ImageIO can decode it. Writing encodes both a PNG and a DIBv5 copy before
 * locking, then hands both to the native setImage. Each native access runs between a successful
 * lock and an unlock in a finally block.
 */
package owg.util.jclipboardimage;

import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.imageio.ImageIO;

public class JClipboardImage {

	protected static final int BITMAP_HEADER_SIZE = 14;

	/**
	 * One int range covers status and format: negative values and NONE are statuses, positive
	 * values are formats. The native getImage returns either kind.
	 */
	public static final int BUFFER_NULL      = -3;
	public static final int BUFFER_NOT_DIRECT= -2;
	public static final int WRONG_SIZE       = -1;
	public static final int NONE             =  0;
	public static final int PNG              =  1;
	public static final int DIB              =  2;
	public static final int DIBV5            =  3;
	public static final int WEB_DIBV5        =  4;

	/**
	 * True only for 1 through 4, the image formats; NONE and the negative statuses fail.
	 */
	public static boolean isValidFormat(int format) {
		if (format > 0 && format <= 4) return true;
		return false;
	}
	public static String getFormatName(int format) {
		switch(format) {
		case BUFFER_NULL:
			return "The given buffer is null";
		case BUFFER_NOT_DIRECT:
			return "The given buffer is not a Direct Buffer";
		case WRONG_SIZE:
			return "The size of the given buffer does not match the size of the image";
		case NONE:
			return "There was no image in the clipboard";
		case PNG:
			return "PNG";
		case DIB:
			return "DIB";
		case DIBV5:
			return "DIBv5";
		case WEB_DIBV5:
			return "WEB DIBv5";
		default:
			return "Unknown format: " + format;
		}
	}

	public static native boolean lock();
	public static native void unlock();

	public static native boolean setImage(ByteBuffer png, int pngSize, ByteBuffer dibv5, int dibv5Size);
	public static native int getImageSize();
	public static native boolean hasImage();
	public static native int getImage(ByteBuffer buffer, int bufferSize);

	/**
	 * Makes up to six lock attempts with 20 ms sleeps between them, so it gives up after about 100
	 * ms of waiting. After an interrupt the flag is set again, so the later sleeps end at once.
	 */
	public static boolean tryLock() {
		for (int i = 0; i < 5; i++) {
			if (lock()) return true;
			try { Thread.sleep(20); } catch(InterruptedException ie) { Thread.currentThread().interrupt(); }
		}
		return lock();
	}

	public static InputStream getImageInputStream(ByteBuffer data, int format) {
		if (format == PNG) {
			return new ByteBufferSequenceInputStream(data.asReadOnlyBuffer());
		} else if (format == DIB || format == DIBV5 || format == WEB_DIBV5) {
			data.order(ByteOrder.LITTLE_ENDIAN);
			// Absolute getInt and putInt leave the position at the start of the header, so the
			// whole DIB stays readable after the file header.
			int dibHeaderSize = data.getInt(0);
			if (format == WEB_DIBV5) {
				int bitCount = (int)data.getShort(14);
				int compression = data.getInt(16);
				// 32-bit BI_BITFIELDS: force the alpha mask
				if (bitCount == 32 && compression == 3) {
					// Offset 52 is the alpha mask in the V5 layout; the change is made in place in
					// the caller's buffer.
					data.putInt(52, 0xFF000000);
				}
			}
			ByteBuffer bitmapHeader = ByteBuffer.allocate(BITMAP_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			bitmapHeader.put((byte)0x42); // signature "BM"
			bitmapHeader.put((byte)0x4D);
			// For example, a 124-byte header plus 200 pixel bytes gives 338.
			bitmapHeader.putInt(BITMAP_HEADER_SIZE + data.remaining()); //file size
			bitmapHeader.putShort((short)0); //reserved
			bitmapHeader.putShort((short)0); //reserved
			// Pixels are taken to start right after the DIB header.
			bitmapHeader.putInt(BITMAP_HEADER_SIZE + dibHeaderSize); //pixel data offset
			assert bitmapHeader.position() == BITMAP_HEADER_SIZE;
			bitmapHeader.rewind();
			return new ByteBufferSequenceInputStream(bitmapHeader, data);
		} else {
			throw new IllegalArgumentException("Invalid format: " + format);
		}
	}

	public static BufferedImage getImage() throws IOException {
		ByteBuffer data = null;
		int format = NONE;
		if (!tryLock()) throw new IOException("Failed to lock the clipboard");
		try {
			int size = getImageSize();
			// Returning null here means there is no image; unlock still runs in the finally block.
			if (size <= 0) return null;
			data = ByteBuffer.allocateDirect(size);
			format = getImage(data, size);
		} finally {
			unlock();
		}
		// The format is checked only after unlock, so the clipboard is released even when the
		// fetch failed.
		if (!isValidFormat(format)) throw new IOException(getFormatName(format));

		InputStream in = getImageInputStream(data, format);
		BufferedImage image = ImageIO.read(in);

		if (format == DIB || format == DIBV5 || format == WEB_DIBV5) {
			// Only the color model changes: the same raster is wrapped with alpha marked as
			// premultiplied, so the pixel values stay as the bitmap had them.
			if (image.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
				ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
				int[] nBits = { 8, 8, 8, 8 };
				ComponentColorModel colorModel = new ComponentColorModel(cs, nBits, true, true,
					Transparency.TRANSLUCENT,
					DataBuffer.TYPE_BYTE);
				image = new BufferedImage(colorModel, image.getRaster(), true, null);
			} else if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
				DirectColorModel colorModel = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), 32,
					0x00FF0000,0x0000FF00,0x000000FF,0xFF000000,
					true, DataBuffer.TYPE_INT);
				image = new BufferedImage(colorModel, image.getRaster(), true, null);
			}
		}
		return image;
	}

	public static ByteBuffer encodePNG(BufferedImage image) {
		try {
			ExposedByteArrayOutputStream pngOut = new ExposedByteArrayOutputStream(4096);
			ImageIO.write(image, "PNG", pngOut);
			int pngSize = pngOut.size();
			ByteBuffer png = ByteBuffer.allocateDirect(pngSize);
			// Only pngSize bytes are copied, because the exposed array is usually longer than the
			// data written.
			png.put(pngOut.getArray(), 0, pngSize);
			return png;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static ByteBuffer encodeDIBv5(BufferedImage image) {
		DIBV5Header dibv5Header = new DIBV5Header(image.getWidth(), image.getHeight());
		int dibv5Size = dibv5Header.size + dibv5Header.sizeImage;
		ByteBuffer dibv5 = ByteBuffer.allocateDirect(dibv5Size);
		dibv5Header.write(dibv5);
		// Drawing into TYPE_INT_ARGB_PRE gives an int raster of premultiplied ARGB, which the
		// DataBufferInt cast and the row loop below rely on.
		if (image.getType() != BufferedImage.TYPE_INT_ARGB_PRE) {
			BufferedImage tmp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g = tmp.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = tmp;
		}
		// The int view starts at the buffer's position, just after the 124-byte header, and uses
		// its little-endian order, so each pixel is stored as the bytes B, G, R, A.
		IntBuffer dibv5i = dibv5.asIntBuffer();
		int imageData[] = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
		// DIB rows are stored bottom-up
		for (int sy = image.getHeight() - 1; sy >= 0; sy--) {
			// With height 3, source rows 2, 1 and 0 are written in that order.
			dibv5i.put(imageData, image.getWidth() * sy, image.getWidth());
		}
		assert dibv5i.position() == dibv5i.limit();
		// The buffer is rewound so the native call reads from the header onward; the limit stays
		// at the full size.
		dibv5.rewind();

		return dibv5;
	}

	public static void setImage(BufferedImage image) throws IOException {
		ByteBuffer png = encodePNG(image);
		// Both encodings are done before locking, so the lock is held only for the native call.
		ByteBuffer dibv5 = encodeDIBv5(image);
		if (!tryLock()) throw new IOException("Failed to lock the clipboard");
		try {
			if (!setImage(png, png.limit(), dibv5, dibv5.limit())) {
				throw new IOException("Failed to set clipboard image");
			}
		} finally {
			unlock();
		}
	}

}
