package owg.util.math;

/*
 * Integer division with explicit rounding.
 */
public class IntDiv {

	public static int floorDiv(final int a, final int b) {
		return Math.floorDiv(a, b);
	}

	public static int ceilDiv(final int a, final int b) {
		return -Math.floorDiv(-a, b);
	}

	/*
	 * Rounds to the nearest integer, halves up: roundDiv(5, 2) is 3.
	 */
	public static int roundDiv(final int a, final int b) {
		return (int) Math.round((double) a / b);
	}

	protected IntDiv() {
	}
}
