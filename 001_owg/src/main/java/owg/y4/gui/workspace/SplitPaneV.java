package owg.y4.gui.workspace;

import java.util.Arrays;

import owg.gl.shaderparam.Transform2D;
import owg.util.asserter.Asserter;
import owg.util.math.Vec2D;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.DockableGUIContainer;
import owg.y4.gui.workspace.LayoutEdit.Direction;

/**
 * A vertically oriented splittable pane which organizes its child components in rows.
 */
@SuppressWarnings("synthetic-access")
public class SplitPaneV extends SplitPane {

	//=========================================================================
	// Creation
	//=========================================================================

	public SplitPaneV(Workspace workspace) {
		super(workspace);
	}

	@Override
	public Orientation getOrientation() {
		return Orientation.VERTICAL;
	}

	//=========================================================================
	// Actions
	//=========================================================================

	@Override
	public boolean hover(Vec2D size, Vec2D localMouse) {
		// Stops at the first child that reports a hover
		Boolean b = visitLayout(size, (i, c, y0, y1) ->
			c.hover(new Vec2D(size.x, y1 - y0), localMouse.added(0.0, -y0)) ? Boolean.TRUE : null);
		return b != null;
	}

	/**
	 * Performs logic before rendering for when this node or any descendent node
	 * changes size or is moved. Mouse consumers override this method for similar
	 * reasons they override hover().
	 * 
	 * @param transform The transformation to convert all points present in the local mouse parameter to workspace coordinates.
	 * @param size The size of this node.
	 * @param localMouse The cursor in this node's coordinates.
	 */
	@SuppressWarnings("null")
	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
		LayoutVisitor<Object> bodyVisitor = (i, c, y0, y1) -> {
			int[] childCoord = dockCoordinate;
			// Each child's coordinate is this pane's coordinate with its row index appended. It is
			// built in a copy, so dockCoordinate itself is never altered.
			childCoord = Arrays.copyOf(childCoord, childCoord.length + 1);
			childCoord[dockCoordinate.length] = i;
			c.setDockCoordinate(childCoord);
			c.update(
				transform.clone().translate(0.0, y0),
				new Vec2D(size.x, y1 - y0),
				localMouse.added(0.0, -y0));
			return changed ? POISON : null;
		};

