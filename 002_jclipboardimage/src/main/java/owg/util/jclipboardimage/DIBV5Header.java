/*
 * Holds the fields of a 124-byte BITMAPV5HEADER and serializes them in little-endian order. The
 * constructor sets up 32 bits per pixel with BI_BITFIELDS, ARGB masks and the sRGB color space.
 * write puts the fields at the buffer's current position and leaves it just after the header,
 * where pixel data can follow.
 */
package owg.util.jclipboardimage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DIBV5Header {

	/**
	 * This is also the number of bytes write produces; encodeDIBv5 adds it to sizeImage to size
	 * the whole buffer.
	 */
	public final int size = 124;
	public int width;
	public int height;
	public short planes;
	public short bitCount;
	public int compression;
	public int sizeImage;
	public int xPelsPerMeter;
	public int yPelsPerMeter;
	public int clrUsed;
	public int clrImportant;
	public int redMask;
	public int greenMask;
	public int blueMask;
	public int alphaMask;
	public int csType;
	public static class CIEXYZ {
		public int ciexyzX;
		public int ciexyzY;
		public int ciexyzZ;
		public void write(ByteBuffer output) {
			output.putInt(ciexyzX);
			output.putInt(ciexyzY);
			output.putInt(ciexyzZ);
		}
	}
	public static class CIEXYZTRIPLE {
		public final CIEXYZ ciexyzRed = new CIEXYZ();
		public final CIEXYZ ciexyzGreen = new CIEXYZ();
		public final CIEXYZ ciexyzBlue = new CIEXYZ();
		public void write(ByteBuffer output) {
			ciexyzRed.write(output);
			ciexyzGreen.write(output);
			ciexyzBlue.write(output);
		}
	}
	public final CIEXYZTRIPLE endpoints = new CIEXYZTRIPLE();
	public int gammaRed;
	public int gammaGreen;
	public int gammaBlue;
	public int intent;
	public int profileData;
	public int profileSize;
	public int reserved;

	/**
	 * A positive height means the rows are stored bottom-up, which is the order encodeDIBv5 writes
	 * them in.
	 */
	public DIBV5Header(int width, int height) {
		this.width = width;
		this.height = height;

		planes = 1;
		bitCount = 32;
		compression = 3; // BI_BITFIELDS
		// Four bytes per pixel, and 32-bit rows need no padding: 10 by 5 gives 200.
		sizeImage = width * height * 4;
		xPelsPerMeter = 2835;
		yPelsPerMeter = 2835;
		clrUsed = 0;
		// These masks pick R, G, B and A out of each little-endian int laid out as 0xAARRGGBB.
		redMask = 0x00FF0000;
		greenMask = 0x0000FF00;
		blueMask = 0x000000FF;
		alphaMask = 0xFF000000;
		csType = 0x73524742; // LCS_sRGB
		intent = 2; // LCS_GM_GRAPHICS
	}

	public void write(ByteBuffer output) {
		// This also changes the order of the caller's buffer, so int views made from it later are
		// little-endian too.
		output.order(ByteOrder.LITTLE_ENDIAN);
		output.putInt(size);
		output.putInt(width);
		output.putInt(height);
		output.putShort(planes);
		output.putShort(bitCount);
		output.putInt(compression);
		output.putInt(sizeImage);
		output.putInt(xPelsPerMeter);
		output.putInt(yPelsPerMeter);
		output.putInt(clrUsed);
		output.putInt(clrImportant);
		output.putInt(redMask);
		output.putInt(greenMask);
		output.putInt(blueMask);
		output.putInt(alphaMask);
		output.putInt(csType);
		// The field order fixes the offsets JClipboardImage reads back: bitCount at 14,
		// compression at 16 and the alpha mask at 52.
		endpoints.write(output);
		output.putInt(gammaRed);
		output.putInt(gammaGreen);
		output.putInt(gammaBlue);
		output.putInt(intent);
		output.putInt(profileData);
		output.putInt(profileSize);
		output.putInt(reserved);
	}

}
