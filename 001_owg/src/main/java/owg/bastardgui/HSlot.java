/*
 * Provides a selectable drag-and-drop slot that holds at most one value, with null meaning empty;
 * subclasses store the value, supply its icon and decide through acceptImpl what they take.
 * Dropping onto an empty slot takes the value away from its source. Dropping onto a filled slot
 * swaps the two values through the source's acceptSwap and swapValue. Painting draws a soft box
 * with the value's icon centred, or emptyIcon when there is no value icon.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;

public abstract class HSlot<T> extends HComponent implements HSwapTarget<T> {
    
    /**
     * Returns an icon that draws nothing but reports fixed dimensions, so an empty slot still
     * reserves room for a value icon.
     */
    public static HIcon empty(final int width, final int height) {
        return new HIcon() {
            @Override
            public void paintIcon(Object component, HGraphics g, int x, int y) {
            }
            
            @Override
            public int getIconWidth() {
                return width;
            }
            
            @Override
            public int getIconHeight() {
                return height;
            }
        };
    }
    
    protected Dimension preferredSize;
    
    public Insets insets = skin().insets(4);
    
    public HIcon emptyIcon;
    
    public HColor bgColor = skin().color(HSkin.COLOR_CONTROL_BG);
    
    public HColor fgColor = skin().color(HSkin.COLOR_CONTROL_FG);
    
    public int roundness = 8;
    
    public HSlot(HRoot root, int iconWidth, int iconHeight, T initialValue) {
        this(root, empty(iconWidth, iconHeight), initialValue);
    }
    
    public HSlot(HRoot root, HIcon emptyIcon, T initialValue) {
        super(root);
        this.emptyIcon = emptyIcon;
        // setValue is abstract and runs during this constructor, before the subclass's own field
        // initializers have run.
        setValue(initialValue);
    }
    
    @Override
    protected boolean isSelectableImpl() {
        return true;
    }
    
    /** null for empty. */
    @Override
    public abstract T getValue();
    
    /** null for empty. */
    @Override
    public void takeValue() {
        setValue(null);
    }
    
    /** null for empty. */
    @Override
    public void swapValue(T value) {
        setValue(value);
    }
    
    /** null for empty. */
    public abstract void setValue(T value);
    
    /** null for empty. */
    @Override
    public void drop(HDragSource source, T value) {
        // If this slot is empty, the source gives up its value and this slot stores it. If it is
        // filled, the source is cast to HSwapTarget; accept approves a drop onto a filled slot
        // only when the source is one.
        if (getValue() == null) {
            source.takeValue();
            setValue(value);
        } else {
            swap((HSwapTarget<T>) source, value);
        }
    }
    
    /** null for empty. */
    public abstract HIcon getValueIcon();
    
    @Override
    public HIcon getDragIcon() {
        return getValueIcon();
    }
    
    /** null for empty. */
    protected <X> void swap(HSwapTarget<X> source, T value) {
        // acceptSwap runs before setValue replaces this slot's value, and its result goes back
        // into the source through swapValue, so the two slots exchange values.
        source.swapValue(source.acceptSwap(this));
        setValue(value);
    }
    
    /** null for empty. */
    @SuppressWarnings("unchecked")
    @Override
    public T accept(HDragSource source) {
        // A slot never accepts a drop from itself. An empty slot only consults acceptImpl. A
        // filled slot also requires that the source can take this slot's content in exchange.
        if (source == this) return null;
        if (getValue() == null) return acceptImpl(source);
        else if (source instanceof HSwapTarget && ((HSwapTarget<T>) source).acceptSwap(this) != null) return acceptImpl(source);
        return null;
    }
    
    /** null for empty. */
    @Override
    public T acceptSwap(HDragSource source) {
        return acceptImpl(source);
    }
    
    /** null for empty. source is another slot or a value source. */
    protected abstract T acceptImpl(HDragSource source);
    
    @Override
    public void paint(HGraphics g) {
        // The icon is centred in the slot's bounds; an icon larger than the slot gets negative
        // offsets and overhangs on both sides.
        skin().drawSoftBox(this, g, 0, 0, bounds.width, bounds.height, roundness, bgColor, fgColor, getStateBits());
        HIcon icon = getValueIcon();
        if (icon == null) icon = emptyIcon;
        if (icon != null) {
            int x0 = (bounds.width - icon.getIconWidth()) / 2;
            int y0 = (bounds.height - icon.getIconHeight()) / 2;
            g.setBlendMode(selectableFGAlpha());
            icon.paintIcon(null, g, x0, y0);
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        // An explicit size set through setPreferredSize wins. Otherwise the size is emptyIcon plus
        // insets, whatever the current value icon measures.
        if (preferredSize != null) return preferredSize;
        if (emptyIcon != null) return new Dimension(insets.left + emptyIcon.getIconWidth() + insets.right, insets.top + emptyIcon.getIconHeight() + insets.bottom);
        return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
    }
    
    public void setPreferredSize(Dimension preferredSize) {
        // Marks layout dirty so the parent picks up the new size on its next layout pass.
        this.preferredSize = preferredSize;
        root.markLayoutDirty();
    }
}
