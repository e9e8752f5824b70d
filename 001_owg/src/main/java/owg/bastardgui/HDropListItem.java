package owg.bastardgui;

import owg.util.observables.ValueChangeListenerList;

/**
 * Pairs an HDropList entry's HComponent with its value (here T),
 * so that the list of values can be kept in sync with the components.
 */

public interface HDropListItem<T> {
    public ValueChangeListenerList<T> valueChangeListeners();
    /**
     * Set by HDropList to the item's position in its list; the replacer relies on it being
     * current.
     */
    public void setIndex(int index);
    public int getIndex();
    public T getValue();
    public HComponent getComponent();
}
