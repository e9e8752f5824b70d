package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**
 * A {@link CanvasEdit} that changes the opacity of a {@link Layer}.
 *
 */
public class LayerOpacityEdit extends CanvasEditImpl {

	/**
	 * The layer that will be affected
	 */
	public final int layerIndex;

	/**
	 * The opacity that will be restored when {@link #undo()} is called.
	 */
	public final float initialOpacity;

	/**
	 * The opacity that will be applied if {@link #commit()} or {@link #redo()} is
	 * called.
	 */
	public float newOpacity;

	/**
	 * Create a new edit. The new opacity can be set to something other than the
	 * initial opacity by calling {@link #update(float)}
	 * 
	 * @param canvas
	 *            The canvas
	 * @param layerIndex
	 *            The index of the layer on which the edit will occur.
	 */
	public LayerOpacityEdit(Canvas canvas, int layerIndex) {
		super(canvas);
		this.layerIndex = layerIndex;
		// Captured once at construction. Repeated update() calls while adjusting keep this value
		// as the undo target.
		this.initialOpacity = canvas.layers.get(layerIndex).settings.opacity;
		this.newOpacity = initialOpacity;
	}

	@Override
	public String getName() {
		return "Change Layer Opacity";
	}

	@Override
	public void undo() throws CannotUndoException {
		// Addresses the layer by index, so the layer order must match the order at construction
		// time.
		canvas.layers.get(layerIndex).settings.opacity = initialOpacity;
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void commit() {
		canvas.layers.get(layerIndex).settings.opacity = newOpacity;
	}

	/**
	 * Set a new opacity and commit the change.
	 * 
	 * @param newOpacity
	 *            The new opacity
	 */
	public void update(float newOpacity) {
		// Applies immediately. Any number of calls still form one undo step back to
		// initialOpacity.
		this.newOpacity = newOpacity;
		commit();
	}

	@Override
	public void flush(UndoDirection cause) {

	}

}
