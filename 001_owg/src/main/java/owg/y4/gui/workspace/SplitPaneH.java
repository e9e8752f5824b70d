/*
 * Arranges child components left to right. visitLayout computes each child's horizontal span, and
 * hover, update, render and getLayoutEdit all walk the children through it. update and render give
 * each child a dock coordinate made from this pane's own coordinate plus the child's index, so
 * setDockCoordinate must run on this pane before either is called. A child update that changes the
 * child list sets changed, which aborts the stale pass and restarts the layout.
 */
package owg.y4.gui.workspace;

import java.util.Arrays;

import owg.gl.shaderparam.Transform2D;
import owg.util.asserter.Asserter;
import owg.util.math.Vec2D;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.DockableGUIContainer;

public class SplitPaneH extends SplitPane {

  public SplitPaneH(final Workspace workspace) {
    super(workspace);
  }

  @Override
  public Orientation getOrientation() {
    return Orientation.HORIZONTAL;
  }

  @Override
  public boolean hover(final Vec2D size, final Vec2D localMouse) {
    // Stops at the first child that reports hover; if none does, visitLayout returns null and the
    // result is false.
    final Boolean b = this.visitLayout(size, (i,c,x0,x1) -> {
      if (c.hover(new Vec2D(x1-x0, size.y), localMouse.added(-x0, 0))) {
        return true;
      }
      return null;
    });
    return b != null;
  }

  @Override
  public void update(final Transform2D transform, final Vec2D size, final Vec2D localMouse) {
    // This loop allows the frame to immediately accommodate for layout changes.
    do {
      // A child update can insert or remove children through add or disposed, which set changed.
      // The visitor then returns POISON to abandon the outdated spans, and the loop reruns until a
      // full pass completes or the pane has been disposed.
      this.changed = false;
      this.visitLayout(size,  (i,c,x0,x1) -> {
        // Example: a pane at [0,2] gives its child at index 1 the coordinate [0,2,1].
        final int[] childCoord = Arrays.copyOf(this.dockCoordinate, this.dockCoordinate.length + 1);
        childCoord[this.dockCoordinate.length] = i;
        c.setDockCoordinate(childCoord);
        c.update(transform.clone().translate(x0, 0), new Vec2D(x1-x0, size.y), localMouse.added(-x0, 0));
        if (this.changed) {
          return SplitPane.POISON;
        }
        return null;
      });
    } while (this.changed && !this.isDisposed());
  }

  @Override
  public void render(final Transform2D transform, final Vec2D size) {
    this.visitLayout(size,  (i,c,x0,x1) -> {
      final int[] childCoord = Arrays.copyOf(this.dockCoordinate, this.dockCoordinate.length + 1);
      childCoord[this.dockCoordinate.length] = i;
      c.setDockCoordinate(childCoord);
      c.render(transform.clone().translate(x0, 0), new Vec2D(x1-x0, size.y));
      if (i == this.children.size() -1) {
        return x1;
      }
      return null;
    });
  }

  @Override
  public void add(final int index, final LayoutEdit.Direction direction, final DockableGUI gui)
      throws IndexOutOfBoundsException {

    // Example: RIGHT on child 2 inserts a new frame at index 3; LEFT inserts it at index 2.
    if (direction == LayoutEdit.Direction.LEFT || direction == LayoutEdit.Direction.RIGHT) {
      this.insert(index + direction.bias, gui.createDockedFrame());
    }
    else {
      // Replace the child with a vertical splitpane
      final SplitComponent old = this.children.get(index);
      // Removing this pane as the old child's listener means inserting the child into the new
      // split cannot trigger this pane's disposed handler, which would remove it from children.
      // The new split takes over that listener role.
      Asserter.check(old.disposeListeners().remove(this)); // Don't notify on disposal
      final SplitPaneV split = this.createSplit();
      split.disposeListeners().add(this);
      split.insert(0, old);
      split.add(0, direction, gui);
      assert !split.isDisposed();
      this.children.set(index, split);
    }
    // This makes a running update loop discard its current pass and lay out again.
    this.changed = true;
  }

  @Override
  public SplitPaneV createSplit() {
    return new SplitPaneV(this.workspace);
  }

