package owg.util.emptyarray;

/**
 * Empty arrays.
 */
public class Empty {
	public static final int[] INT_ARRAY = new int[0];

	/**
	 * An empty array of the element type the call site expects: the compiler creates the varargs
	 * array, so the result of {@code Selector[] s = Empty.objectArray();} really is a Selector[].
	 * Call it where the type is inferred (assignment, argument, return), not under a cast, or T
	 * becomes Object.
	 */
	@SafeVarargs
	public static <T> T[] objectArray(T... none) {
		return none;
	}

	protected Empty() {
	}
}
