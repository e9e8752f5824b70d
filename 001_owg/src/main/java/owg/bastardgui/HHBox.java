/*
 * Lays out children in one horizontal row inside the insets and steers keyboard navigation across
 * that row. Each child gets its preferred width plus a share of the leftover width, split by
 * weight, and it gets the full inner height. Left and right moves walk the children in order. Up
 * and down moves start at the child nearest the cursor and then search outward on both sides. The
 * weights map and weightSum are updated together by add and remove.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;

import owg.util.asserter.Asserter;

public class HHBox extends HInsetContainer {
    /**
     * Per-child layout weight. weightSum is kept equal to the total of these values.
     */
    protected final HashMap<HComponent, Double> weights = new HashMap<>();
    protected double weightSum = 0;
    /**
     * Gap between adjacent children, scaled by the skin. It is not added before the first child or
     * after the last.
     */
    public int spacing = skin().scale(8);

    public HHBox(HRoot root) {
        super(root, root.skin.insets(8));
    }

    @Override
    public void add(HComponent child) {
        // A weight of 0 gives the child only its preferred width, unless every weight is 0. In
        // that case all children share the leftover width evenly.
        add(child, 0);
    }

    public void add(final HComponent child, double weight) {
        assert child.parent == null;
        child.parent = this;
        // children.add must report the child as newly added. The remover listener then takes the
        // child out of this box when it is disposed, and the root relayouts before the next paint
        // or input.
        Asserter.check(children.add(child));
        weights.put(child, weight);
        weightSum += weight;
        
        child.disposeListeners().add(this, remover);
        
        root.markLayoutDirty();
    }
    
    @Override
    public void remove(HComponent child) {
        // The parent removal runs first, then the weight is dropped so that weightSum matches the
        // children that remain.
        super.remove(child);
        weightSum -= weights.remove(child);
    }

    @Override
    protected void doLayout() {
        double x0 = insets.left;
        // freeWidth ends as the width left over after all preferred widths and gaps. It can go
        // negative, and then shares shrink widths, clamped to 0 below. Example: width 200, insets
        // 8, prefs 40 and 60, spacing 8 gives 184-40-8-60 = 76.
        int freeWidth = bounds.width - insets.left - insets.right;
        int freeHeight = bounds.height - insets.top - insets.bottom;

        int[] prefWidths = new int[children.size()];
        {
            int i = 0;
            for (HComponent p : children) {
                if (i > 0)
                    freeWidth -= spacing;
                Dimension dim = p.getPreferredSize();
                freeWidth -= dim.width;
                prefWidths[i] = dim.width;
                ++i;
            }
        }
        
        // Continuing the example with weights 1 and 3: the first child spans 8 to 67 (40+19) and
        // the second spans 75 to 192 (60+57). x0 stays a double so fractional shares do not drift,
        // and positions are truncated only when cast.
        int i = 0;
        for (HComponent p : children) {
            double x1;
            if (weightSum <= 0)
                x1 = x0 + prefWidths[i]
                         + freeWidth / (double)children.size();
            else
                x1 = x0 + prefWidths[i]
                         + weights.get(p) * freeWidth / weightSum;
            
            p.bounds = new Rectangle((int)x0, insets.top,
                    (int)Math.max(0, x1 - x0),
                    freeHeight);
            x0 = x1 + spacing;
            ++i;
        }
    }

    /**
     * Preferred width is the sum of the children's widths plus one spacing between each pair.
     * Preferred height is the tallest child. Both include the insets, so an empty box reports just
     * its insets.
     */
    @Override
    public Dimension computePreferredSize() {
        int width = 0, height = 0;
        boolean first = true;
        for (HComponent child : children) {
            if (first)
                first = false;
            else
                width += spacing;

            Dimension dim = child.getPreferredSize();
            width += dim.width;
            height = Math.max(height, dim.height);
        }

        return new Dimension(
                width + insets.left + insets.right,
                height + insets.top + insets.bottom);
    }
    
    /**
     * Picks the first child whose right edge plus half the gap lies past localX, so each gap is
     * split at its midpoint. A point past every child maps to the last child.
     */
    protected HComponent getClosestChild(int localX) {
        for (HComponent c : children)
            if (localX < c.bounds.x + c.bounds.width + spacing / 2)
                return c;
        
        return children.last();
    }

    @Override
    protected HComponent leftDescendantImpl(HSelection source) {
        // If the selection lies inside one of these children, the search starts at the sibling
        // before it. Otherwise it starts from the last child. The first child to yield a target
        // wins.
        HComponent child = source.component.getChildOf(this);
        Iterator<HComponent> it;
        if (child != null) {
            it = children.descendingIterator(child);
            it.next();
        }
        else
            it = children.descendingIterator();
        
        while (it.hasNext()) {
            HComponent sel = it.next().leftDescendant(source);
            if (sel != null)
                return sel;
        }

        return null;
    }

    @Override
    protected HComponent rightDescendantImpl(HSelection source) {
        // Mirror of the left search: start after the child holding the selection, or at the first
        // child, and scan forward.
        HComponent child = source.component.getChildOf(this);
        Iterator<HComponent> it;
        if (child != null) {
            it = children.iterator(child);
            it.next();
        }
        else
            it = children.iterator();
        
        while (it.hasNext()) {
            HComponent sel = it.next().rightDescendant(source);
            if (sel != null)
                return sel;
        }

        return null;
    }

    @Override
    protected HComponent upDescendantImpl(HSelection source) {
        // A vertical move that starts inside this row is not resolved here, so it passes to an
        // enclosing container.
        if (source.component.isDescendantOf(this))
            return null;
        
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        HComponent closestChild = getClosestChild(cursor.x),
                s = closestChild.upDescendant(source);
        if (s != null)
            return s;
        
        Iterator<HComponent> forward, backward;
        // The side the cursor leans toward is tried first in each round. Example: with the cursor
        // in the right half of child 2 of 4, the order is 2, 3, 1, 4.
        if (cursor.x >= closestChild.bounds.x + closestChild.bounds.width / 2) {
            forward = children.iterator(closestChild);
            backward = children.descendingIterator(closestChild);
        }
        else {
            forward = children.descendingIterator(closestChild);
            backward = children.iterator(closestChild);
        }
        
        // Both iterators start at the closest child itself, which was already tried, so each skips
        // it once.
        forward.next();
        backward.next();
        while (forward.hasNext() || backward.hasNext()) {
            if (forward.hasNext()) {
                s = forward.next().upDescendant(source);
                if (s != null)
                    return s;
            }
            if (backward.hasNext()) {
                s = backward.next().upDescendant(source);
                if (s != null)
                    return s;
            }
        }

        return null;
    }
    
    @Override
    protected HComponent downDescendantImpl(HSelection source) {
        // Same outward search as the up move, using downDescendant instead.
        if (source.component.isDescendantOf(this))
            return null;
        
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        HComponent closestChild = getClosestChild(cursor.x),
                s = closestChild.downDescendant(source);
        if (s != null)
            return s;
        
        Iterator<HComponent> forward, backward;
        if (cursor.x >= closestChild.bounds.x + closestChild.bounds.width / 2) {
            forward = children.iterator(closestChild);
            backward = children.descendingIterator(closestChild);
        }
        else {
            forward = children.descendingIterator(closestChild);
            backward = children.iterator(closestChild);
        }
        
        forward.next();
        backward.next();
        while (forward.hasNext() || backward.hasNext()) {
            if (forward.hasNext()) {
                s = forward.next().downDescendant(source);
                if (s != null)
                    return s;
            }
            if (backward.hasNext()) {
                s = backward.next().downDescendant(source);
                if (s != null)
                    return s;
            }
        }

        return null;
    }
}
