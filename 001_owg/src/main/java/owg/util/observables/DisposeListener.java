/*
 * Callback run when a Disposable is disposed, receiving that Disposable.
 */
package owg.util.observables;

public interface DisposeListener {
	void disposed(Disposable d);
}
