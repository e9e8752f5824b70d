/* Stand-in for the APNG writer (ork.sevenstates.apng), written from the project's calls only (owg.y4.imageformats.APNGFormat). */
package ork.sevenstates.apng;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes an animated PNG. Each frame is encoded as a PNG by javax.imageio in the image's own type
 * (gray, RGB or RGBA) and its IDAT chunks are copied: as IDAT for the first frame, as fdAT for the
 * others. Every frame covers the whole image (offset 0,0, dispose NONE, blend SOURCE). The first
 * frame's encoding gives the file's IHDR, so every frame must have the same type.
 */
public class APNGWriter implements AutoCloseable {
	private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};

	protected final DataOutputStream out;
	protected Dimension size;
	protected int frameCount, plays;
	protected byte[] ihdr;
	protected int sequence = 0;

	/** The second argument is not used by the stand-in: javax.imageio chooses the compression. */
	public APNGWriter(File file, int strategy) throws IOException {
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/** plays 0 loops forever. IHDR and acTL are written with the first frame. */
	public void writeHeader(Dimension size, int frameCount, int plays) throws IOException {
		this.size = size;
		this.frameCount = frameCount;
		this.plays = plays;
		out.write(SIGNATURE);
	}

	/** The delay is stored as delayMillis/1000 seconds. */
	public void writeImage(BufferedImage img, int delayMillis) throws IOException {
		writeImage(img, delayMillis, 1000);
	}

	/** The delay is delayNumerator/delayDenominator seconds, each an unsigned 16-bit value. */
	public void writeImage(BufferedImage img, int delayNumerator, int delayDenominator) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "png", png))
			throw new IOException("No PNG writer for image type " + img.getType());
		ByteBuffer b = ByteBuffer.wrap(png.toByteArray());
		b.position(SIGNATURE.length);
		boolean first = ihdr == null, controlWritten = false;
		while (b.hasRemaining()) {
			byte[] type = new byte[4], body = new byte[b.getInt()];
			b.get(type).get(body).getInt();
			String name = new String(type, StandardCharsets.ISO_8859_1);
			if (name.equals("IHDR")) {
				if (first) {
					ihdr = ByteBuffer.wrap(body).putInt(0, size.width).putInt(4, size.height).array();
					writeChunk("IHDR", ihdr);
					writeChunk("acTL", ByteBuffer.allocate(8).putInt(frameCount).putInt(plays).array());
				} else if (!Arrays.equals(body, 8, 13, ihdr, 8, 13))
					throw new IOException("Frames differ in pixel format");
			} else if (first && (name.equals("PLTE") || name.equals("tRNS"))) {
				writeChunk(name, body);
			} else if (name.equals("IDAT")) {
				if (!controlWritten) {
					writeChunk("fcTL", ByteBuffer.allocate(26).putInt(sequence++)
							.putInt(img.getWidth()).putInt(img.getHeight()).putInt(0).putInt(0)
							.putShort((short) delayNumerator).putShort((short) delayDenominator)
							.put((byte) 0).put((byte) 0).array());
					controlWritten = true;
				}
				if (first)
					writeChunk("IDAT", body);
				else
					writeChunk("fdAT", ByteBuffer.allocate(4 + body.length).putInt(sequence++).put(body).array());
			}
		}
	}

	/** Writes IEND and closes the file. */
	@Override public void close() throws IOException {
		try {
			writeChunk("IEND", new byte[0]);
		} finally {
			out.close();
		}
	}

	protected void writeChunk(String name, byte[] body) throws IOException {
		byte[] type = name.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(type);
		crc.update(body);
		out.writeInt(body.length);
		out.write(type);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