  /**
   * Each child gets its preferred width. The leftover width (negative if the pane is too narrow)
   * is split evenly among the children whose priorityX equals the highest value. Example: width
   * 300, preferred widths 50, 100, 50 and priorities 1, 2, 2 give 100 to share by 2, so the spans
   * are 0–50, 50–200 and 200–300. The spans are truncated to int for the visitor, while x0 keeps
   * the unrounded value. The first non-null visitor result is returned.
   */
  public <V> V visitLayout(final Vec2D size, final LayoutVisitor<V> visitor) {
    final Vec2D[] preferredSizes = new Vec2D[this.children.size()];

    double freeWidth = size.x;
    int priorityCount = 0;
    // Starting from the lowest double lets the first child set the maximum even when its priority
    // is negative.
    double priority = -Double.MAX_VALUE;
    for (int i = 0; i < this.children.size(); i++) {
      final SplitComponent e = this.children.get(i);
      preferredSizes[i] = e.getPreferredSize();
      freeWidth -= preferredSizes[i].x;

      final double pri = e.priorityX();
      // A higher priority resets the tie count to 1; an equal one adds to it.
      if (pri >= priority) {
        if (pri > priority) {
          priorityCount = 1;
        }
        else {
          ++priorityCount;
        }
        priority = pri;
      }
    }
    double x0 = 0;

    // Free width is shared evenly among the children with the highest priority
    for (int i = 0; i < this.children.size(); i++) {
      final SplitComponent e = this.children.get(i);

      double x1;
      if (e.priorityX() == priority) {
        x1 = x0 + preferredSizes[i].x + freeWidth / priorityCount;
      }
      else {
        x1 = x0 + preferredSizes[i].x;
      }

      final V v = visitor.visit(i, e, (int)x0, (int)x1);
      if (v != null) {
        return v;
      }

      x0 = x1;
    }
    return null;
  }

  /**
   * If the mouse is left of the pane, the edit inserts at index 0 on the LEFT. Otherwise, children
   * wholly left of the mouse are skipped, and passing the last child gives RIGHT of it. For the
   * child under the mouse, a nested container gets first chance; failing that, within
   * dockingBorderWidth of the top gives TOP. Within that width of the bottom gives BOTTOM, unless
   * the mouse is also within that width of the pane's left edge. Anywhere else gives LEFT or RIGHT
   * depending on which half of the child holds the mouse.
   */
  @Override
  public LayoutEdit getLayoutEdit(final DockableGUIContainer moving, final Vec2D offset, final Vec2D size, final Vec2D localMouse) {

    if (localMouse.x < 0) {
      return new LayoutEdit(moving, this.addAction(0), offset.added(0, size.y / 2), LayoutEdit.Direction.LEFT);
    }

    final LayoutEdit preview = this.visitLayout(size, (i,c,x0,x1) -> {

      if (localMouse.x >= x1) {
        if (i == this.children.size() -1) {
          return new LayoutEdit(moving, this.addAction(i), offset.added(x1, size.y / 2), LayoutEdit.Direction.RIGHT);
        }
        return null;
      }


      if (c instanceof SplitContainer) {
        final LayoutEdit s = ((SplitContainer)c).getLayoutEdit(moving, offset.added(x0, 0), new Vec2D(x1 - x0, size.y), localMouse.added(-x0, 0));
        if (s != null) {
          return s;
        }
      }

      LayoutEdit.Direction side;
      if (localMouse.y >= this.workspace.skin.dockingBorderWidth() || localMouse.x < 0) {
        if (localMouse.y < size.y - this.workspace.skin.dockingBorderWidth() || localMouse.x < this.workspace.skin.dockingBorderWidth()) {
          side = localMouse.x <= (x0+x1)/2 ? LayoutEdit.Direction.LEFT : LayoutEdit.Direction.RIGHT;
          return new LayoutEdit(moving, this.addAction(i), offset.added(side==LayoutEdit.Direction.LEFT ? x0 : x1, size.y/2), side);
        }
        side = LayoutEdit.Direction.BOTTOM;
      }
      else {
        side = LayoutEdit.Direction.TOP;
      }
      // The preview y is size.y times (dy+1)/2: 0 for TOP (dy -1) and size.y for BOTTOM (dy +1),
      // centred horizontally on the child.
      return new LayoutEdit(moving, this.addAction(i),
          offset.added((x0+x1) / 2, size.y * (side.dy + 1) / 2), side);
    });
    return preview;
  }

  /**
   * The highest child priority, never below 0; an empty pane reports 0.
   */
  @Override
  public double priorityX() {
    double priority = 0;
    for (final SplitComponent c : this.children) {
      priority = Math.max(priority, c.priorityX());
    }
    return priority;
  }

  @Override
  public double priorityY() {
    double priority = 0;
    for (final SplitComponent c : this.children) {
      priority = Math.max(priority, c.priorityY());
    }
    return priority;
  }

  /**
   * Children sit side by side, so widths add up and the height is the tallest child's.
   */
  @Override
  public Vec2D getPreferredSize() {
    double width = 0;
    double height = 0;
    for (int i = 0; i < this.children.size(); i++) {
      final SplitComponent e = this.children.get(i);
      final Vec2D size = e.getPreferredSize();
      width += size.x;
      height = Math.max(height, size.y);
    }
    return new Vec2D(width, height);
  }

}
