package owg.util.exceptionless;

/**
 * Waits for a thread to end. If interrupted, returns early and keeps the interrupt flag set.
 */
public class Join {
	public static void join(Thread t) {
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected Join() {
	}
}
