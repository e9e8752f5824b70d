package owg.util.math;

/*
 * Clamping helpers. Bounds are inclusive unless the name says otherwise.
 */
public class Clamp {

	public static float clamp(final float v, final float min, final float max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static double clamp(final double v, final double min, final double max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static int clampC(final int v, final int min, final int max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static long clampC(final long v, final long min, final long max) {
		return v < min ? min : (v > max ? max : v);
	}

	/*
	 * Clamp with exclusive upper bound, giving a value in min..max-1 (e.g. an array index).
	 */
	public static int clampH(final int v, final int min, final int maxExclusive) {
		return v < min ? min : (v >= maxExclusive ? maxExclusive - 1 : v);
	}

	protected Clamp() {
	}
}
