package owg.y4.window;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Animator runs tasks cyclically at a target rate to support animation.
 * 
 * To use the animator, follow these steps:
 * <ul>
 * <li>instantiate this class</li>
 * <li>call {@link #add(Object, AnimatorTask)} to add AnimatorTasks to be
 * executed, one per drawing context</li>
 * <li>call {@link #start()}</li>
 * </ul>
 * <p>
 * The Animator maintains one Thread currently, which runs each of the
 * AnimatorTasks and can be stopped. <i>If the Animator is stopped, you must
 * start it again, creating a new thread, to continue.</i> An
 * {@link AnimatorTask} can be removed permanently by calling remove.
 * </p>
 */
public class Animator implements Runnable, Executor {
	/**
	 * States guarded by stateLock: STOPPED allows start(), ANIMATING runs tasks each cycle, and
	 * PAUSED only polls and runs queued runnables.
	 */
	protected static final int STOPPED = 0;
	protected static final int ANIMATING = 1;
	protected static final int PAUSED = 2;

	protected int targetRate;
	protected long rateCounterStartTime = Long.MIN_VALUE;
	protected long lastRateUpdateTime = rateCounterStartTime;
	protected int lastUpdatePeriod = 0;
	protected long taskTime = Long.MIN_VALUE;
	protected long taskTimeError = 0;
	/**
	 * Stored in nanoseconds, so the default is 500 ms; the setter and getter convert to and from
	 * milliseconds.
	 */
	protected long maxError = 500 * 1000000L;
	protected int cycleCount = 0;
	protected int rateUpdateInterval;
	protected int cyclesUntilRateUpdate;
	protected PrintStream rateOut = null;
	protected Object stateLock = new Object();
	protected int state = STOPPED;
	protected Thread thread = null;
	protected final boolean daemon;
	/**
	 * Guarded by its own monitor, not stateLock, so execute() never waits on a cycle that holds
	 * stateLock.
	 */
	protected Queue<Runnable> runnables = new LinkedList<Runnable>();
	protected LinkedHashMap<Object, AnimatorTask> drawables = new LinkedHashMap<Object, AnimatorTask>();
	protected Thread.UncaughtExceptionHandler exceptionHandler = null;

	/**
	 * Construct a new animator running at desired target rate.
	 * 
	 * @param targetRate
	 *            the desired target animation rate in Hz
	 * @param daemon
	 *            if the Animator Thread should be a daemon
	 */
	public Animator(int targetRate, boolean daemon) {
		this.targetRate = targetRate;
		// With a target rate of 0 the countdown starts at 0, so the first animating cycle already
		// records a rate update.
		rateUpdateInterval = (targetRate == 0) ? 60 : targetRate;
		cyclesUntilRateUpdate = targetRate;
		this.daemon = daemon;
	}

	
	/**
	 * Configure the averaging interval to update the displayed framerate
	 * 
	 * @param cycles
	 *            the number of cycles between updates set 0 to disable.
	 *            Defaults to the specified target update rate, or 60 if that
	 *            is zero
	 * @param out
	 *            output stream to write animation framerate to. set to null to
	 *            disable
	 */
	public void setRateUpdateInterval(int cycles, PrintStream out) {
		synchronized (stateLock) {
			rateUpdateInterval = cycles;
			cyclesUntilRateUpdate = cycles;
			rateOut = out;
			resetRateCounter();
		}
	}

	/**
	 * Reset the rate-counter.
	 */
	public void resetRateCounter() {
		synchronized (stateLock) {
			rateCounterStartTime = System.currentTimeMillis();
			lastRateUpdateTime = rateCounterStartTime;
			cycleCount = 0;
			cyclesUntilRateUpdate = rateUpdateInterval;
			resetTaskTime();
		}
	}

	/**
	 * Reset animation cycle time. The cycle time is also reset automatically
	 * if an animation cycle completes later than the maximum allowed error
	 * time, and when a paused animation is resumed.
	 */
	public void resetTaskTime() {
		synchronized (stateLock) {
			taskTime = System.nanoTime();
			taskTimeError = 0;
		}
	}

	/**
	 * set the maximum allowed time error between animation cycles. If the
	 * target cycle time drifts further than this from the current time, the
	 * animator resets its target animation cycle time.
	 * 
	 * @param millis
	 *            the maximum allowed time error between animation cycles in
	 *            milliseconds.
	 */
	public void setMaxError(long millis) {
		maxError = millis * 1000000;
	}

	/**
	 * return the maximum allowed time error between animation cycles.
	 * 
	 * @return the maximum allowed time error between animation cycles in
	 *         milliseconds.
	 */
	public long getMaxError() {
		return maxError / 1000000;
	}

	public int getRateUpdateInterval() {
		synchronized (stateLock) {
			return rateUpdateInterval;
		}
	}

	/**
	 * Get the start-time of the rate counter
	 * 
	 * @return the start-time
	 */
	public long getRateCounterStartTime() {
		synchronized (stateLock) {
			return rateCounterStartTime;
		}
	}

	/**
	 * Get the last rate-update time. This is the time that the last interval
	 * average-rate was computed (most commonly multiple seconds in the past).
	 * 
	 * @return the lastRateUpdateTime
	 */
	public long getLastRateUpdateTime() {
		synchronized (stateLock) {
			return lastRateUpdateTime;
		}
	}

	public long getLastRateUpdatePeriod() {
		synchronized (stateLock) {
			return lastUpdatePeriod;
		}
	}

	public float getLastRate() {
		synchronized (stateLock) {
			// Cycles per second over the last interval, for example 60 cycles in 1000 ms gives
			// 60.0.
			return lastUpdatePeriod == 0 ? 0 : (1000f * rateUpdateInterval)
					/ lastUpdatePeriod;
		}
	}

	/**
	 * @return the cycleCount
	 */
	public int getTotalCycleCount() {
		synchronized (stateLock) {
			return cycleCount;
		}
	}

	/**
	 * Get the elapsed time since the rate counter was started, in milliseconds.
	 * 
	 * @return the elapsed time
	 */
	public long getTotalTime() {
		synchronized (stateLock) {
			return System.currentTimeMillis() - rateCounterStartTime;
		}
	}

	/**
	 * Get the current average-framerate, Based both on the rate-counter start
	 * time and the rate updated time
	 * 
	 * @return the average framerate
	 */
	public float getAverageRate() {
		synchronized (stateLock) {
			// The span is in milliseconds, so it is scaled to cycles per second, for example 120
			// cycles over 2000 ms gives 60.0. Before the first rate update the span is 0, and
			// float division yields NaN or infinity.
			return (1000f * cycleCount)
					/ (lastRateUpdateTime - rateCounterStartTime);
		}
	}

	/**
	 * Find if the animator has started (is animating or is paused)
	 * 
	 * @return whether the animator has started
	 */
	public boolean isStarted() {
		synchronized (stateLock) {
			return state != Animator.STOPPED;
		}
	}

	/**
	 * @return whether the animator is animating
	 */
	public boolean isAnimating() {
		synchronized (stateLock) {
			return state == Animator.ANIMATING;
		}
	}

	public boolean isPaused() {
		synchronized (stateLock) {
			return state == Animator.PAUSED;
		}
	}

	/**
	 * Return the currently active animation thread
	 * 
	 * @return the currently active animation thread. Returns null if Animator
	 *         has not been started or is stopped.
	 */
	public Thread getThread() {
		synchronized (stateLock) {
			return thread;
		}
	}

	/**
	 * Start animation in a new Thread. Animation should soon be started on that
	 * thread. Do nothing and return false if the animator is already started.
	 * 
	 * @return true if the animator was stopped, false if already started
	 */
	public boolean start() {
		synchronized (stateLock) {
			if (state != STOPPED)
				return false;
			state = ANIMATING;
			thread = new Thread(this);
			// Resetting before the thread starts gives the first cycle a fresh task time to
			// schedule from.
			resetRateCounter();
			thread.setDaemon(daemon);
			thread.start();
			return true;
		}
	}

	/**
	 * Request the Animator thread to stop. Unless called from the animation
	 * thread itself, this method will block until the animation thread stops.
	 * 
	 * @return true if the animator was running and is now scheduled to stop.
	 *         return false if the animator was already stopped
	 */
	public boolean stop() {
		Thread stoppedThread;
		synchronized (stateLock) {
			if (state == STOPPED)
				return false;
			// State is cleared under the lock, but the join happens outside it, because the
			// animation thread needs stateLock to see STOPPED and leave cycle().
			state = STOPPED;
			stoppedThread = thread;
			thread = null;
		}
		// Called from the animation thread, for example from a task or the exception handler,
		// joining itself would never return.
		if (stoppedThread != Thread.currentThread()) {
			try {
				// Interrupting wakes a pending sleep, so the thread reaches the STOPPED check
				// without waiting out the frame delay.
				stoppedThread.interrupt();
				stoppedThread.join();
			} catch (InterruptedException e) {
				// An interrupt of the caller while it waits in join is rethrown unchecked.
				throw new RuntimeException();
			}
		}
		return true;
	}

	public boolean pause() {
		synchronized (stateLock) {
			if (state != ANIMATING)
				return false;
			state = PAUSED;
		}
		return true;
	}

	public boolean resume() {
		synchronized (stateLock) {
			if (state != PAUSED)
				return false;
			state = ANIMATING;
			// Without this, the time spent paused would count as drift on the first resumed cycle.
			resetTaskTime();
		}
		return true;
	}

	/**
	 * Add an AnimatorTask to the animator thread which is associated with the
	 * specified Reference (such as a drawing context). If an AnimatorTask is
	 * already associated with the Reference, it is replaced. This AnimatorTask
	 * is run only once per Animation Cycle.
	 * 
	 * @param ref
	 *            the Reference associated with the AnimatorTask
	 * @param d
	 *            the AnimatorTask to add
	 */
	public void add(Object ref, AnimatorTask d) {
		synchronized (stateLock) {
			// Replacing an existing key keeps its original place in the run order.
			drawables.put(ref, d);
		}
	}

	/**
	 * Remove an AnimatorTask with the specified Reference. This method does
	 * nothing if no AnimatorTask is associated with the Reference.
	 * 
	 * @param ref
	 *            the Reference to remove
	 * @return true if an AnimatorTask was removed
	 */
	public boolean remove(Object ref) {
		synchronized (stateLock) {
			return drawables.remove(ref) != null;
		}
	}

	/**
	 * @return an array of the current AnimatorTasks
	 */
	public AnimatorTask[] getTasks() {
		synchronized (stateLock) {
			// Returns a snapshot, so tasks can add or remove tasks while the cycle runs over the
			// copy.
			return drawables.values().toArray(
					new AnimatorTask[drawables.size()]);
		}
	}

	/**
	 * Get the currently installed UncaughtExceptionHandler. Note that if this
	 * handler is null, the Thread will throw an uncaught RuntimeException. Any
	 * other error (non-RuntimeException) will be wrapped in a RuntimeException
	 * and then thrown.
	 * 
	 * @return the currently installed UncaughtExceptionHandler
	 */
	public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		synchronized (stateLock) {
			return exceptionHandler;
		}
	}

	/**
	 * Set the UncaughtExceptionHandler for this thread. If this handler is set,
	 * the Thread will stop when an uncaught exception occurs (whether its a
	 * RuntimeException or if its a checked exception). If a uncaughtException
	 * occurs and the exception Handler is null, the Thread will throw a
	 * RuntimeException (all other throwables are wrapped into a
	 * RuntimeException).
	 * 
	 * @param handler
	 *            the handler to use.
	 */
	public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		synchronized (stateLock) {
			exceptionHandler = handler;
		}
	}

	public void run() {
		while (cycle())
			;
	}

	/**
	 * This method is called cyclically by the Animator
	 * 
	 * @return if the method should continue to be called.
	 */
	protected boolean cycle() {
		long waitTime;
		Thread.UncaughtExceptionHandler exceptionHandler;
		AnimatorTask[] drawables;
		synchronized (stateLock) {
			if (state == STOPPED)
				return false;
			exceptionHandler = this.exceptionHandler;
			if (state == PAUSED) {
				// A paused thread polls once per frame period, for example 60 Hz gives 16 ms.
				// Without a positive rate it uses 16 ms.
				waitTime = targetRate <= 0 ? 16 : 1000 / targetRate;
				drawables = null;
			} else {
				waitTime = 0;
				drawables = getTasks();
			}
		}
		try {
			if (drawables != null) {
				for (AnimatorTask d : drawables)
					d.run();
			}
			Runnable[] rl;
			// Drained under the lock and run afterwards, so a runnable that calls execute() is
			// queued for the next cycle.
			synchronized (runnables) {
				rl = runnables.toArray(new Runnable[runnables.size()]);
				runnables.clear();
			}
			for (int i = 0; i < rl.length; ++i)
				rl[i].run();
			if (drawables != null)
				synchronized (stateLock) {
					cycleCount++;
					if (rateUpdateInterval > 0) {
						cyclesUntilRateUpdate--;
						if (cyclesUntilRateUpdate <= 0) {
							long currentTime = System.currentTimeMillis();
							lastUpdatePeriod = (int) (currentTime - lastRateUpdateTime);
							lastRateUpdateTime = currentTime;
							cyclesUntilRateUpdate = rateUpdateInterval;
							if (rateOut != null)
								rateOut.println(getLastRate());
						}
					}
					long nanoTime = System.nanoTime();
					// After a stall or a rate change, resync to now instead of running
					// back-to-back cycles to catch up.
					if (Math.abs(taskTime - nanoTime) > maxError) {
						taskTime = nanoTime;
						taskTimeError = 0;
					}
					if (targetRate > 0) {
						// The integer part of the frame length plus a carried remainder. For 60 Hz
						// each cycle adds 16,666,666 ns plus 40 remainder, and a nanosecond is
						// added whenever the remainder passes 60.
						taskTime += 1000000000 / targetRate;
						taskTimeError += 1000000000 % targetRate;
						if (taskTimeError > targetRate) {
							taskTime++;
							taskTimeError -= targetRate;
						}
					}
					// Truncated to milliseconds, and a cycle that is already late gives zero or
					// less, so it skips the sleep.
					waitTime = (taskTime - nanoTime) / 1000000;
				}
			if (waitTime > 0)
				Thread.sleep(waitTime);
		} catch (InterruptedException e) {
// do nothing
		} catch (Throwable t) {
			if (exceptionHandler != null) {
				exceptionHandler.uncaughtException(Thread.currentThread(), t);
				// Runs on the animation thread, so stop() skips the join.
				stop();
				return false;
			}
			// The thread dies but state stays started, so stop() must be called before start()
			// will succeed again.
			throw t instanceof RuntimeException ? (RuntimeException) t
					: new RuntimeException(t);
		}
		return true;
	}

	/**
	 * The runnable runs once on the animation thread in the next cycle, after the tasks, and still
	 * runs while paused.
	 */
	public void execute(Runnable runnable) {
		synchronized (runnables) {
			runnables.offer(runnable);
		}
	}

	public long getTaskTime() {
		synchronized (stateLock) {
			return taskTime;
		}
	}

	public int getTargetRate() {
		synchronized (stateLock) {
			return targetRate;
		}
	}

	public void setTargetRate(int rate) {
		synchronized (stateLock) {
			targetRate = rate;
		}
	}

	public boolean isAnimatorThread() {
		// False whenever stopped, since the thread is null then.
		if (Thread.currentThread() == getThread())
			return true;
		return false;
	}
}
