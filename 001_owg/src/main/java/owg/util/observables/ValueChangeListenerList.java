/*
 * Holds value-change listeners; adding, removing and disposal binding come from ListenerList.
 */
package owg.util.observables;

public class ValueChangeListenerList<T> extends ListenerList<ValueChangeListener<T>> {
	public ValueChangeListenerList(Object source) {
		super(source);
	}
}