		// A child update can change the tree, for example through add(). The changed child then
		// returns POISON, which cuts the pass short, and the layout is walked again until a pass
		// makes no change or this pane is disposed.
		do {
			changed = false;
			visitLayout(size, bodyVisitor);
		} while (changed && !isDisposed());
	}

	/**
	 * @param transform A transformation which converts this node's local
	 *                  coordinates to workspace coordinates.
	 * @param size      The pixel size of this node.
	 */
	@Override
	public void render(Transform2D transform, Vec2D size) {
		LayoutVisitor<Object> bodyVisitor = (i, c, y0, y1) -> {
			int[] childCoord = dockCoordinate;
			childCoord = Arrays.copyOf(childCoord, childCoord.length + 1);
			childCoord[dockCoordinate.length] = i;
			c.setDockCoordinate(childCoord);
			c.render(
				transform.clone().translate(0.0, y0),
				new Vec2D(size.x, y1 - y0));
			if (i == children.size() - 1) {
				return y1;
			} else
				return null;
		};

		visitLayout(size, bodyVisitor);
	}

	/**
	 * @param index     Where to insert the component.
	 * @param direction LEFT, RIGHT -> insert inside split container. TOP, BOTTOM -> insert directly into this node.
	 * @param gui       A pure container which is to become the newly docked child of this node.
	 * @throws IndexOutOfBoundsException If index is not in [0, children.size]
	 */
	@Override
	public void add(int index, LayoutEdit.Direction direction, DockableGUI gui) //
			throws IndexOutOfBoundsException {
		if (direction == LayoutEdit.Direction.LEFT || direction == LayoutEdit.Direction.RIGHT) {
			SplitComponent old = children.get(index);
			// The old child must have been reporting its disposal to this pane; that listener
			// moves to the new horizontal split that wraps it.
			Asserter.check(old.disposeListeners().remove(this));
			SplitPaneH split = createSplit();
			split.disposeListeners().add(this);
			split.insert(0, old);
			split.add(0, direction, gui);
			assert !split.isDisposed();
			children.set(index, split);
		} else {
			insert(index + direction.bias, gui.createDockedFrame());
		}

		// Makes a running update() pass lay the rows out again.
		changed = true;
	}

	@Override
	public SplitPaneH createSplit() {
		return new SplitPaneH(workspace);
	}

	//=========================================================================
	// Docking
	//=========================================================================

	public <V> V visitLayout( //
		Vec2D size,
		LayoutVisitor<V> visitor //
	) {
		Vec2D[] preferredSizes = new Vec2D[children.size()];

		double freeHeight = size.y;
		// The first child always sets the priority. Children with equal priority are counted so
		// the leftover height can be divided among them.
		double priority = -Double.MAX_VALUE;
		int priorityCount = 0;

		for (int i = 0; i < children.size(); ++i) {
			SplitComponent e = children.get(i);
			preferredSizes[i] = e.getPreferredSize();
			freeHeight -= preferredSizes[i].y;
			double pri = e.priorityY();
			if (pri >= priority) {
				priorityCount = pri > priority ? 1 : priorityCount + 1;
				priority = pri;
			}
		}

		double y0 = 0.0;
		for (int i = 0; i < children.size(); ++i) {
			SplitComponent e = children.get(i);
			double y1;
			if (e.priorityY() == priority) {
				y1 = y0 + preferredSizes[i].y + freeHeight / priorityCount;
			} else {
				// Children sharing the highest priorityY split the leftover height equally; all
				// others get exactly their preferred height. With size.y = 100, preferred heights
				// 20 and 30 and equal priorities, each gets 25 more, giving rows [0,45) and
				// [45,100). Leftover height may be negative, which shrinks those rows.
				y1 = y0 + preferredSizes[i].y;
			}

			// Bounds are truncated to int before the visitor sees them. A non-null result stops
			// the walk and is returned; null moves on to the next row.
			V v = visitor.visit(i, e, (int) y0, (int) y1);
			if (v != null)
				return v;

			y0 = y1;
		}

		return null;
	}

	@Override
	public LayoutEdit getLayoutEdit( //
		DockableGUIContainer moving,
		Vec2D offset,
		Vec2D size,
		Vec2D localMouse //
	) {
		if (localMouse.y < 0) {
			return new LayoutEdit(
				moving,
				addAction(0),
				offset.added(size.x / 2.0, 0.0),
				Direction.TOP);
		}

		LayoutEdit preview = visitLayout(size, (i, c, y0, y1) -> {
			// Rows above the cursor are skipped; a cursor below the last row docks at the bottom
			// of that row.
			if (localMouse.y >= y1) {
				if (i == children.size() - 1) {
					return new LayoutEdit(
						moving,
						addAction(children.size() - 1),
						offset.added(size.x / 2.0, y1),
						Direction.BOTTOM);
				} else {
					return null;
				}
			}

			// Nested containers get the first chance to claim the drop.
			if (c instanceof SplitContainer) {
				SplitContainer s = (SplitContainer) c;
				LayoutEdit edit = s.getLayoutEdit(
					moving,
					offset.added(0.0, y0),
					new Vec2D(size.x, y1 - y0),
					localMouse.added(0.0, -y0));
				if (edit != null)
					return edit;
			}

			Direction side;
			// Strips dockingBorderWidth wide at the left and right edges split the row sideways;
			// elsewhere the cursor's half of the row picks TOP or BOTTOM.
			if (localMouse.x >= workspace.skin.dockingBorderWidth()
				|| localMouse.y < 0.0) {
				if (localMouse.x < size.x - workspace.skin.dockingBorderWidth()
					|| localMouse.y < workspace.skin.dockingBorderWidth()) {
					if (localMouse.y <= (y0 + y1) / 2.0) {
						return new LayoutEdit(
							moving,
							addAction(i),
							offset.added(size.x / 2.0, y0),
							Direction.TOP);
					} else {
						return new LayoutEdit(
							moving,
							addAction(i),
							offset.added(size.x / 2.0, y1),
							Direction.BOTTOM);
					}
				} else {
					side = Direction.RIGHT;
				}
			} else {
				side = Direction.LEFT;
			}

			// A dx of -1 puts the marker at x = 0, and a dx of 1 puts it at x = size.x.
			return new LayoutEdit(
				moving,
				addAction(i),
				offset.added(size.x * (side.dx + 1) / 2.0, (y0 + y1) / 2.0),
				side);
		});

		return preview;
	}

	@Override
	public double priorityX() {
		// Never below 0, and 0 when there are no children.
		double priority = 0;
		for (SplitComponent c : children)
			priority = Math.max(priority, c.priorityX());
		return priority;
	}

	@Override
	public double priorityY() {
		double priority = 0;
		for (SplitComponent c : children)
			priority = Math.max(priority, c.priorityY());
		return priority;
	}

	@Override
	public Vec2D getPreferredSize() {
		// Rows stack, so heights add up while the width is the widest child's.
		@SuppressWarnings("null")
		double width = 0, height = 0;

		for (int i = 0; i < children.size(); ++i) {
			SplitComponent e = children.get(i);
			Vec2D size = e.getPreferredSize();
			width = Math.max(width, size.x);
			height += size.y;
		}

		return new Vec2D(width, height);
	}
}
