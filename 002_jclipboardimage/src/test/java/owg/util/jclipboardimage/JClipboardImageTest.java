/*
 * Tests the clipboard image codecs and helpers in JClipboardImage, plus
 * ByteBufferSequenceInputStream. Each image test encodes one small ARGB sample, sometimes patches
 * header bytes in place, then decodes it with ImageIO through getImageInputStream for a chosen
 * format code. The remaining tests cover the format-code helpers and the stream's read, skip, mark
 * and reset behaviour across several buffers.
 */
package owg.util.jclipboardimage;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class JClipboardImageTest {

	/**
	 * Top row is red, green, blue; bottom row is white, black and half-transparent red (alpha
	 * 0x80), so the checks can tell row order and alpha handling apart.
	 */
	static BufferedImage sample() {
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, 0xFFFF0000);
		img.setRGB(1, 0, 0xFF00FF00);
		img.setRGB(2, 0, 0xFF0000FF);
		img.setRGB(0, 1, 0xFFFFFFFF);
		img.setRGB(1, 1, 0xFF000000);
		img.setRGB(2, 1, 0x80FF0000);
		return img;
	}

	@Test
	void dibv5EncodesHeaderAndReadsBackAsBitmap() throws Exception {
		ByteBuffer dib = JClipboardImage.encodeDIBv5(sample());
		// 124-byte V5 header plus 4 bytes per pixel: 124 + 4 * 3 * 2 = 148.
		assertEquals(124 + 4 * 3 * 2, dib.limit());
		dib.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(124, dib.getInt(0));
		assertEquals(3, dib.getInt(4));
		assertEquals(2, dib.getInt(8));
		assertEquals(32, dib.getShort(14));
		// Offset 14 is the bit count and offset 16 the BMP compression field; 3 is BI_BITFIELDS,
		// so the colour masks in the header decide channel layout.
		assertEquals(3, dib.getInt(16));
		// Rows are bottom-up: the first pixel stored is the bottom-left one.
		assertEquals(0xFFFFFFFF, dib.getInt(124));

		BufferedImage back = ImageIO.read(JClipboardImage.getImageInputStream(dib, JClipboardImage.DIBV5));
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());
		assertEquals(0xFFFF0000, back.getRGB(0, 0));
		assertEquals(0xFF0000FF, back.getRGB(2, 0));
		assertEquals(0xFF000000, back.getRGB(1, 1));
		// Stored premultiplied: half-transparent red keeps its alpha and holds half the red.
		int pre = back.getRGB(2, 1);
		assertEquals(0x80, pre >>> 24);
		// A delta of 1 allows for rounding when the channel is scaled by alpha.
		assertEquals(0x80, (pre >> 16) & 0xFF, 1);

		// A plain DIB (BI_RGB) is checked against the file size in the synthesized header
		dib = JClipboardImage.encodeDIBv5(sample());
		dib.order(ByteOrder.LITTLE_ENDIAN).putInt(16, 0);
		back = ImageIO.read(JClipboardImage.getImageInputStream(dib, JClipboardImage.DIB));
		assertEquals(0xFF0000FF, back.getRGB(2, 0));
	}

	@Test
	void webDibv5ForcesTheAlphaMask() throws Exception {
		ByteBuffer dib = JClipboardImage.encodeDIBv5(sample());
		// Offset 52 of a V5 header is the alpha mask; zeroing it shows the WEB_DIBV5 path still
		// keeps the 0x80 alpha.
		dib.order(ByteOrder.LITTLE_ENDIAN).putInt(52, 0);
		BufferedImage back = ImageIO.read(JClipboardImage.getImageInputStream(dib, JClipboardImage.WEB_DIBV5));
		assertEquals(0x80, back.getRGB(2, 1) >>> 24);
	}

	@Test
	void pngEncodesAndReadsBack() throws Exception {
		ByteBuffer png = JClipboardImage.encodePNG(sample());
		// encodePNG leaves the position at the end of the written bytes, so the flip is needed
		// before reading.
		assertEquals(png.limit(), png.position());
		png.flip();
		BufferedImage back = ImageIO.read(JClipboardImage.getImageInputStream(png, JClipboardImage.PNG));
		assertEquals(0x80FF0000, back.getRGB(2, 1));
		assertEquals(0xFF00FF00, back.getRGB(1, 0));
		// The PNG stream reads a view, so the caller's buffer is left where it was.
		assertEquals(0, png.position());
	}

	@Test
	void formatCodes() {
		// NONE names no readable format and is rejected instead of being decoded.
		assertThrows(IllegalArgumentException.class, () -> JClipboardImage.getImageInputStream(ByteBuffer.allocate(4), JClipboardImage.NONE));
		assertFalse(JClipboardImage.isValidFormat(JClipboardImage.NONE));
		assertTrue(JClipboardImage.isValidFormat(JClipboardImage.WEB_DIBV5));
		assertFalse(JClipboardImage.isValidFormat(5));
		assertEquals("There was no image in the clipboard", JClipboardImage.getFormatName(JClipboardImage.NONE));
		assertEquals("PNG", JClipboardImage.getFormatName(JClipboardImage.PNG));
		assertEquals("DIB", JClipboardImage.getFormatName(JClipboardImage.DIB));
		assertEquals("DIBv5", JClipboardImage.getFormatName(JClipboardImage.DIBV5));
		assertEquals("WEB DIBv5", JClipboardImage.getFormatName(JClipboardImage.WEB_DIBV5));
		assertEquals("The given buffer is null", JClipboardImage.getFormatName(JClipboardImage.BUFFER_NULL));
		assertEquals("The given buffer is not a Direct Buffer", JClipboardImage.getFormatName(JClipboardImage.BUFFER_NOT_DIRECT));
		// Codes with no name come back with their number appended.
		assertEquals("Unknown format: 9", JClipboardImage.getFormatName(9));
	}

	@Test
	void sequenceStreamReadsSkipsAndResets() throws Exception {
		InputStream in = new ByteBufferSequenceInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3}), ByteBuffer.wrap(new byte[] {4, 5}));
		assertEquals(1, in.read());
		in.mark(10);
		byte[] b = new byte[10];
		// A read stops at the end of the current buffer.
		assertEquals(2, in.read(b));
		assertEquals(3, b[1]);
		in.reset();
		assertEquals(2, in.read());
		// After reset the position is byte 3 of the first buffer, so skip(5) only gets 1 because
		// skipping also stops at a buffer's end.
		assertEquals(1, in.skip(5));
		assertEquals(4, in.read());
		assertEquals(5, in.read());
		assertEquals(-1, in.read());
		assertEquals(0, in.available());
	}

	@Test
	void sequenceStreamResetsAcrossBuffersAndStepsOverEmptyOnes() throws Exception {
		InputStream in = new ByteBufferSequenceInputStream(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), ByteBuffer.wrap(new byte[] {5, 6}));
		// The mark is set one byte before the end of the first buffer, so reset must step back
		// across the buffer boundary.
		assertEquals(3, in.skip(3));
		in.mark(100);
		assertArrayEquals(new int[] {4, 5, 6}, new int[] {in.read(), in.read(), in.read()});
		in.reset();
		assertArrayEquals(new int[] {4, 5, 6}, new int[] {in.read(), in.read(), in.read()});
		assertEquals(-1, in.read());

		in = new ByteBufferSequenceInputStream(ByteBuffer.allocate(0), ByteBuffer.wrap(new byte[] {7}));
		assertEquals(7, in.read());
		assertEquals(-1, in.read());
	}
}
