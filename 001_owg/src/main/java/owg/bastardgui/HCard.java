/*
 * Container that stacks all children on top of each other, giving each the full inner area. Its
 * preferred size is the largest child width and the largest child height, plus insets. Directional
 * navigation enters the card only from outside: when the selection is already inside, the card
 * offers no child as a target and the search climbs on through the parent. Children are asked in
 * iteration order, and the first one that offers a target wins.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

public class HCard extends HInsetContainer {
    
    
    public HCard (HRoot root) {
        // Starts with zero insets.
        super(root, new Insets(0, 0, 0, 0));
    }
    
    
    @Override
    public void add (HComponent child) {
        super.add(child);
    }
    
    
    @Override
    public void remove (HComponent child) {
        super.remove(child);
    }
    
    
    @Override
    protected void doLayout () {
        // Every child gets the same rectangle, so they overlap; for example, a 200x100 card with
        // zero insets gives each child (0, 0, 200, 100).
        for (HComponent c : children) {
            c.bounds = new Rectangle(
                    insets.left, insets.top,
                    bounds.width - insets.left - insets.right,
                    bounds.height - insets.top - insets.bottom);
        }
    }
    
    
    @Override
    public Dimension computePreferredSize () {
        // An empty card reports just its insets.
        Dimension size = new Dimension();
        for (HComponent c : children) {
            Dimension cs = c.getPreferredSize();
            size.width = Math.max(size.width, cs.width);
            size.height = Math.max(size.height, cs.height);
        }
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }
    
    
    @Override
    protected HComponent leftDescendantImpl (HSelection source) {
        // Stacked children share one area, so once the selection is inside, no child is offered as
        // a neighbour.
        if (source.component.isDescendantOf(this))
            return null;
        for (HComponent c : children) {
            HComponent sel = c.leftDescendant(source);
            if (sel != null)
                return sel;
        }
        return null;
    }
    
    
    @Override
    protected HComponent rightDescendantImpl (HSelection source) {
        if (source.component.isDescendantOf(this))
            return null;
        for (HComponent c : children) {
            HComponent sel = c.rightDescendant(source);
            if (sel != null)
                return sel;
        }
        return null;
    }
    
    
    @Override
    protected HComponent upDescendantImpl (HSelection source) {
        if (source.component.isDescendantOf(this))
            return null;
        for (HComponent c : children) {
            HComponent sel = c.upDescendant(source);
            if (sel != null)
                return sel;
        }
        return null;
    }
    
    
    @Override
    protected HComponent downDescendantImpl (HSelection source) {
        if (source.component.isDescendantOf(this))
            return null;
        for (HComponent c : children) {
            HComponent sel = c.downDescendant(source);
            if (sel != null)
                return sel;
        }
        return null;
    }
}
