/*
 * Flips one layer's visible flag as an undoable edit.
 */
package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**
 * An edit that toggles a layer's visibility.
 *
 */
public class LayerVisibilityEdit extends CanvasEditImpl {

	public final int layerIndex;

	public final boolean initialState;

	public LayerVisibilityEdit(Canvas canvas, int layerIndex) {
		super(canvas);
		this.layerIndex = layerIndex;
		this.initialState = canvas.layers.get(layerIndex).settings.visible;
	}

	@Override
	public void undo() throws CannotUndoException {
		canvas.layers.get(layerIndex).settings.visible = initialState;
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void commit() {
		// Sets the inverse of the state captured at construction instead of toggling the current
		// flag, so repeated redo calls give the same result; a layer that starts visible is turned
		// off, which matches the name Visibility Off.
		canvas.layers.get(layerIndex).settings.visible = !initialState;
	}

	@Override
	public void flush(UndoDirection cause) {

	}

	@Override
	public String getName() {
		return "Visibility " + (initialState ? "Off" : "On");
	}

}
