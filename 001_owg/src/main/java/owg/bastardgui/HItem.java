package owg.bastardgui;

/**
 * A slot that disposes itself when its value is set to null.
 */
public abstract class HItem<T> extends HSlot<T> {
    public HItem(HRoot root, int iconWidth, int iconHeight, T initialValue) {
        super(root, iconWidth, iconHeight, initialValue);

        this.roundness = 0;
    }

    @Override
    public void setValue(T value) {
        // A null value disposes the item instead of being stored, so setValueImpl never receives
        // null.
        if (value == null)
            dispose();
        else
            setValueImpl(value);
    }

    /**
     * setValue has been intercepted for null and is guaranteed not to be null.
     */
    protected abstract void setValueImpl(T value);
}
