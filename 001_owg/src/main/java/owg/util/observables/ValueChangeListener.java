package owg.util.observables;

public interface ValueChangeListener<T> {
	/**
	 * @param src the list the listener was added to; its source is the object whose value changed
	 * @param desc a description of the change, may be null
	 */
	void valueChanged(ValueChangeListenerList<T> src, Object desc, T oldValue, T newValue);
}
