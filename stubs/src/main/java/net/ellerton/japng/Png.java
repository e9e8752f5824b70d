/* Stand-in for the japng APNG reader (net.ellerton.japng), written from the project's calls only (owg.y4.imageformats.APNGFormat). */
package net.ellerton.japng;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import net.ellerton.japng.argb8888.Argb8888BitmapSequence;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence.Bitmap;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence.Control;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence.Frame;
import net.ellerton.japng.argb8888.Argb8888BitmapSequence.Header;
import net.ellerton.japng.error.PngException;

/**
 * Reads a PNG or APNG. Each frame's data (IDAT, or fdAT without its sequence number) is wrapped in a
 * stand-alone PNG with the frame's size and the file's PLTE and tRNS, decoded by javax.imageio, and
 * composited onto the canvas at the fcTL offset following its blend_op (SOURCE, OVER); dispose_op
 * (NONE, BACKGROUND, PREVIOUS) is applied after the frame is taken.
 */
public class Png {
	private static final byte[] SIGNATURE = {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
	private static final int DISPOSE_BACKGROUND = 1, DISPOSE_PREVIOUS = 2, BLEND_OVER = 1;

	private byte[] ihdr;
	private int width, height;
	private int[] canvas;
	private final ByteArrayOutputStream shared = new ByteArrayOutputStream();
	private final List<Frame> frames = new ArrayList<>();

	private Png() {
	}

	public static Argb8888BitmapSequence readArgb8888BitmapSequence(InputStream is) throws PngException {
		try {
			return new Png().read(new DataInputStream(new BufferedInputStream(is)));
		} catch (IOException e) {
			throw new PngException("Could not read PNG: " + e, e);
		}
	}

	private Argb8888BitmapSequence read(DataInputStream in) throws IOException, PngException {
		byte[] sig = new byte[8];
		in.readFully(sig);
		if (!Arrays.equals(sig, SIGNATURE))
			throw new PngException("Not a PNG file");
		boolean animated = false;
		ByteBuffer control = null; // fcTL of the frame whose data is being collected
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (true) {
			int length = in.readInt();
			byte[] type = new byte[4];
			in.readFully(type);
			byte[] body = new byte[length];
			in.readFully(body);
			String name = new String(type, StandardCharsets.ISO_8859_1);
			CRC32 crc = new CRC32();
			crc.update(type);
			crc.update(body);
			if ((int) crc.getValue() != in.readInt())
				throw new PngException("Bad CRC in " + name + " chunk");
			if (ihdr == null && !name.equals("IHDR"))
				throw new PngException("IHDR is not the first chunk");
			switch (name) {
			case "IHDR":
				ihdr = body;
				ByteBuffer b = ByteBuffer.wrap(body);
				width = b.getInt();
				height = b.getInt();
				canvas = new int[width * height];
				break;
			case "acTL":
				animated = true;
				break;
			case "PLTE":
			case "tRNS":
				writeChunk(new DataOutputStream(shared), name, body);
				break;
			case "fcTL":
				if (control != null)
					addFrame(control, data);
				control = ByteBuffer.wrap(body);
				break;
			case "IDAT":
				// Without acTL the image is the only frame; with acTL but no fcTL before it, the
				// image is not part of the animation.
				if (!animated && control == null)
					control = ByteBuffer.wrap(ByteBuffer.allocate(26).putInt(4, width).putInt(8, height).array());
				if (control != null)
					data.write(body);
				break;
			case "fdAT":
				if (control != null)
					data.write(body, 4, length - 4);
				break;
			case "IEND":
				if (control != null)
					addFrame(control, data);
				return new Argb8888BitmapSequence(new Header(width, height), frames);
			default:
			}
		}
	}

	/** Composites the frame described by control (an fcTL body) and data onto the canvas. */
	private void addFrame(ByteBuffer control, ByteArrayOutputStream data) throws IOException, PngException {
		int fw = control.getInt(4), fh = control.getInt(8), fx = control.getInt(12), fy = control.getInt(16);
		int num = control.getShort(20) & 0xFFFF, den = control.getShort(22) & 0xFFFF;
		int dispose = control.get(24), blend = control.get(25);
		if (fw <= 0 || fh <= 0 || fx < 0 || fy < 0 || fx + fw > width || fy + fh > height)
			throw new PngException("Frame " + frames.size() + " lies outside the image");
		if (frames.isEmpty() && dispose == DISPOSE_PREVIOUS)
			dispose = DISPOSE_BACKGROUND;
		int[] previous = dispose == DISPOSE_PREVIOUS ? canvas.clone() : null;

		int[] src = decode(fw, fh, data.toByteArray());
		data.reset();
		for (int y = 0; y < fh; y++)
			for (int x = 0; x < fw; x++) {
				int i = (fy + y) * width + fx + x;
				canvas[i] = blend == BLEND_OVER ? over(src[y * fw + x], canvas[i]) : src[y * fw + x];
			}
		frames.add(new Frame(new Bitmap(canvas.clone()), new Control(num, den)));

		if (dispose == DISPOSE_PREVIOUS)
			canvas = previous;
		else if (dispose == DISPOSE_BACKGROUND)
			for (int y = 0; y < fh; y++)
				Arrays.fill(canvas, (fy + y) * width + fx, (fy + y) * width + fx + fw, 0);
	}

	/** Non-premultiplied source-over of two ARGB pixels. */
	private static int over(int s, int d) {
		int sa = s >>> 24;
		if (sa == 255)
			return s;
		int ws = sa * 255, wd = (d >>> 24) * (255 - sa), total = ws + wd;
		if (total == 0)
			return 0;
		int out = (total + 127) / 255 << 24;
		for (int shift = 0; shift < 24; shift += 8)
			out |= (((s >> shift) & 0xFF) * ws + ((d >> shift) & 0xFF) * wd + total / 2) / total << shift;
		return out;
	}

	/** Decodes one frame's zlib data to width*height non-premultiplied ARGB pixels. */
	private int[] decode(int w, int h, byte[] zdata) throws IOException, PngException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(SIGNATURE);
		writeChunk(out, "IHDR", ByteBuffer.wrap(ihdr.clone()).putInt(0, w).putInt(4, h).array());
		shared.writeTo(out);
		writeChunk(out, "IDAT", zdata);
		writeChunk(out, "IEND", new byte[0]);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
		if (img == null)
			throw new PngException("Frame " + frames.size() + " could not be decoded");
		int[] argb = new int[w * h];
		if (img.getColorModel() instanceof IndexColorModel) {
			img.getRGB(0, 0, w, h, argb, 0, w);
			return argb;
		}
		// Samples are read from the raster, since the color model of a gray image would apply a
		// gamma curve.
		Raster r = img.getRaster();
		int bands = r.getNumBands();
		long max = (1L << r.getSampleModel().getSampleSize(0)) - 1;
		int[] s = r.getPixels(0, 0, w, h, (int[]) null);
		for (int i = 0, o = 0; i < argb.length; i++, o += bands) {
			int c = (int) ((s[o] * 255L + max / 2) / max);
			int rgb = bands < 3 ? c * 0x010101
					: c << 16 | (int) ((s[o + 1] * 255L + max / 2) / max) << 8 | (int) ((s[o + 2] * 255L + max / 2) / max);
			int a = bands == 2 || bands == 4 ? (int) ((s[o + bands - 1] * 255L + max / 2) / max) : 255;
			argb[i] = a << 24 | rgb;
		}
		return argb;
	}

	private static void writeChunk(DataOutputStream out, String name, byte[] body) throws IOException {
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
