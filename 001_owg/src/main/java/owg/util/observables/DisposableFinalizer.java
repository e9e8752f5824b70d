/*
 * Reports objects that are dropped without being disposed, using phantom references on one shared
 * queue. add records one finalizer per object in a weak identity map and starts a daemon thread on
 * first use; the thread runs each queued reference and then clears it. remove, which dispose
 * calls, clears the reference so a disposed object triggers no run.
 */
package owg.util.observables;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

import owg.util.autoname.AutoName;
import owg.util.exceptionless.Join;

@SuppressWarnings("unchecked")
public abstract class DisposableFinalizer extends PhantomReference<Disposable> {
	/**
	 * Keeps the name given at registration, because the object itself can no longer be reached by
	 * the time run is called.
	 */
	public static class Warning extends DisposableFinalizer {
		/** will not check for leaking objects if set to false. */
		public static boolean enabled;
		public final String name;
		public Warning(Disposable d, String name) {
			super(d);
			this.name = name;
		}

		@Override public void run() {
			System.err.println("Warning: Leaked "+name);
		}
	}

	protected static final Thread thrd;
	static {
		AutoName.addLibraryClass(DisposableFinalizer.class);
		thrd = new Thread() {
			{setDaemon(true);}

			@Override public void run() {
				try {
					while(!interrupted()) {
						// Blocks until a tracked object has become phantom reachable.
						DisposableFinalizer ref = (DisposableFinalizer) refs.remove();
						ref.run();
						ref.clear();
					}
				} catch(InterruptedException e) {}
			}
		};
	}

	// 0 not started, 1 started, 2 destroyed
	protected static int state = 0;
	protected static final ReferenceQueue<Disposable> refs = new ReferenceQueue<>();
	/**
	 * Values hold each finalizer strongly so it stays reachable until it is queued, while the
	 * disposable key is held only weakly.
	 */
	protected static WeakIdentityHashMap<Disposable, DisposableFinalizer>
	map = new WeakIdentityHashMap<>();

	public static synchronized void add(Disposable d, DisposableFinalizer ref)
	throws IllegalStateException {
		// After stop sets state 2, a later add no longer restarts the thread.
		if(state==0) {
			thrd.start();
			state = 1;
		}
		// A second add for the same object throws.
		DisposableFinalizer rem = map.put(d, ref);
		if(rem!=null)
		throw new IllegalStateException("Finalizer already added for: "+d);
	}

	public static synchronized boolean remove(Disposable d) {
		DisposableFinalizer ref = map.remove(d);
		if(ref==null) return false;
		ref.clear();
		return true;
	}

	public synchronized void stop() {
		boolean started;
		synchronized(DisposableFinalizer.class) {
			started = state==1;
			state = 2;
		}
		if(started) {
			thrd.interrupt();
			Join.join(thrd);
		}
	}

	public DisposableFinalizer(Disposable d) {super(d, refs);}

	public abstract void run();
}
