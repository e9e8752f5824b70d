/*
 * Top of the component tree. It owns the skin, the selection, the hover target, the pressable held
 * by each pointer button, the drag-and-drop state, and the layout and surface dirty flags. Each
 * input entry point validates layout, updates this state, and marks the surface dirty when
 * anything visible changes. paint clears the dirty flag. A drag runs in one of two modes: a
 * pointer drag (dragPoint set) ends on release, and a keyboard drag (dragPoint null) ends on
 * trigger or secondary. During a keyboard drag, pointer press, release and scroll are ignored.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

public class HRoot extends HCard {
    public final HSkin skin;
    
    /**
     * May point at a disposed component, so read it through getSelected.
     */
    public HSelection selection = null;
    /**
     * Topmost hoverable component under the pointer, as found by the last mouse call.
     */
    public HComponent hover = null;
    
    /**
     * The pressable component each pointer button is currently held on.
     * Entries may be null or disposed.
     */
    public HashMap<PointerButton, HPressable> pressedC = new HashMap<>();
    
    /**
     * If non-null, a drag is active. May be disposed.
     */
    public HDragSource dragSource = null;
    /**
     * Drawn at dragPoint, or at the selected component's corner, while dragVisual is set.
     */
    public HIcon dragIcon = null;
    
    /**
     * If non-null, the user is currently dragging to a drop target using the
     * pointer device.
     */
    public Point dragPoint = null;
    
    /**
     * If true, rendering will display the current drag visual indicators.
     * 
     * Note that if dragSource is non-null and dragPoint is null, the drag
     * was started via keyboard navigation.
     */
    public boolean dragVisual = false;

    /**
     * Cached result of computePreferredSize. markLayoutDirty clears it.
     */
    protected Dimension computedSize = null;
    protected boolean layoutDirty = true;
    protected boolean surfaceDirty = true;
    public boolean focused = true;
    
    /**
     * The root has no parent, and its bounds stay empty until setSize or the sized constructor
     * sets them.
     */
    public HRoot(HSkin skin) {
        super(null);
        
        this.skin = skin;
        
        this.bounds = new Rectangle();
    }

    public HRoot(HSkin skin, int width, int height) {
        this(skin);
        // Fixing the preferred size makes getPreferredSize skip computing it from the children.
        this.bounds = new Rectangle(width, height);
        setPreferredSize(new Dimension(width, height));
    }
    
    /**
     * Lays out only when dirty. Positions may move, so the surface is marked dirty as well.
     */
    public void validateLayout() {
        if (layoutDirty) {
            layout();
            markSurfaceDirty();
            layoutDirty = false;
        }
    }
    
    @Override
    public Dimension getPreferredSize() {
        // An explicit preferred size wins over the computed one, which is cached until the layout
        // is marked dirty.
        if (preferredSize != null)
            return preferredSize;

        if (computedSize == null)
            computedSize = computePreferredSize();

        return computedSize;
    }
    
    @Override
    public void paint(HGraphics g) {
        g.begin();
        try {
            // The skin prepares the graphics and layout is settled before any child paints. The
            // drag icon is painted last, so it sits above everything.
            skin.prepare(g);
            
            validateLayout();
            super.paint(g);
            
            if (dragVisual)
                if (dragPoint != null)
                    dragIcon.paintIcon(null, g, dragPoint.x, dragPoint.y);
                else if (getSelected() != null) {
                    // For a keyboard drag the icon sits 8 pixels in from the selected component's
                    // bottom-right corner. Example: a 50x30 component gives local point (42,22),
                    // then converted to root space.
                    Point p = new Point(
                            selection.component.bounds.width -8,
                            selection.component.bounds.height -8);
                    selection.component.toRootSpace(p);
                    dragIcon.paintIcon(null, g, p.x, p.y);
                }
            
            // Only a paint that finishes without an exception clears the dirty flag.
            surfaceDirty = false;
        }
        finally {
            g.end();
        }
    }
    
    /**
     * During a drag, only the drag source itself or a drop target whose accept returns non-null
     * for it can be selected.
     */
    public boolean isSelectable(HComponent component) {
        if (!component.isSelectableImpl())
            return false;
        else if (dragSource == null)
            return true;
        else if (component != dragSource && !(component instanceof HDropTarget))
            return false;
        else if (component != dragSource
                && ((HDropTarget)component).accept(dragSource) == null)
            return false;
        else
            return true;
    }

    public void mouse(int x, int y) {
        // A pointer drag shows its icon only once the pointer has moved away from the press point.
        if (dragPoint != null)
            if (x != dragPoint.x || y != dragPoint.y)
                dragVisual = true;
        
        validateLayout();
        
        // Hovering
        HComponent oldHover = hover;
        hover = query(x, y, c -> c.isHoverable());
        if (oldHover != hover) {
            if (oldHover != null)
                if (oldHover.hoverEnd())
                    markSurfaceDirty();
            if (hover != null)
                if (hover.hoverStart())
                    markSurfaceDirty();

            // With autoSelect on, a newly hovered selectable component also becomes the selection.
            if (skin.autoSelect())
                if (hover != null && hover.isSelectable() && getSelected() != hover)
                    select(hover, null);
            
            markSurfaceDirty();
        }
        
        // HPressable hover updates
        for (Map.Entry<PointerButton, HPressable> e : pressedC.entrySet()) {
            HPressable p = e.getValue();
            if (p != null && !p.isDisposed()) {
                Point point = new Point(x, y);
                p.toLocalSpace(point);
                if (p.drag(e.getKey(), point))
                    markSurfaceDirty();
            }
        }
        // Hover goes to pressables only while no button is held, so a held press is not disturbed
        // by hover on another component.
        if (pressedC.isEmpty()) {
            HComponent h = query(x, y, c -> c instanceof HPressable);
            if (h != null) {
                Point point = new Point(x, y);
                h.toLocalSpace(point);
                if (((HPressable)h).hover(point))
                    markSurfaceDirty();
            }
        }
        
        // Note that HDropTargets do not use hover()
        
        // Drag and drop
        if (dragSource != null && dragPoint != null) {
            dragPoint = new Point(x, y);
            markSurfaceDirty();
        }
    }
    
    @Override
    public boolean scroll(int x, int y, int direction) {
        if (dragSource != null && dragPoint == null)
            return false;

        boolean r = super.scroll(x, y, direction);
        if (r)
            markSurfaceDirty();
        
        return r;
    }
    
    public boolean press(PointerButton button, int x, int y) {
        // A button that is already held, or any press during a keyboard drag, is ignored.
        if (pressedC.containsKey(button) || (dragSource != null && dragPoint == null))
            return false;
        boolean hit = false;
                
        validateLayout();
        
        // HPressables
        HComponent p = query(x, y, c -> c instanceof HPressable);
        // The entry is stored even when p is null, so the matching release still finds this
        // button.
        pressedC.put(button, (HPressable)p);
        if (p != null) {
            // Update selection before press action on pressable
            if (p.isSelectable() && getSelected() != p)
                select(p, null);

            Point point = new Point(x, y);
            p.toLocalSpace(point);
            if (((HPressable)p).press(button, point)) {
                markSurfaceDirty();
                hit = true;
            }
        }
        
        HComponent s = query(x, y, c -> c instanceof HDragSource);
        if (s != null) {
            if (s.isSelectable() && getSelected() != s)
                select(s, null);

            // A pointer drag starts with dragVisual off; mouse turns it on after movement. The
            // result is true if either the press was handled or a drag began.
            HDragSource source = (HDragSource)s;
            if (source.isDraggable()) {
                dragVisual = false;
                dragSource = source;
                dragPoint = new Point(x, y);
                dragIcon = source.getDragIcon();
                markSurfaceDirty();
                hit = true;
            }
        }
        
        return hit;
    }
    
    public void release(PointerButton button, int x, int y) {
        // Only buttons recorded by press are released, and releases are ignored during a keyboard
        // drag.
        if (!pressedC.containsKey(button) || (dragSource != null && dragPoint == null))
            return;

        validateLayout();
        
        HPressable p = pressedC.remove(button);
        if (p != null && !p.isDisposed())
            if (p.release(button, p == query(x, y, c -> c instanceof HPressable)))
                markSurfaceDirty();
        
        // The drop goes to the topmost target that accepts the source. The drag state is cleared
        // whether or not a drop happened.
        if (dragSource != null && dragPoint != null) {
            @SuppressWarnings("unchecked")
            HDropTarget<?> target =
                    (HDropTarget<?>)query(x, y, c -> c
                                            instanceof HDropTarget
                            && ((HDropTarget<?>)c).accept(dragSource) != null);
            if (target != null)
                drop(target);

            dragVisual = false;
            dragSource = null;
            dragPoint = null;
            dragIcon = null;
            markSurfaceDirty();
        }
    }
    
    public void trigger() {
        // Keyboard activation is ignored while any pointer button is held. So the else branch
        // below runs only for a keyboard drag, where dragPoint is already null.
        if (!pressedC.isEmpty())
            return;

        validateLayout();
        
        // A selected component that is both pressable and a drag source is triggered and also
        // starts a keyboard drag.
        if (getSelected() instanceof HPressable)
            if (((HPressable)selection.component).trigger())
                markSurfaceDirty();
        
        if (dragSource == null) {
            if (getSelected() instanceof HDragSource) {
                HDragSource source = (HDragSource)selection.component;
                if (source.isDraggable()) {
                    // A keyboard drag shows its icon at once, because there is no pointer movement
                    // to wait for.
                    dragVisual = true;
                    dragSource = source;
                    dragIcon = source.getDragIcon();
                    markSurfaceDirty();
                }
            }
        }
        else {
            // A second trigger completes the keyboard drag: it drops on the selection if it is a
            // drop target, then clears the drag.
            if (getSelected() instanceof HDropTarget)
                drop((HDropTarget<?>)selection.component);

            dragVisual = false;
            dragSource = null;
            dragIcon = null;
            
            markSurfaceDirty();
        }
    }
    
    public boolean secondary() {
        if (!pressedC.isEmpty())
            return false;
        
        validateLayout();
        
        // Cancelling a drag takes priority over the selected component's secondary action.
        if (dragSource != null) {
            clearDrag();
            markSurfaceDirty();
            return true;
        }
        else if (getSelected() instanceof HPressable)
            if (((HPressable)selection.component).secondary()) {
                markSurfaceDirty();
                return true;
            }
        
        return false;
    }
    
    /**
     * accept is asked again to obtain the typed value, and drop runs only when that value is
     * non-null.
     */
    protected <T> void drop(HDropTarget<T> component) {
        T t = component.accept(dragSource);
        if (t != null)
            component.drop(dragSource, t);
    }
    
    /**
     * With no live selection, the first move only selects the default component. Otherwise the
     * selected component chooses its left neighbour from the current selection. A null result or
     * the same component leaves everything unchanged.
     */
    public void navigateLeft() {
        validateLayout();
        if (getSelected() == null)
            select(getDefaultSelection(), null);
        else {
            HComponent next = selection.component.left(selection);
            if (next != null && next != selection.component) {
                if (skin.clearHoverOnNavigation())
                    clearHover();
                select(next, selection);
            }
        }
    }
    
    /**
     * Same as navigateLeft, moving right.
     */
    public void navigateRight() {
        validateLayout();
        if (getSelected() == null)
            select(getDefaultSelection(), null);
        else {
            HComponent next = selection.component.right(selection);
            if (next != null && next != selection.component) {
                if (skin.clearHoverOnNavigation())
                    clearHover();
                select(next, selection);
            }
        }
    }
    
    /**
     * Same as navigateLeft, moving up. The old selection is passed so its cursor can guide the
     * vertical search.
     */
    public void navigateUp() {
        validateLayout();
        if (getSelected() == null)
            select(getDefaultSelection(), null);
        else {
            HComponent next = selection.component.up(selection);
            if (next != null && next != selection.component) {
                if (skin.clearHoverOnNavigation())
                    clearHover();
                select(next, selection);
            }
        }
    }
    
    /**
     * Same as navigateUp, moving down.
     */
    public void navigateDown() {
        validateLayout();
        if (getSelected() == null)
            select(getDefaultSelection(), null);
        else {
            HComponent next = selection.component.down(selection);
            if (next != null && next != selection.component) {
                if (skin.clearHoverOnNavigation())
                    clearHover();
                select(next, selection);
            }
        }
    }
    
    /**
     * Returns null when there is no selection, the selection is empty, or the component is
     * disposed, so callers never act on a disposed component.
     */
    public HComponent getSelected() {
        if (selection == null)
            return null;
        else if (selection.component == null)
            return null;
        else if (selection.component.isDisposed()) {
            return null;
        }
        else
            return selection.component;
    }
    
    /**
     * A null component clears the selection. Clearing an already empty selection returns early
     * without marking a repaint. Otherwise the component builds its own HSelection from the
     * navigation source.
     */
    public void select(HComponent component, HSelection navigationSource) {
        validateLayout();
        
        if (component == null) {
            if (selection == null)
                return;
            selection = null;
        }
        else
            selection = component.selection(navigationSource);
        
        markSurfaceDirty();
    }
    
    /**
     * Returns early when there is nothing to clear, so no repaint is requested.
     */
    public void clearState() {
        if (selection == null && hover == null
                    && pressedC.isEmpty() && dragSource == null)
            return;
        
        clearHover();
        select(null, null);
        releasePointerButtons();
        clearDrag();
        markSurfaceDirty();
    }
    
    /**
     * Each held pressable is released with hover false, as for a release away from it.
     */
    public void releasePointerButtons() {
        for (Map.Entry<PointerButton, HPressable> e : pressedC.entrySet()) {
            HPressable p = e.getValue();
            if (p != null && !p.isDisposed())
                p.release(e.getKey(), false);
        }
        pressedC.clear();
    }
    
    public void clearDrag() {
        if (dragSource == null)
            return;

        dragVisual = false;
        dragSource = null;
        dragIcon = null;
        dragPoint = null;
        markSurfaceDirty();
    }
    
    public void clearHover() {
        // hover is cleared before hoverEnd runs.
        if (hover != null) {
            HComponent h = hover;
            hover = null;
            h.hoverEnd();
            markSurfaceDirty();
        }
    }
    
    /**
     * Also drops the cached preferred size, so the next getPreferredSize recomputes it.
     */
    public void markLayoutDirty() {
        layoutDirty = true;
        computedSize = null;
        markSurfaceDirty();
    }
    
    public void markSurfaceDirty() {
        surfaceDirty = true;
    }
    
    public boolean isSurfaceDirty() {
        return surfaceDirty;
    }
    
    /**
     * Sets layoutDirty directly instead of calling markLayoutDirty, so the cached computed size is
     * kept.
     */
    public void setSize(Dimension size) {
        bounds.setSize(size);
        layoutDirty = true;
        markSurfaceDirty();
    }
}
