package owg.util.observables;

import java.util.ArrayList;

/**
 * Common base of the listener lists. A listener may be bound to another Disposable: when that one
 * is disposed, the listener is removed from this list.
 */
public abstract class ListenerList<L> {
	protected class Entry {
		public final L listener;
		public final Disposable boundTo;
		public final DisposeListener unbinder;
		public Entry(Disposable boundTo, L listener) {
			this.listener = listener;
			this.boundTo = boundTo;
			this.unbinder = boundTo == null ? null : d -> entries.remove(this);
		}
		protected void unbind() {
			if(boundTo != null) boundTo.disposeListeners().remove(unbinder);
		}
	}

	/** The object whose events the listeners hear about. */
	public final Object source;
	protected final ArrayList<Entry> entries = new ArrayList<>();

	public ListenerList(Object source) {
		this.source = source;
	}

	/** boundTo may be null, meaning the listener stays until removed. */
	public void add(Disposable boundTo, L l) {
		Entry e = new Entry(boundTo, l);
		entries.add(e);
		if(boundTo != null) boundTo.disposeListeners().add(e.unbinder);
	}

	public void add(L l) {
		add(null, l);
	}

	/** @return true if the listener was present */
	public boolean remove(L l) {
		for(int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if(e.listener == l) {
				entries.remove(i);
				e.unbind();
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of the current entries, so listeners may add or remove listeners while being called.
	 */
	protected ArrayList<Entry> snapshot() {
		return new ArrayList<>(entries);
	}
}
