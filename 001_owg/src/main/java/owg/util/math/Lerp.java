package owg.util.math;

/*
 * Linear interpolation. f = 0 gives a and f = 1 gives b; f is not clamped.
 */
public class Lerp {

	public static double lerp(final double a, final double b, final double f) {
		return a + (b - a) * f;
	}

	protected Lerp() {
	}
}
