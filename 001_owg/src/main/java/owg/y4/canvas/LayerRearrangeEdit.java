/*
 * Moves one layer from index from to index to as an undoable edit and makes the moved layer
 * active; undo reverses the move and restores the previous active index. For example, [A,B,C]
 * moved from 0 to 2 gives [B,C,A].
 */
package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

public class LayerRearrangeEdit extends CanvasEditImpl {

	public final int from;

	public final int to;

	protected int restoreActiveIndex = -1;

	protected boolean alreadyMoved = false;

	public LayerRearrangeEdit(Canvas canvas, int from, int to, boolean alreadyMoved) {
		super(canvas);

		assert !canvas.hasFloatingLayer();

		this.from = from;
		this.to = to;
		this.alreadyMoved = alreadyMoved;
	}

	@Override
	public String getName() {
		return "Reorder Layers " + from + "->" + to;
	}

	@Override
	public void commit() {
		restoreActiveIndex = canvas.settings.activeLayer;

		// When alreadyMoved is set, the caller has reordered the list, so commit only updates the
		// active index; redo always performs the move.
		if (!alreadyMoved) {
			Layer move = canvas.layersMutable.remove(from);
			canvas.layersMutable.add(to, move);
		}
		canvas.setActiveLayerIndex(to);
	}

	@Override
	public void undo() throws CannotUndoException {
		Layer move = canvas.layersMutable.remove(to);
		canvas.layersMutable.add(from, move);
		canvas.setActiveLayerIndex(restoreActiveIndex);
	}

	@Override
	public void redo() {
		Layer move = canvas.layersMutable.remove(from);
		canvas.layersMutable.add(to, move);
		canvas.setActiveLayerIndex(to);
	}

	@Override
	public void flush(UndoDirection cause) {

	}

}
