package owg.y4.gui.workspace;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;

import owg.util.asserter.Asserter;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableImpl;
import owg.util.observables.DisposeListener;
import owg.y4.gui.DockableGUI;
import owg.y4.plugins.GUIPlugin;

public abstract class SplitPane  extends DisposableImpl implements SplitContainer, DisposeListener {

  public final GL3 gl;
  public final Workspace workspace;

  /**
   * Sentinel a visitor returns to stop the layout walk after the children changed.
   */
  protected static final Object POISON = new Object();

  protected final ArrayList<SplitComponent> children = new ArrayList<>();

  /**
   * Set on any change to children; update repeats layout while it is set.
   */
  protected boolean changed;

  protected int[] dockCoordinate;

  public SplitPane(final Workspace workspace) {
    this.gl = workspace.gl;
    this.workspace = workspace;
  }

  @Override
  public GUIPlugin getPlugin() {
    return this.workspace;
  }

  /**
   * Disposes of this pane and all its children.
   */
  @Override
  public void dispose() {
    // Each child's listener is removed first, so its disposal does not call back into disposed()
    // and remove it from the list being iterated.
    super.dispose();
    for (final SplitComponent c : this.children) {
      c.disposeListeners().remove(this);
      c.dispose();
    }
  }

  @Override
  public void setDockCoordinate(final int[] dockCoordinate) {
    assert dockCoordinate != null;
    this.dockCoordinate = dockCoordinate;
  }

  /**
   * Index must be in 0..size. The pane listens for the child's disposal so it can drop the child.
   */
  public void insert(final int index, final SplitComponent component)
      throws IndexOutOfBoundsException {
    assert !component.isDisposed();
    this.children.add(index, component);
    component.disposeListeners().add(this);
    this.changed = true;
  }

  public abstract void add(int index, LayoutEdit.Direction direction, DockableGUI gui)
      throws IndexOutOfBoundsException;

  public abstract SplitPane createSplit();

  protected LayoutEdit.AddAction addAction(final int index) {
    return e -> this.add(index, e.insertDirection, e.moving.getContent());
  }

  // #region ======== Layout ================================================ //

  public abstract Orientation getOrientation();

  public static interface LayoutVisitor<V> {
    /**
     * Visitor for component layout.
     * @param index index of the child
     * @param child the child component
     * @param x0 start of the child along the split axis
     * @param x1 end of the child along the split axis
     * @return a non-null value to stop visiting and return that value
     */
    V visit(int index, SplitComponent child, double x0, double x1);
  }

  @Override
  public void disposed(final Disposable d) {
    // A disposed child must still be in the list. Losing the last child disposes this pane too.
    Asserter.check(this.children.remove(d));
    this.changed = true;
    if (this.children.isEmpty()) {
      this.dispose();
    }
  }
  // #endregion


}
