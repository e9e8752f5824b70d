package owg.bastardgui;

/**
 * Both slots in an exchange implement this, so each can give and receive.
 */
public interface HSwapTarget<T> extends HDragSource, HDropTarget<T> {
    
    /** null for empty; like HDragSource.takeValue(), but for swapping two slots. source is another slot. */
    public T acceptSwap(HDragSource source);
    
    /** Swaps (not takes) the value. Never called with null. */
    public void swapValue(T value);
}
