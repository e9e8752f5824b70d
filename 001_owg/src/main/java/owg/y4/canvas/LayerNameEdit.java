package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**
 * A {@link CanvasEdit} that changes the name of a layer.
 *
 */
public class LayerNameEdit extends CanvasEditImpl {

	/**
	 * The layer that will be affected
	 */
	public final int layerIndex;

	/**
	 * The name that will be restored when {@link #undo()} is called.
	 */
	public final String initialName;

	/**
	 * The name that will be applied if {@link #commit()} or {@link #redo()} is
	 * called.
	 */
	public String newName;

	/**
	 * Create an edit with both the initial and new names.
	 * 
	 * @param canvas
	 *            The canvas
	 * @param layerIndex
	 *            The index of the {@link Layer}
	 * @param newName
	 *            The new name
	 */
	public LayerNameEdit(Canvas canvas, int layerIndex, String newName) {
		// Only the edit is built here. Nothing is applied until commit() or update() is called.
		this(canvas, layerIndex);
		this.newName = newName;
	}

	/**
	 * Create a new edit. The new name can be set to something other than the
	 * initial name by calling {@link #update(String)}
	 * 
	 * @param canvas
	 *            The canvas
	 * @param layerIndex
	 *            The index of the layer on which the edit will occur.
	 */
	public LayerNameEdit(Canvas canvas, int layerIndex) {
		super(canvas);
		this.layerIndex = layerIndex;
		// The layer is addressed by index, so undo and redo assume the layer order matches the
		// order at construction time.
		this.initialName = canvas.layers.get(layerIndex).settings.name;
		this.newName = initialName;
	}

	@Override
	public String getName() {
		return "Rename Layer";
	}

	@Override
	public void undo() throws CannotUndoException {
		canvas.layers.get(layerIndex).settings.name = initialName;
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void commit() {
		canvas.layers.get(layerIndex).settings.name = newName;
	}

	/**
	 * Set a new name and commit the change.
	 * 
	 * @param newName
	 *            The new name
	 */
	public void update(String newName) {
		// Each call applies the name at once. undo() still restores the name captured at
		// construction, not the previous update.
		this.newName = newName;
		commit();
	}

	@Override
	public void flush(UndoDirection cause) {

	}

}
