package owg.util.math;

/*
 * Modulo that never returns a negative value (for positive m), unlike the % operator.
 * The three-argument forms wrap v into [min, max).
 */
public class Modulo {

	public static int mod(final int a, final int m) {
		return Math.floorMod(a, m);
	}

	public static double mod(final double a, final double m) {
		final double r = a % m;
		// r + m may round up to m for tiny negative r, so fold that back to 0.
		return r < 0 ? (r + m < m ? r + m : 0) : r;
	}

	public static int mod(final int v, final int min, final int max) {
		return min + Math.floorMod(v - min, max - min);
	}

	public static float mod(final float v, final float min, final float max) {
		return (float) mod(v, (double) min, (double) max);
	}

	public static double mod(final double v, final double min, final double max) {
		return min + mod(v - min, max - min);
	}

	protected Modulo() {
	}
}
