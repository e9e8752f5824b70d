/*
 * Lets an object be disposed through its listener list: dispose drops any leak finalizer and fires
 * the list, while the other helpers register tasks or dependent objects on that list.
 */
package owg.util.observables;

public interface Disposable {
	DisposeListenerList disposeListeners();
	
	default void dispose() {
		DisposableFinalizer.remove(this);
		disposeListeners().fireDisposed();
	}
	
	/** dispose this object if it has not already been done */
	default void destroy() {
		if(!isDisposed()) dispose();
	}
	
	default void addDisposeTask(Runnable r) {
		disposeListeners().add(null, d -> r.run());
	}
	
	default void bindDisposal(Disposable disposable) {
		assert disposable!=null;
		disposeListeners().add(disposable, d -> disposable.destroy());
	}
	
	default boolean isDisposed() {
		return disposeListeners().isDisposed();
	}
}
