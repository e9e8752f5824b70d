package owg.util.observables;

/**
 * The dispose listeners of one Disposable. Firing happens only once: afterwards the list is empty
 * and isDisposed() is true.
 */
public class DisposeListenerList extends ListenerList<DisposeListener> {
	protected final Disposable owner;
	protected boolean disposed = false;

	public DisposeListenerList(Disposable owner) {
		super(owner);
		this.owner = owner;
	}

	public void fireDisposed() {
		disposed = true;
		var es = snapshot();
		entries.clear();
		for(Entry e : es) {
			e.unbind();
			e.listener.disposed(owner);
		}
	}

	public boolean isDisposed() {
		return disposed;
	}
}
