/*
 * Three-argument minimum for int and float and maximum for double, each built from two nested Math
 * calls.
 */
package owg.util.math;

/*
 * Minimum and maximum of more than two values.
 */
public class MinMax {

	public static int min(final int a, final int b, final int c) {
		return Math.min(a, Math.min(b, c));
	}

	public static float min(final float a, final float b, final float c) {
		// Any NaN argument gives NaN.
		return Math.min(a, Math.min(b, c));
	}

	public static double max(final double a, final double b, final double c) {
		return Math.max(a, Math.max(b, c));
	}

	protected MinMax() {
	}
}
