/*
 * Abstract parent node that paints, lays out, hit-tests and navigates its children, leaving
 * storage, iteration order and placement to subclasses. layout runs the subclass's doLayout and
 * then recurses into child containers, so a parent places its children before they place theirs.
 * Pointer queries and scroll events walk the children in topFirstIterator order and stop at the
 * first that handles them. Directional navigation tries the subclass's descendant search before
 * falling back to the container itself.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

public abstract class HContainer
extends HComponent {
    
    
    /**
     * When non-null, this overrides the computed preferred size.
     */
    protected Dimension preferredSize = null;
    
    
    /**
     * Null means that no background is painted.
     */
    public HColor bgColor = null;
    
    
    public HContainer (HRoot root) {
        super(root);
    }
    
    
    @Override
    public void dispose () {
        // Children are disposed after the container itself.
        super.dispose();
        disposeChildren();
    }
    
    
    protected abstract void disposeChildren ();
    
    
    //region === CHILDREN MANIPULATION ===============================================================================
    
    protected abstract Collection<HComponent> getChildren ();
    
    
    protected abstract Iterator<HComponent> topFirstIterator ();
    
    
    public HComponent[] toArray () {
        // Returns a snapshot array sized to the current number of children.
        return getChildren().toArray(new HComponent[getChildren().size()]);
    }
    
    //endregion <===== === CHILDREN MANIPULATION ======================================================================
    
    //region === RENDERING ===========================================================================================
    
    protected abstract void doLayout ();
    
    
    public void layout () {
        // Order matters: doLayout sets the children's bounds before nested containers lay out
        // their own children inside them.
        doLayout();
        
        for (HComponent c : getChildren())
            if (c instanceof HContainer)
                ((HContainer)c).layout();
    }
    
    
    protected void paintBackground (HGraphics g) {
        if (bgColor != null) {
            g.setColor(bgColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
        }
    }
    
    
    @Override
    public void paint (HGraphics g) {
        // The background is painted first so that children draw over it.
        paintBackground(g);
        for (HComponent c : getChildren()) {
            if (c == null)
                continue;
            
            assert (c.bounds != null) : c+" has not been laid out";
            assert g != null;
            // push and pop bracket each child so it paints in its own coordinates, as paint
            // requires; finally keeps the stack balanced if a child throws.
            g.push(c.bounds.x, c.bounds.y, c.bounds.width, c.bounds.height);
            try {
                c.paint(g);
            } finally {
                g.pop();
            }
        }
    }
    
    
    public void setPreferredSize (Dimension size) {
        preferredSize = size;
        root.markLayoutDirty();
    }
    
    
    @Override
    public Dimension getPreferredSize () {
        if (preferredSize != null)
            return preferredSize;
        else
            return computePreferredSize();
    }
    
    
    public abstract Dimension computePreferredSize ();
    
    //endregion <===== === RENDERING =================================================================================
    
    //region === EVENTS ==============================================================================================
    
    @Override
    public HComponent query (int x, int y, Predicate<HComponent> criterion) {
        // Children are tested top first, in their own coordinates, and the first match wins; the
        // container itself is tested only when no child under the point matches.
        for (Iterator<HComponent> it = topFirstIterator(); it.hasNext();) {
            HComponent c = it.next();
            if (c == null)
                continue;
            if (c.bounds.contains(x, y)) {
                HComponent s = c.query(c.localizeX(x), c.localizeY(y), criterion);
                if (s != null)
                    return s;
            }
        }
        return super.query(x, y, criterion);
    }
    
    
    @Override
    public boolean scroll (int x, int y, int direction) {
        // A scroll stops at the first child under the point that handles it; unlike query, the
        // container never handles it itself.
        for (Iterator<HComponent> it = topFirstIterator(); it.hasNext();) {
            HComponent c = it.next();
            if (c == null)
                continue;
            if (c.bounds.contains(x, y) && c.scroll(c.localizeX(x), c.localizeY(y), direction))
                return true;
        }
        return false;
    }
    
    //endregion <===== === EVENTS ====================================================================================
    
    //region === CONTROL =============================================================================================
    
    protected abstract HComponent leftDescendantImpl (HSelection source);
    
    
    protected abstract HComponent rightDescendantImpl (HSelection source);
    
    
    protected abstract HComponent upDescendantImpl (HSelection source);
    
    
    protected abstract HComponent downDescendantImpl (HSelection source);
    
    
    @Override
    protected HComponent leftDescendant (HSelection source) {
        // Child targets from the subclass take precedence; the container itself is offered only
        // when none is found and it is selectable.
        HComponent c = leftDescendantImpl(source);
        if (c != null)
            return c;
        return isSelectable() ? this : null;
    }
    
    
    @Override
    protected HComponent rightDescendant (HSelection source) {
        HComponent c = rightDescendantImpl(source);
        if (c != null)
            return c;
        return isSelectable() ? this : null;
    }
    
    
    @Override
    protected HComponent upDescendant (HSelection source) {
        HComponent c = upDescendantImpl(source);
        if (c != null)
            return c;
        return isSelectable() ? this : null;
    }
    
    
    @Override
    protected HComponent downDescendant (HSelection source) {
        HComponent c = downDescendantImpl(source);
        if (c != null)
            return c;
        return isSelectable() ? this : null;
    }
    
    
    /**
     * @param bounds local coordinates
     */
    protected void scrollTo (Rectangle bounds) {
        // Rebases the rectangle from this container's space into the parent's by adding this
        // container's offset, then forwards it; this base version only relays the request upward.
        if (parent != null)
            parent.scrollTo(new Rectangle(unlocalizeX(bounds.x), unlocalizeY(bounds.y), bounds.width, bounds.height));
    }
    
    
    @Override
    public HComponent getDefaultSelection () {
        // Searches depth-first, and the first child with a default wins; for the container itself,
        // isSelectableImpl is checked rather than the root's isSelectable.
        for (HComponent c : getChildren()) {
            if (c == null)
                continue;
            HComponent s = c.getDefaultSelection();
            if (s != null)
                return s;
        }
        if (isSelectableImpl())
            return this;
        return null;
    }
    
    //endregion <===== === CONTROL ===================================================================================
}
