/* Stand-in for the japng APNG reader (net.ellerton.japng), written from the project's calls only (owg.y4.imageformats.APNGFormat). */
package net.ellerton.japng.argb8888;

import java.util.List;

/** The frames of a PNG, each composited onto the full canvas as non-premultiplied ARGB. */
public class Argb8888BitmapSequence {

	public static class Header {
		public final int width, height;

		public Header(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** width*height ARGB pixels, row by row. */
	public static class Bitmap {
		public final int[] array;

		public Bitmap(int[] array) {
			this.array = array;
		}
	}

	/** The frame's delay in seconds is delayNumerator/delayDenominator (unsigned 16-bit each). */
	public static class Control {
		public final int delayNumerator, delayDenominator;

		public Control(int delayNumerator, int delayDenominator) {
			this.delayNumerator = delayNumerator;
			this.delayDenominator = delayDenominator;
		}
	}

	public static class Frame {
		public final Bitmap bitmap;
		public final Control control;

		public Frame(Bitmap bitmap, Control control) {
			this.bitmap = bitmap;
			this.control = control;
		}
	}

	public final Header header;
	protected final List<Frame> frames;

	public Argb8888BitmapSequence(Header header, List<Frame> frames) {
		this.header = header;
		this.frames = frames;
	}

	/** Every frame of an APNG, or the single image of a PNG without acTL (delay 0). */
	public List<Frame> getAnimationFrames() {
		return frames;
	}
}
