package owg.y4.canvas;

import java.awt.Rectangle;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/** Creates an empty floating layer covering the selected bounds. */
public class EmptyFloatEdit extends CanvasEditImpl {

	protected final Rectangle selectedBounds;

	/**
	 * This requires a canvas that is not floating and a non-empty selection.
	 */
	public EmptyFloatEdit(final Canvas canvas) {
		super(canvas);
		assert canvas.settings.floatOffset == null;
		selectedBounds = canvas.selection.getSelectedBounds();
		assert selectedBounds != null;
	}

	@Override
	public String getName() {
		return "Empty Float";
	}

	@Override
	public void commit() {
		assert !canvas.hasFloatingLayer();
		final Layer baseLayer = canvas.getActiveLayer();
		// create the floating layer above the active layer
		final Layer floatingLayer = new Layer(canvas, canvas.settings.activeLayer + 1, "FLOATING", selectedBounds.width,
				selectedBounds.height);
		floatingLayer.settings.set(baseLayer.settings, false);
		// crop the selection to the floating layer
		canvas.selection.resize(-selectedBounds.x, -selectedBounds.y, selectedBounds.width, selectedBounds.height);
		canvas.settings.floatOffset = selectedBounds.getLocation();
		canvas.settings.activeLayer++;
		assert canvas.integrity();
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void undo() throws CannotUndoException {
		assert canvas.hasFloatingLayer();
		final Layer floatingLayer = canvas.getActiveLayer();
		// clear the float offset
		canvas.settings.floatOffset = null;
		// destroy the floating layer
		floatingLayer.dispose();
		// The floating layer was directly above the base, so this returns to the base.
		canvas.settings.activeLayer--;
		// restore the selection to the full canvas
		canvas.selection.resize(selectedBounds.x, selectedBounds.y, canvas.getWidth(), canvas.getHeight());
		assert canvas.integrity();
	}

	@Override
	public void flush(UndoDirection cause) {}

}
