/*
 * Shows the elements of a caller-supplied list as grid items, and keeps that list, the item list
 * and the grid cells in step at matching indices. A drop on the list, or on its optional expansion
 * slot that stays in the last cell, takes the value from the source and inserts a new item before
 * the slot. The replacer writes item value changes back into the list, and the remover takes a
 * disposed item's component out of all three. validateList rebuilds the items and the grid after
 * the list has been edited directly.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import owg.util.observables.ValueChangeListener;
import owg.util.observables.ValueChangeListenerList;

public abstract class HDropList<T> extends HExpandingGridBase implements HDropTarget<T> {
    
    /**
     * The caller's list, changed in place; element i belongs to items.get(i) and grid.get(i).
     */
    protected final List<T> mutableList;
    /**
     * Read-only view of the same list, for outside readers.
     */
    public final List<T> list;
    
    protected final ExpansionSlot<T> expansionSlot;
    
    public HColor bgColor2;
    
    /**
     * Item wrappers in grid order; the grid holds the same components at the same indices, with
     * the slot after them.
     */
    protected final ArrayList<HDropListItem<T>> items;
    
    /**
     * Selectable cell that forwards accept and drop to the list that owns it, so dropping on the
     * slot appends to that list.
     */
    public static class ExpansionSlot<X> extends HComponent implements HDropTarget<X>, HDocumented {

        
        public final HDropList<X> dropList;
        public HColor backgroundColor = skin().color("CONTROL_BG");
        public HColor foregroundColor = skin().color("CONTROL_FG");

        protected Dimension preferredSize;

        public HIcon icon = skin().icon("EXPANSION_SLOT");

        public Insets insets = skin().insets(8);

        public ExpansionSlot(HRoot root, HDropList<X> dropList) {
            super(root);
            this.dropList = dropList;
        }

        @Override
        protected boolean isSelectableImpl() {
            return true;
        }

        @Override
        public X accept(HDragSource source) {
            return dropList.accept(source);
        }

        @Override
        public void drop(HDragSource source, X value) {
            dropList.drop(source, value);
        }

        @Override
        public void paint(HGraphics g) {
            skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, backgroundColor, foregroundColor, getStateBits());
            if (icon != null) {
                int x0 = (bounds.width-icon.getIconWidth())/2;
                int y0 = (bounds.height-icon.getIconHeight())/2;
                g.setBlendMode(selectableFGAlpha());
                icon.paintIcon(null, g, x0, y0);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // With no explicit size, a 32x32 icon with 8-pixel insets gives 48x48; with no icon,
            // only the insets count.
            if (preferredSize != null) return preferredSize;
            if (icon != null) {
                return new Dimension(
                    insets.left+icon.getIconWidth()+insets.right,
                    insets.top+icon.getIconHeight()+insets.bottom
                );
            }
            return new Dimension(
                    insets.left+insets.right,
                    insets.top+insets.bottom
            );
        }

        /**
         * Passing null goes back to the computed size.
         */
        public void setPreferredSize(Dimension preferredSize) {
            this.preferredSize = preferredSize;
            root.markLayoutDirty();
        }
        
        @Override
        public boolean isDocumented() {return dropList.isExpansionSlotDocumented();}
        
        @Override
        public String getTitle() {return dropList.getExpansionSlotTitle();}
        
        @Override
        public String getDescription() {return dropList.getExpansionSlotDescription();}
        
        @Override
        public HIcon getIcon() {return icon;}
        
    }
    
    public HDropList(HRoot root, List<T> list, int minGridWidth, int maxGridWidth, int cellWidth, int cellHeight) {
        this(root, list, minGridWidth, maxGridWidth, 1, cellWidth, cellHeight);
    }

    public HDropList(HRoot root, List<T> list, int minGridWidth, int maxGridWidth, int minGridHeight, int cellWidth, int cellHeight) {
        super(root, minGridWidth, maxGridWidth, minGridHeight, cellWidth, cellHeight);
        this.mutableList = list;
        this.list = Collections.unmodifiableList(list);
        this.items = new ArrayList<>();
        {this.bgColor = HColor.rgb(0x404040);}
        this.bgColor2 = HColor.rgb(0x444444);
        this.expansionSlot = createExpansionSlot();
        // The slot is added before any item, so defaultAddIndex puts every item ahead of it and
        // the slot stays last.
        if (expansionSlot != null) add(expansionSlot, 0);
        // The replacer must exist before the loop, because spawnItemImpl registers it on each
        // item.
        this.replacer = createReplacer();
        // addItemImpl leaves mutableList alone, because these values are already in it.
        for (var value: mutableList) {
            addItemImpl(value, -1);
        }
    }
    
    protected ExpansionSlot<T> createExpansionSlot() {
        return new ExpansionSlot<>(root, this);
    }
    
    /**
     * Writes an item's new value into mutableList at the item's current index, so every insert and
     * every removal must keep item indices current.
     */
    protected ValueChangeListener<T> replacer;
    protected ValueChangeListener<T> createReplacer() {
        return ((sourceList, desc, oldValue, newValue) -> {
            int index = ((HDropListItem)sourceList.source).getIndex();
            var rem = mutableList.set(index, newValue);
            assert rem == oldValue: ("Wrong value at "+index+": "+rem+" != "+oldValue);
        });
    }
    
    /**
     * Reached when an item component is disposed, through the remover. It removes the cell, the
     * item and the list element at one index, then renumbers the later items; for example,
     * removing b from [a,b,c] gives c index 1.
     */
    @Override
    protected void remove(int index) {
        HComponent remComponent = grid.remove(index);
        remComponent.disposeListeners().remove(remover);
        remComponent.parent = null;
        HDropListItem<T> remItem = items.remove(index);
        assert remItem.getComponent() == remComponent;
        for (int i = index; i < items.size(); ++i) {
            items.get(i).setIndex(i);
        }
        T rem = mutableList.remove(index);
        assert rem == remItem.getValue(): ("Wrong value at "+index+": "+rem+" != "+remItem.getValue());
        root.markLayoutDirty();
    }
    
    protected boolean isExpansionSlotDocumented() {
        return getExpansionSlotTitle() != null;
    }
    
    protected String getExpansionSlotDescription() {
        return null;
    }
    
    protected String getExpansionSlotTitle() {
        return null;
    }
    
    /**
     * Returns the slot's cell index, so new items go in front of the slot: items [a,b] plus the
     * slot give grid size 3 and index 2.
     */
    @Override
    protected int defaultAddIndex() {
        if (expansionSlot == null) return grid.size();
        return grid.size()-1;
    }
    
    @Override
    protected void doLayout() {
        super.doLayout();
        assert (expansionSlot == null || expansionSlot.bounds != null);
    }
    
    @Override
    protected void paintBackground(HGraphics g) {
        skin().drawPlaceholder(this, g, 0, 0, bounds.width, bounds.height, bgColor, bgColor2, getStateBits());
    }
    
    /**
     * Takes the value from the source first, then appends it before the slot; it scrolls to the
     * new item only when this list has a parent.
     */
    public HDropListItem<T> give(HDragSource source, T value) {
        source.takeValue();
        HDropListItem<T> item = addItem(value, -1);
        if (parent != null) {
            item.getComponent().scrollTo();
        }
        return item;
    }
        
    @Override
    public void drop(HDragSource source, T value) {
        var item = give(source, value);
        root.clearDrag();
        root.select(item.getComponent().getDefaultSelection(), null);
    }
    
    /**
     * Builds and wires an item but does not insert it; the callers do that. An index of -1 becomes
     * defaultAddIndex, which equals items.size() while the grid has one cell per item plus the
     * slot. An item with no value-change list gets no replacer.
     */
    protected HDropListItem<T> spawnItemImpl(T value, int index) {
        if (index == -1) index = defaultAddIndex();
        var item = createItem(value);
        item.setIndex(index);
        ValueChangeListenerList<T> changeListeners = item.valueChangeListeners();
        if (changeListeners != null) changeListeners.add(this, replacer);
        item.getComponent().disposeListeners().add(this, remover);
        item.getComponent().parent = this;
        return item;
    }
    
    /**
     * For example, inserting at 1 into [a,b,c] gives b index 2 and c index 3.
     */
    protected HDropListItem<T> addItemImpl(T value, int index) {
        HDropListItem<T> item = spawnItemImpl(value, index);
        index = item.getIndex();
        items.add(index, item);
        for (int i = index+1; i < items.size(); ++i) {
            items.get(i).setIndex(i);
        }
        grid.add(index, item.getComponent());
        root.markLayoutDirty();
        return item;
    }
    
    /**
     * Unlike addItemImpl, this also inserts the value into mutableList, at the item's index.
     */
    public HDropListItem<T> addItem(T value, int index) {
        var item = addItemImpl(value, index);
        mutableList.add(item.getIndex(), item.getValue());
        return item;
    }
    
    protected abstract HDropListItem<T> createItem(T value);
    
    /**
     * For each position i, searches items from i onward for one holding the same object (==, not
     * equals) and swaps it into place. If there is none, a new item takes position i and the item
     * already there, if any, moves to the end. Leftover items past the list's end are disposed.
     * For example, with list [x,y] and items [y]: at i=0, y moves to the end and x is spawned; at
     * i=1, y is already in place.
     */
    public void validateList() {
        assert (grid.size() == items.size()+(expansionSlot == null ? 0:1)): ("Bad sizes: "+grid.size()+" should be "+items.size()+"+"+(expansionSlot == null ? 0:1));
        for (int i = 0; i < mutableList.size(); ++i) {
            var expected = mutableList.get(i);
            int j = i;
            for (; true; ++j) {
                if (j >= items.size()) {
                    HDropListItem<T> newItem = spawnItemImpl(expected, i);
                    if (i < items.size()) {
                        items.add(items.get(i));
                        // Putting the displaced component at defaultAddIndex keeps it just before
                        // the slot, which matches its new place at the end of items.
                        grid.add(defaultAddIndex(), grid.get(i));
                        items.set(i, newItem);
                        grid.set(i, newItem.getComponent());
                        root.markLayoutDirty();
                    } else {
                        items.add(i, newItem);
                        grid.add(i, newItem.getComponent());
                        root.markLayoutDirty();
                    }
                    break;
                }
                HDropListItem<T> item = items.get(j);
                if (item.getValue() != expected) continue;
                HDropListItem<T> found = items.get(j);
                if (i != j) {
                    items.set(j, items.get(i));
                    grid.set(j, grid.get(i));
                    items.set(i, found);
                    grid.set(i, found.getComponent());
                    root.markLayoutDirty();
                }
                found.setIndex(i);
                break;
            }
        }
        assert (grid.size() == items.size()+(expansionSlot == null ? 0:1)): ("Bad sizes: "+grid.size()+" should be "+items.size()+"+"+(expansionSlot == null ? 0:1));
        // These items matched no value. Their remover comes off before dispose, so disposing them
        // does not run remove(int), which would also drop elements from mutableList.
        for (int j = items.size()-1; j >= mutableList.size(); --j) {
            HDropListItem<T> item = items.get(j);
            ValueChangeListenerList<T> changeListeners = item.valueChangeListeners();
            if (changeListeners != null) changeListeners.remove(replacer);
            item.getComponent().disposeListeners().remove(remover);
            item.getComponent().dispose();
            HComponent rg = grid.remove(j);
            HDropListItem<T> ri = items.remove(j);
            assert ri.getComponent() == rg;
            root.markLayoutDirty();
        }
        for (int i = 0; i < items.size(); ++i) {
            HDropListItem<T> item = items.get(i);
            assert item.getComponent() == grid.get(i);
        }
        assert (grid.size() == items.size()+(expansionSlot == null ? 0:1)): ("Bad sizes: "+grid.size()+" should be "+items.size()+"+"+(expansionSlot == null ? 0:1));
    }
    
    public HDropListItem<T> getItem(int index) {
        return items.get(index);
    }
    
}
