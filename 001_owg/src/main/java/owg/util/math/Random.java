package owg.util.math;

import java.util.concurrent.ThreadLocalRandom;

/*
 * Random number helpers. Note: shadows java.util.Random inside this package.
 */
public class Random {

	/*
	 * Uniform in [0, 1).
	 */
	public static double randd() {
		return ThreadLocalRandom.current().nextDouble();
	}

	/*
	 * Uniform in [0, n), n must be positive.
	 */
	public static int randH(final int n) {
		return ThreadLocalRandom.current().nextInt(n);
	}

	protected Random() {
	}
}
