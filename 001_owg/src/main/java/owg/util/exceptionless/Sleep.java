package owg.util.exceptionless;

/**
 * Sleeps. If interrupted, returns early and keeps the interrupt flag set.
 */
public class Sleep {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	protected Sleep() {
	}
}
