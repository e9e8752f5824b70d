/*
 * Runs the shared per-frame logic of selection tools. It updates the status bar and cursor, then
 * on a left press either gives the edit to the subclass's doEdit with a blend mode or lifts the
 * selection into a floating layer and moves it. A right press puts down any floating layer and
 * clears the selection. Every edit is committed inside a transaction opened by try-with-resources,
 * so it is closed when the block ends.
 */
package owg.y4.tool.select;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import lombok.SneakyThrows;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.ClearSelectionEdit;
import owg.y4.canvas.DefloatEdit;
import owg.y4.canvas.FloatEdit;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.CanvasUndoManager.CanvasTransaction;

public abstract class SelectionToolImpl extends ToolImpl {

	public final Workspace workspace = require(Workspace.class);

	@Override
	protected boolean hasCtrlDropper() {
		return false;
	}

	@Override
	@SneakyThrows
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		workspace.statusBar.cursor(canvasGUI, localMouse);

		// A null mode means no modifier is held over an existing selection, which shows the move
		// cursor and makes a left drag move the selection.
		SelectionBlendMode mode = computeMode(canvas);
		if (mode == null)
			workspace.cursor = workspace.skin.cursors.move;
		else
			workspace.cursor = getCursor(mode);

		// The actual edit
		if (workspace.mouse.pressing(MouseEvent.BUTTON1))
			try (CanvasTransaction t = canvas.undoMan.openTransaction()) {

				mode = computeMode(canvas);
				if (mode != null) {
					// Make sure that we aren't editing a floating layer
					if (canvas.hasFloatingLayer())
						t.commit(new DefloatEdit(canvas));
					// Any floating layer is put down before this call, so subclasses draw onto the
					// canvas selection and not onto a floating layer.
					doEdit(t, canvas, localMouse, mode);
				} else {
					// Lift the selection into a floating layer and move it
					if (!canvas.hasFloatingLayer())
						t.commit(new FloatEdit(canvas));
					t.commit(new FloatingMoveEdit(canvas, this, localMouse, MouseEvent.BUTTON1));
				}
			}

		// Clearing the selection
		else if (workspace.mouse.pressing(MouseEvent.BUTTON3))
			try (CanvasTransaction t = canvas.undoMan.openTransaction()) {
				if (canvas.hasFloatingLayer())
					t.commit(new DefloatEdit(canvas));
				if (!canvas.selection.isEmpty())
					t.commit(new ClearSelectionEdit(canvas));
			}
	}

	/**
	 * Subclasses must override this method.
	 */
	protected abstract void doEdit(CanvasTransaction t, Canvas canvas, Vec2D localMouse, SelectionBlendMode mode);

	/*
	 * Helper methods
	 */

	protected SelectionBlendMode computeMode(Canvas canvas) {
		// With nothing selected and nothing floating there is nothing to move or combine, so
		// modifiers are ignored and the new shape simply replaces.
		if (canvas.selection.isEmpty() && !canvas.hasFloatingLayer())
			return SelectionBlendMode.REPLACE;

		// Ctrl with Shift gives multiply, Ctrl alone gives subtract, Shift alone gives add, and no
		// modifier returns null.
		if (workspace.keyboard.down(KeyEvent.VK_CONTROL))
			return workspace.keyboard.down(KeyEvent.VK_SHIFT) ? SelectionBlendMode.MULTIPLY : SelectionBlendMode.SUBTRACT;
		if (workspace.keyboard.down(KeyEvent.VK_SHIFT))
			return SelectionBlendMode.ADD;

		return null;
	}

	protected Cursor getCursor(SelectionBlendMode mode) {
		// The cursor key is the constant name in lower case, so SUBTRACT looks up "subtract".
		return workspace.skin.cursors.get(mode.name().toLowerCase());
	}
}
