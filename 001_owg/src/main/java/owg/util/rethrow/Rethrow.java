package owg.util.rethrow;

/**
 * Throws any Throwable, checked or not, without wrapping it or declaring it.
 */
public class Rethrow {
	/**
	 * Never returns; the return type lets callers write {@code throw Rethrow.rethrow(t);}.
	 */
	public static RuntimeException rethrow(Throwable t) {
		throw Rethrow.<RuntimeException>sneaky(t);
	}

	@SuppressWarnings("unchecked")
	protected static <X extends Throwable> X sneaky(Throwable t) throws X {
		throw (X) t;
	}

	protected Rethrow() {
	}
}
