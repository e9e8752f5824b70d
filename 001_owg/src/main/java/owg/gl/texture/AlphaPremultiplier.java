/*
 * Each entry point turns width times height into a pixel count and passes 4 or 2 components per
 * pixel to a loop that scales the colour components by alpha, leaving alpha unchanged.
 */
package owg.gl.texture;

/** In-place alpha premultiplication of interleaved unsigned pixels, rounded to nearest. */
public final class AlphaPremultiplier
{
	private AlphaPremultiplier() {}

	public static void processRGBA8(byte[] px, int w, int h) { process8(px, w * h, 4); }
	public static void processLA8(byte[] px, int w, int h) { process8(px, w * h, 2); }
	public static void processRGBA16(short[] px, int w, int h) { process16(px, w * h, 4); }
	public static void processLA16(short[] px, int w, int h) { process16(px, w * h, 2); }

	/** The last of each n components is alpha. */
	protected static void process8(byte[] px, int count, int n)
	{
		for(int p = 0; p < count * n; p += n)
		{
			// The mask undoes Java's signed byte; e.g. component 200 with alpha 128 gives
			// (25600+127)/255 = 100.
			final int a = px[p + n - 1] & 0xFF;
			for(int i = p; i < p + n - 1; i++)
				px[i] = (byte) (((px[i] & 0xFF) * a + 127) / 255);
		}
	}

	protected static void process16(short[] px, int count, int n)
	{
		for(int p = 0; p < count * n; p += n)
		{
			// A long, since 65535 times 65535 exceeds int range.
			final long a = px[p + n - 1] & 0xFFFF;
			for(int i = p; i < p + n - 1; i++)
				px[i] = (short) (((px[i] & 0xFFFF) * a + 32767) / 65535);
		}
	}
}
