/*
 * Base of the GUI tree: each component holds its root, its parent container and bounds relative to
 * that parent, while subclasses supply painting and preferred size. Directional navigation asks a
 * component for a selectable target inside itself and, failing that, climbs to its parent, which
 * repeats the search from its own level. The coordinate helpers convert between root space and
 * local space by walking the parent chain. getStateBits and selectableFGAlpha read the root's
 * hover, selection, press and drag state to decide how a component is drawn.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.function.Predicate;

import owg.util.math.Clamp;
import owg.util.observables.DisposableImpl;

public abstract class HComponent
extends DisposableImpl {
    
    
    /**
     * Fixed at construction; a root refers to itself.
     */
    public final HRoot root;
    
    
    /**
     * Null for a root or for a component outside any container; the walks up the tree below stop
     * here.
     */
    protected HContainer parent = null;
    
    
    /**
     * Bounds of the component relative to its parent component. <i>null</i>
     * either means that the component was not laid out or that it is not added
     * to the GUI.
     */
    public Rectangle bounds = null;
    /**
     * Free slot for callers; nothing in this class reads it.
     */
    public Object userData = null;
    
    
    /**
     * Alpha levels returned by selectableFGAlpha.
     */
    protected static final float DRAG_SOURCE_ALPHA = 0.66f;
    protected static final float DISABLED_ALPHA = 0.33f;
    protected static final float NORMAL_ALPHA = 1;
    
    
    /**
     * Coordinates are relative to this component.
     */
    public abstract void paint (HGraphics g);
    
    
    public abstract Dimension getPreferredSize ();
    
    
    public HComponent (HRoot root) {
        // Because root is final, this is its only assignment, and a null argument is accepted only
        // when the object being built is itself an HRoot.
        if (root == null) {
            if (this instanceof HRoot)
                this.root = (HRoot)this;
            else
                throw new IllegalArgumentException("root cannot be null unless 'this' is a root");
        } else
            this.root = root;
    }
    
    
    public HSkin skin () {
        return root.skin;
    }
    
    
    public boolean isDescendantOf (HComponent component) {
        // Walks up the parent chain; a component counts as its own descendant.
        if (component == this)
            return true;
        if (parent == null)
            return false;
        return parent.isDescendantOf(component);
    }
    
    
    /**
     * Returns true if the root considers this component selectable.
     *
     * @see #isHoverable()
     */
    public final boolean isSelectable () {
        return root.isSelectable(this);
    }
    
    
    protected boolean isSelectableImpl () {
        // Not selectable by default; the root's isSelectable makes the final decision.
        return false;
    }
    
    
    public int getStateBits () {
        // Builds a set of HComponentState flags. During a visual drag, every component that is not
        // a drop target accepting the drag source is also flagged DISABLED; for example, a hovered
        // drag source that does not accept itself gets 1 | 8 | 16 = 25.
        int bits = 0;
        if (root.hover == this)
            bits |= HComponentState.HOVER;
        if (root.getSelected() == this)
            bits |= HComponentState.SELECTED;
        if (root.pressedC.get(PointerButton.PRIMARY_BUTTON) == this && isEnabled())
            bits |= HComponentState.PRESSED;
        if (root.dragVisual) {
            if (root.dragSource == this)
                bits |= HComponentState.DRAG_SOURCE;
            if (!(this instanceof HDropTarget) || ((HDropTarget)this).accept(root.dragSource) == null)
                bits |= HComponentState.DISABLED;
        }
        return bits;
    }
    
    
    protected float selectableFGAlpha () {
        // Mirrors the DISABLED rule of getStateBits as an alpha: during a drag the source gets
        // 0.66, accepting drop targets get full or disabled alpha according to isEnabled, and
        // everything else gets 0.33.
        if (root.dragVisual)
            if (root.dragSource == this)
                return DRAG_SOURCE_ALPHA;
            else if (this instanceof HDropTarget && ((HDropTarget)this).accept(root.dragSource) != null)
                return isEnabled() ? NORMAL_ALPHA : DISABLED_ALPHA;
            else
                return DISABLED_ALPHA;
        else
            return isEnabled() ? NORMAL_ALPHA : DISABLED_ALPHA;
    }
    
    
    /**
     * Tells if the component is capable of interaction. A non-enabled
     * component is painted dimmed.
     */
    public boolean isEnabled () {
        return true;
    }
    
    
    //region === DESCENDANTS AND VISITS ===============================================================================
    
    protected HComponent leftDescendant (HSelection source) {
        // Leaf default: the component itself is the target when selectable; containers override
        // this to search their children.
        return isSelectable() ? this : null;
    }
    
    
    protected HComponent rightDescendant (HSelection source) {
        return isSelectable() ? this : null;
    }
    
    
    protected HComponent upDescendant (HSelection source) {
        return isSelectable() ? this : null;
    }
    
    
    protected HComponent downDescendant (HSelection source) {
        return isSelectable() ? this : null;
    }
    
    
    public HComponent left (HSelection source) {
        // Gives this subtree a chance first, unless the search started here, and then delegates to
        // the parent, so the search widens one level at a time until a target is found or a
        // component without a parent is reached.
        if (source.component != this) {
            HComponent c = leftDescendant(source);
            if (c != null)
                return c;
        }
        if (parent == null)
            return null;
        else
            return parent.left(source);
    }
    
    
    public HComponent right (HSelection source) {
        // Same climb as left, for the right direction.
        if (source.component != this) {
            HComponent c = rightDescendant(source);
            if (c != null)
                return c;
        }
        if (parent == null)
            return null;
        else
            return parent.right(source);
    }
    
    
    public HComponent up (HSelection source) {
        // Same climb as left, for the up direction.
        if (source.component != this) {
            HComponent c = upDescendant(source);
            if (c != null)
                return c;
        }
        if (parent == null)
            return null;
        else
            return parent.up(source);
    }
    
    
    public HComponent down (HSelection source) {
        // Same climb as left, for the down direction.
        if (source.component != this) {
            HComponent c = downDescendant(source);
            if (c != null)
                return c;
        }
        if (parent == null)
            return null;
        else
            return parent.down(source);
    }
    
    
    public HComponent getChildOf (HContainer ancestor) {
        // Returns the direct child of ancestor on the path up from this component, or null if
        // ancestor is not above it; for example, with root > panel > button,
        // button.getChildOf(root) returns panel.
        if (ancestor == parent)
            return this;
        if (parent == null)
            return null;
        return parent.getChildOf(ancestor);
    }
    
    
    /**
     * @param x X coordinate relative to this component.
     * @param y Y coordinate relative to this component.
     */
    public HComponent query (int x, int y, Predicate<HComponent> criterion) {
        // The leaf version ignores the coordinates and tests only this component; containers try
        // their children first.
        if (criterion.test(this))
            return this;
        else
            return null;
    }
    
    
    /**
     * Returns this component if it matches the given criterion, {@code null}
     * otherwise. (with no bounds/sub-component tests)
     */
    public HComponent shallowQuery (int dx, int dy, Predicate<HComponent> criterion) {
        if (criterion.test(this))
            return this;
        else
            return null;
    }
    
    //endregion <===== === DESCENDANTS AND VISITS ====================================================================
    
    
    //region === COORDINATE ABSTRACTION ==============================================================================
    
    protected int localizeX (int x) {
        // These helpers need bounds to be set, that is, the component must have been laid out.
        return x - bounds.x;
    }
    
    
    protected int localizeY (int y) {
        return y - bounds.y;
    }
    
    
    protected int unlocalizeX (int x) {
        return x + bounds.x;
    }
    
    
    protected int unlocalizeY (int y) {
        return y + bounds.y;
    }
    
    
    /**
     * Adapts root coordinates to this component's coordinate system.
     */
    public Rectangle toLocalSpace (Rectangle r) {
        // Converts in place by localizing through the parent chain from the top down, then
        // subtracting this component's own offset. For example, with the root at the origin, the
        // parent at (10, 10) and this component at (5, 5), root point (50, 30) becomes (35, 15).
        if (parent != null)
            parent.toLocalSpace(r);
        r.x = localizeX(r.x);
        r.y = localizeY(r.y);
        return r;
    }
    
    
    public Point toLocalSpace (Point p) {
        if (parent != null)
            parent.toLocalSpace(p);
        p.x = localizeX(p.x);
        p.y = localizeY(p.y);
        return p;
    }
    
    
    /**
     * @param r A {@linkplain #toLocalSpace(Rectangle) local} coordinates set.
     */
    public Rectangle toRootSpace (Rectangle r) {
        // Inverse of toLocalSpace: adds this component's offset first and then walks up; the
        // argument is mutated and returned.
        r.x = unlocalizeX(r.x);
        r.y = unlocalizeY(r.y);
        if (parent != null)
            parent.toRootSpace(r);
        return r;
    }
    
    
    /**
     * @param p A {@linkplain #toLocalSpace(Point) local} coordinates set.
     */
    public Point toRootSpace (Point p) {
        p.x = unlocalizeX(p.x);
        p.y = unlocalizeY(p.y);
        if (parent != null)
            parent.toRootSpace(p);
        return p;
    }
    
    
    public Rectangle rootBounds () {
        // Copies bounds because toRootSpace mutates its argument, and starts the conversion at the
        // parent because bounds are already in the parent's space.
        Rectangle r = new Rectangle(bounds);
        if (parent != null)
            parent.toRootSpace(r);
        return r;
    }
    
    //endregion <===== === COORDINATE ABSTRACTION ====================================================================
    
    //region === CONTROL ============================================================================================
    
    /**
     * Selection corresponds to:
     * <ul>
     *     <li>selection cursor
     *     <li>selected part of the component
     * </ul>
     */
    public HSelection selection (HSelection source) {
        // Scrolls this component into view, then places the cursor of the new selection at the old
        // cursor, clamped into this component's root-space bounds and inset by up to 8 pixels. For
        // example, a 100x10 component at root (0, 0) and an old cursor at (300, -5) give (92, 5).
        // With no source, the new selection gets a null cursor.
        scrollTo();
        if (source == null)
            return new HSelection(null, this);
        Point
                corner = new Point();
        toRootSpace(corner);
        int
                xIn = Math.min(16, bounds.width)/2,
                yIn = Math.min(16, bounds.height)/2;
        return new HSelection(
                new Point(
                        // Keep the cursor inside this component's root-space bounds, slightly inset
                        Clamp.clampH(source.getCursor().x, corner.x+xIn, corner.x+bounds.width-xIn),
                        Clamp.clampH(source.getCursor().y, corner.y+yIn, corner.y+bounds.height-yIn)),
                this);
    }
    
    
    public void scrollTo () {
        if (parent != null) {
            // Layout is validated first so that bounds are current; a component with no parent has
            // nothing to scroll and does nothing.
            root.validateLayout();
            if (bounds == null)
                throw new IllegalStateException("Component " + this + " is not laid out (most likely disconnected from the root)");
            parent.scrollTo(new Rectangle(bounds));
        }
    }
    
    //endregion <===== === CONTROL ===================================================================================
    
    //region === EVENTS ==============================================================================================
    
    /**
     * Coordinates are relative to this component.
     *
     * @return {@code true} if the scroll was handled
     */
    public boolean scroll (int x, int y, int direction) {
        // Unhandled by default.
        return false;
    }
    
    
    public HComponent getDefaultSelection () {
        if (isSelectable())
            return this;
        else
            return null;
    }
    
    
    public boolean hoverStart () {
        return false;
    }
    
    
    public boolean hoverEnd () {
        return false;
    }
    
    
    public boolean isHoverable () {
        // Hoverability defaults to selectability.
        return isSelectable();
    }
    
    //endregion <===== === EVENTS ====================================================================================
}
