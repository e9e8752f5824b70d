/*
 * A ThreadPoolExecutor with an unbounded queue and keep-alive in milliseconds, whose submit
 * methods return CancellableFutureTask, so cancelling a returned future waits for a running body
 * to finish.
 */
package owg.y4.misc;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CancellableThreadPoolExecutor extends ThreadPoolExecutor{
	
	public CancellableThreadPoolExecutor(int minThreads, int maxThreads, long keepAliveTime){
		super(minThreads, maxThreads, keepAliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	@Override
	protected <T> CancellableFutureTask<T> newTaskFor(Callable<T> callable){
		return new CancellableFutureTask<>(callable);
	}
	
	@Override
	protected <T> CancellableFutureTask<T> newTaskFor(Runnable runnable, T value){
		return new CancellableFutureTask<>(runnable, value);
	}
	
}
