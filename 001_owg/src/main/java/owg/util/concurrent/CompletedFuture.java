package owg.util.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is done from the start and holds the given value.
 */
public class CompletedFuture<V> implements Future<V> {
	protected final V value;

	public CompletedFuture(V value) {
		this.value = value;
	}

	@Override public boolean cancel(boolean mayInterruptIfRunning) {return false;}

	@Override public boolean isCancelled() {return false;}

	@Override public boolean isDone() {return true;}

	@Override public V get() {return value;}

	@Override public V get(long timeout, TimeUnit unit) {return value;}
}
