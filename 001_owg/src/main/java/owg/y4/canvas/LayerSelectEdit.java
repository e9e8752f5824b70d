/*
 * Makes the layer at newIndex active as an undoable edit. The previous active index is captured at
 * construction, so the edit should be built just before commit, with no floating layer present.
 */
package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

public class LayerSelectEdit extends CanvasEditImpl {

	public final int oldIndex;

	public final int newIndex;

	public LayerSelectEdit(Canvas canvas, int newIndex) {
		super(canvas);

		assert !canvas.hasFloatingLayer();

		this.oldIndex = canvas.settings.activeLayer;
		this.newIndex = newIndex;
	}

	@Override
	public String getName() {
		return "Select Layer " + newIndex;
	}

	@Override
	public void commit() {
		canvas.setActiveLayerIndex(newIndex);
	}

	@Override
	public void undo() throws CannotUndoException {
		canvas.setActiveLayerIndex(oldIndex);
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void flush(UndoDirection cause) {

	}

}
