package owg.util.asserter;

/**
 * An assert whose argument is always evaluated, so it may have side effects.
 */
public class Asserter {
	/**
	 * @throws AssertionError if b is false and assertions are enabled for the caller
	 */
	public static void check(boolean b) {
		assert b : "Check failed";
	}

	protected Asserter() {
	}
}
