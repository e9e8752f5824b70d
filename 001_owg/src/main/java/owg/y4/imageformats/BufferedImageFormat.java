/*
 * Adapts formats that can only load and save one java.awt BufferedImage to the canvas-level
 * ImageFormat contract. Implementors supply readBufferedImage and writeBufferedImage, and the
 * default methods convert between those images and canvas pixels. Reading normalises the decoded
 * image to four-byte ABGR and loads it into the active layer of a new canvas. Writing takes the
 * flattened composite on the calling thread. Inside the returned Callable it picks the smallest of
 * grey, RGB or RGBA that holds the pixels, packs them with setRGBA and hands the image to
 * writeBufferedImage. The APNG writer reuses the static helpers.
 */
package owg.y4.imageformats;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import owg.gl.texture.Tex;
import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.util.mutablecells.MutableObject;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.SaveParams;
import owg.y4.misc.InterruptibleInputStream;

public interface BufferedImageFormat extends ImageFormat {
	BufferedImage readBufferedImage(
		File file, InputStream is) throws IOException;

	@Override
	default BufferedImage readPreview(
			final File file, final InterruptibleInputStream is)
			throws IOException, UnsupportedOperationException {
		return readBufferedImage(file, is);
	}

	@Override
	default void read(
			final CanvasManager man, final File file)
			throws IOException {
		try (final FileInputStream is = new FileInputStream(file)) {
			// Converting to TYPE_4BYTE_ABGR gives a four-band byte raster, so getDataElements
			// fills exactly w*h*4 bytes whatever layout the decoder produced.
			final BufferedImage img = BufferedImageFormats.ensureFormat(
				this.readBufferedImage(file, is), BufferedImage.TYPE_4BYTE_ABGR);
			final byte[] data = new byte[img.getWidth()*img.getHeight()*4];
			img.getRaster().getDataElements(0, 0, img.getWidth(), img.getHeight(), data);
			// The pixels are already copied out, so the image's resources can be released before
			// the canvas is built.
			img.flush();
			final Canvas canvas = new Canvas(
				man, img.getWidth(), img.getHeight(), true, new SaveParams(this, file));
			canvas.getActiveLayer().setPixels(null, ByteBuffer.wrap(data));
		}
	}

	void writeBufferedImage(
		BufferedImage img, File file, OutputStream os) throws IOException;

	@Override
	default Callable<Void> write(
			final Canvas canvas, final File file) {

		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		// The composite is read out here, on the calling thread; only the byte array reaches the
		// Callable.
		final Tex composite = canvas.compositor.getComposite(1, false);
		final ByteBuffer data = ByteBuffer.allocate(w*h*4);
		composite.getImage(data);
		@SuppressWarnings("unchecked")
		final MutableObject<byte[]> bytes = new MutableObject(data.array());
		return () -> {
			final int componentCount = BufferedImageFormat.getOptimalComponentCount(
				bytes.value, 1, w, h, System.out, file);
			final int biType = BufferedImageFormat.getBufferedImageByteType(componentCount);
			try (final FileOutputStream os = new FileOutputStream(file)) {
				final BufferedImage img = new BufferedImage(w, h, biType);
				BufferedImageFormat.setRGBA(img, bytes.value);
				bytes.value = null;
				this.writeBufferedImage(img, file, os);
			}
			return null;
		};
	}

	/**
	 * Packs an RGBA array (four bytes per pixel) into the image. For grey and RGB images it
	 * compacts the array in place and destroys its contents. Writing never overtakes reading,
	 * because pixel n moves from 4n to n or 3n.
	 */
	public static void setRGBA(final BufferedImage bi, final byte[] value) {
		final int w = bi.getWidth();
		final int h = bi.getHeight();
		final int biType = bi.getType();
		if (biType == BufferedImage.TYPE_4BYTE_ABGR) {
			bi.getRaster().setDataElements(0, 0, w, h, value);
		} else if (biType == BufferedImage.TYPE_BYTE_GRAY) {
			// Grey keeps only each pixel's red byte, and pixel 0's is already at index 0. Nothing
			// is lost only when R, G and B are equal, which getOptimalComponentCount checks.
			int outPos = 1;
			for (int inPos = 4; inPos < value.length; inPos += 4) {
				value[outPos] = value[inPos];
				++outPos;
			}
			bi.getRaster().setDataElements(0, 0, w, h, value);
		} else {
			assert biType == BufferedImage.TYPE_3BYTE_BGR: "Unsupported type for this method: "+
				BufferedImageUtil.getBufferedImageTypeString(biType);
			// Example: pixel 2's R, G, B at 8..10 move to 6..8, and index 8 is read before it is
			// overwritten.
			int outPos = 3;
			for (int inPos = 4; inPos < value.length; inPos += 4) {
				value[outPos] = value[inPos];
				value[outPos+1] = value[inPos+1];
				value[outPos+2] = value[inPos+2];
				outPos += 3;
			}
			bi.getRaster().setDataElements(0, 0, w, h, value);
		}
	}

	/**
	 * Any count other than 1, 3 or 4, such as 2, throws.
	 */
	public static int getBufferedImageByteType(final int componentCount) {
		if (componentCount == 1) {
			return BufferedImage.TYPE_BYTE_GRAY;
		} else if (componentCount == 3) {
			return BufferedImage.TYPE_3BYTE_BGR;
		} else if (componentCount == 4) {
			return BufferedImage.TYPE_4BYTE_ABGR;
		} else {
			throw new IllegalArgumentException(
				"Unsupported component count for this method: "+componentCount);
		}
	}

	/**
	 * Returns 1 for opaque grey, 3 for opaque colour and 4 when any alpha byte is not 255. A
	 * minimumCount of 2 or 3 rules out grey, and 4 skips the scan. The scan stops as soon as both
	 * colour and transparency are found.
	 */
	public static int getOptimalComponentCount(
			final byte[] rgba, final int minimumCount, final int w, final int h,
			final PrintStream out, final Object desc) {
		if (minimumCount == 4) {return 4;}
		boolean grey = minimumCount <= 1;
		boolean opaque = true;
		final int len = w*h*4;
		int i;
		loop: for (i = 0; i < len; i += 4) {
			if (grey) {
				if (rgba[i] != rgba[i+1] || rgba[i+1] != rgba[i+2]) {
					if (out != null) {
						// Example: with w = 10, i = 48 is pixel 12 and is logged as [2, 1].
						out.println("First coloured pixel at "+desc+"["+((i/4)%w)+", "+((i/4)/w)+"]");
					}
					grey = false;
					if (!opaque) {break loop;}
				}
			}
			if (opaque) {
				if (rgba[i+3] != (byte) 255) {
					if (out != null) {
						out.println("First transparent pixel at "+desc+"["+((i/4)%w)+", "+((i/4)/w)+"]");
					}
					opaque = false;
					if (!grey) {break loop;}
				}
			}
		}
		return opaque ? grey ? 1 : 3 : 4;
	}
}
