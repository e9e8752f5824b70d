/*
 * Moves the canvas's floating layer as one undoable edit. The floating offset at creation is kept
 * in dragStart, and dragEnd holds the target. Mouse drags, the option editors and the arrow
 * actions all write dragEnd and then call apply, which pushes it to the canvas. Undo puts
 * dragStart back, and redo reapplies dragEnd. While the edit is open, it also handles undo,
 * cancel, confirm and nudge actions.
 */
package owg.y4.tool.select;

import static owg.y4.menu.StandardAction.*;

import java.awt.Point;
import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.Tool;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

public class FloatingMoveEdit extends CanvasEditImpl implements ActiveEdit, ModifiableEdit, StandardActionHandler {

	protected final Tool tool;
	public final Point dragStart;
	public final Point dragEnd;
	public final Vec2D dragMouse;
	public final int dragButton;

	/** Set once the edit is deactivated; edit options are only shown afterwards. */
	protected boolean finished = false;

	public FloatingMoveEdit(Canvas canvas, Tool tool, Vec2D localMouse, int mouseButton) {
		super(canvas);
		// A floating layer is assumed to exist for the whole life of this edit, as the assertions
		// in undo and redo also require.
		assert canvas.hasFloatingLayer();
		this.tool = tool;
		this.dragStart = canvas.getFloatOffset();
		this.dragEnd = new Point(dragStart);
		this.dragMouse = localMouse;
		this.dragButton = mouseButton;
	}

	@Override
	public void commit() {
		// Don't care
	}

	@Override
	public String getName() {
		return "Move Selection";
	}

	@Override
	public void undo() {
		assert canvas.hasFloatingLayer();
		canvas.setFloatOffset(dragStart);
	}

	@Override
	public void redo() {
		assert canvas.hasFloatingLayer();
		apply();
	}

	@Override
	public void flush(UndoDirection cause) {
		// Nothing to do
	}

	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		// The offset is the mouse delta since the press, rounded to whole pixels. For example,
		// dragStart (100,50) and a move of 12.6 right gives dragEnd (113,50).
		int dx = (int)Math.round(localMouse.x - dragMouse.x);
		int dy = (int)Math.round(localMouse.y - dragMouse.y);
		// dragEnd is rebuilt from dragStart on each update, so deltas don't add up across frames.
		dragEnd.setLocation(dragStart);
		dragEnd.translate(dx, dy);
		apply();
		workspace.cursor = workspace.skin.cursors.move;
		workspace.statusBar.dragCursor(gui, dragMouse, localMouse);
		// The status text gets the floating layer's bounds as left, top, right and bottom.
		Rectangle fb = canvas.getActiveLayer().getBounds();
		workspace.statusBar.text += ": [" + fb.x + ", " + fb.y + ", " + (fb.x + fb.width)  + ", " + (fb.y + fb.height) + "]";
		// Returns true once the drag button is released.
		return !workspace.mouse.down(dragButton);
	}

	protected void apply() {
		canvas.setFloatOffset(dragEnd);
	}

	@Override
	public void deactivate() {
		finished = true;
	}

	@Override
	public boolean showEditOptions() {
		return finished;
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 2, 6);
		grid.add(new HText(root, "Offset X"), 0, 0, 1, 1);
		// This editor and the Y offset editor work relative to dragStart. Typing 5 puts the layer
		// 5 pixels from where it started.
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.x = dragStart.x + (int) Math.round(value);
				apply();
			}
			@Override
			public double getValue() {
				return dragEnd.x - dragStart.x;
			}
		}, 1, 0, 1, 1);
		grid.add(new HText(root, "Offset Y"), 0, 1, 1, 1);
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.y = dragStart.y + (int) Math.round(value);
				apply();
			}
			@Override
			public double getValue() {
				return dragEnd.y - dragStart.y;
			}
		}, 1, 1, 1, 1);
		grid.add(new HText(root, "Left edge"), 0, 2, 1, 1);
		// This editor and the Upper edge editor set the absolute position. Their displayed value
		// is the canvas's current float offset.
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.x = (int) Math.round(value);
				apply();
			}
			@Override
			public double getValue() {
				return canvas.settings.floatOffset.x;
			}
		}, 1, 2, 1, 1);
		grid.add(new HText(root, "Upper edge"), 0, 3, 1, 1);
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.y = (int) Math.round(value);
				apply();
			}
			@Override
			public double getValue() {
				return canvas.settings.floatOffset.y;
			}
		}, 1, 3, 1, 1);
		grid.add(new HText(root, "Right edge"), 0, 4, 1, 1);
		// The right edge is the left edge plus the layer width. For a width of 40, typing 200 sets
		// dragEnd.x to 160. The lower edge works the same way with the height.
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.x = (int) Math.round(value) - canvas.getActiveLayer().getWidth();
				apply();
			}
			@Override
			public double getValue() {
				return dragEnd.x + canvas.getActiveLayer().getWidth();
			}
		}, 1, 4, 1, 1);
		grid.add(new HText(root, "Lower edge"), 0, 5, 1, 1);
		grid.add(new HNumberEditor(root, workspace, 1, "####0") {
			@Override
			public void setValue(double value) {
				dragEnd.y = (int) Math.round(value) - canvas.getActiveLayer().getHeight();
				apply();
			}
			@Override
			public double getValue() {
				return dragEnd.y + canvas.getActiveLayer().getHeight();
			}
		}, 1, 5, 1, 1);
		return grid;
	}

	@Override
	public String testEnablement(StandardAction action, String defaultMessage) {
		// Returns null for the actions handled below and the default message for all others.
		return action == UNDO || action == CANCEL || action == CONFIRM
				|| action == NAVIGATE_LEFT || action == NAVIGATE_RIGHT || action == NAVIGATE_UP || action == NAVIGATE_DOWN
				|| action == FORCE_LEFT || action == FORCE_RIGHT || action == FORCE_UP || action == FORCE_DOWN ? null : defaultMessage;
	}

	@Override
	public boolean handle(StandardAction action) {
		// Undo and cancel close this open edit first, so the undo that follows reverts the move
		// itself.
		if (action == UNDO || action == CANCEL) {
			undoMan.closeOpenEdit();
			undoMan.undo();
			return true;
		} else if (action == CONFIRM) {
			undoMan.closeOpenEdit();
			return true;
		} else if (action == NAVIGATE_LEFT) {
			dragEnd.x--;
			apply();
			updateGUI();
			return true;
		} else if (action == NAVIGATE_RIGHT) {
			dragEnd.x++;
			apply();
			updateGUI();
			return true;
		} else if (action == NAVIGATE_UP) {
			dragEnd.y--;
			apply();
			updateGUI();
			return true;
		} else if (action == NAVIGATE_DOWN) {
			dragEnd.y++;
			apply();
			updateGUI();
			return true;
		} else if (action == FORCE_LEFT) {
			dragEnd.x -= 10;
			apply();
			updateGUI();
			return true;
		} else if (action == FORCE_RIGHT) {
			dragEnd.x += 10;
			apply();
			updateGUI();
			return true;
		} else if (action == FORCE_UP) {
			dragEnd.y -= 10;
			apply();
			updateGUI();
			return true;
		} else if (action == FORCE_DOWN) {
			dragEnd.y += 10;
			apply();
			updateGUI();
			return true;
		} else {
			return false;
		}
	}
}
