/*
 * A FutureTask whose work runs while holding a lock, so cancellation can wait for a run already in
 * progress. The wrapping callable takes the lock, skips the work if the task was cancelled
 * meanwhile, and releases the lock when done. cancel, and get after a cancellation, take and drop
 * the same lock, so they return only once no work is running.
 */
package owg.y4.misc;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

public class CancellableFutureTask<T> extends FutureTask<T>{
	
	/**
	 * Holds a back-reference to its task, set by the protected constructor right after super,
	 * before the task can run.
	 */
	protected abstract static class CancellableCallable<T> implements Callable<T>{
		
		protected CancellableFutureTask<T> task;
		
	}
	
	protected final ReentrantLock lock = new ReentrantLock();
	
	public CancellableFutureTask(Runnable runnable, T result){
		this(new CancellableCallable<T>(){
			
			@Override
			public T call() throws Exception{
				task.lock.lockInterruptibly();
				try{
					// Covers a cancel that lands after run starts but before the lock is taken;
					// the null is discarded because FutureTask ignores results after cancellation.
					if(task.isCancelled()) return null;
					runnable.run();
					return result;
				}finally{
					task.lock.unlock();
				}
			}
			
		});
	}
	
	public CancellableFutureTask(Callable<T> callable){
		this(new CancellableCallable<T>(){
			
			@Override
			public T call() throws Exception{
				task.lock.lockInterruptibly();
				try{
					if(task.isCancelled()) return null;
					return callable.call();
				}finally{
					task.lock.unlock();
				}
			}
			
		});
	}
	
	protected CancellableFutureTask(CancellableCallable<T> callable){
		super(callable);
		callable.task = this;
	}
	
	@Override
	public T get() throws InterruptedException, ExecutionException{
		try{
			return super.get();
		}catch(CancellationException e){
			lock.lockInterruptibly();
			lock.unlock();
			throw e;
		}
	}
	
	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException, CancellationException{
		try{
			return super.get(timeout, unit);
		}catch(CancellationException e){
			// The same timeout applies again to the lock wait, so this can wait up to twice the
			// timeout.
			if(!lock.tryLock(timeout, unit)) throw new TimeoutException("Timed out waiting for task cancellation");
			lock.unlock();
			throw e;
		}
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning){
		boolean cancelled = super.cancel(mayInterruptIfRunning);
		// Waits, uninterruptibly, until a running body finishes; with mayInterruptIfRunning its
		// thread is interrupted first.
		lock.lock();
		lock.unlock();
		return cancelled;
	}
	
	public boolean cancelInterruptibly(boolean mayInterruptIfRunning) throws InterruptedException{
		boolean cancelled = super.cancel(mayInterruptIfRunning);
		// Like cancel, but the wait for the running body can itself be interrupted.
		lock.lockInterruptibly();
		lock.unlock();
		return cancelled;
	}
	
}
