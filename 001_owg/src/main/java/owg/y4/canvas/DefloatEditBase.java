package owg.y4.canvas;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.y4.undo.DataEdit;

/**
 * Base for edits that change the floating state of the canvas selection.
 */
public abstract class DefloatEditBase<D extends DataEdit.Data> extends DataEdit<D> {

	public DefloatEditBase(final Canvas canvas) {
		super(canvas);
	}

	/**
	 * Resizes the selection back to the full canvas, offset by the given bounds.
	 */
	protected void unfloatSelection(final Rectangle selectionBounds) {
		// The bounds' position shifts the selection back into canvas space while the size returns
		// to the canvas size.
		canvas.selection.resize(selectionBounds.x, selectionBounds.y, canvas.getWidth(), canvas.getHeight());
	}

	/** Resizes the selection to the size of the given bounds, filled from the given data if any. */
	protected void refloatSelection(final Rectangle selectionBounds, final ByteBuffer selectionData) {
		// resize() must leave the buffer position at 0, so it can be used again.
		assert selectionData == null || selectionData.position() == 0;
		canvas.selection.resize(selectionBounds.width, selectionBounds.height, selectionData);
		assert selectionData == null || selectionData.position() == 0;
	}

}
