package owg.y4.canvas;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**An edit that creates a new layer in a given {@link Canvas}.
 * 
 * @see CopyLayerEdit */
public class CreateLayerEdit extends CanvasEditImpl {
	/**
	 * creationIndex is fixed at commit, so redo recreates the layer at the same position even if
	 * the active layer has changed.
	 */
	protected int
		restoreActiveIndex = -1,
		// Set when the edit is committed
		creationIndex = -1;
	
	/**Creates a Create Layer edit with a default index unless overriden by
	 * {@link #getCreationIndex()}.
	 * 
	 * @see CopyLayerEdit */
	public CreateLayerEdit(Canvas canvas) {
		super(canvas);
	}
	
	@Override
	public void undo() throws CannotUndoException {
		// Assumes the created layer is still at creationIndex when undone.
		this.canvas.layers.get(this.creationIndex).dispose();
		this.canvas.setActiveLayerIndex(this.restoreActiveIndex);
	}
	
	@Override
	public void redo() {
		this.apply();
	}
	
	@Override
	public void flush(UndoDirection cause) {}
	
	@Override
	public void commit() {
		// Both values must be read before apply(), which changes the active layer.
		this.creationIndex = this.getCreationIndex();
		this.restoreActiveIndex = this.canvas.settings.activeLayer;
		this.apply();
	}
	
	/**Applies the changes made in this edit to the canvas. */
	protected void apply() {
		// The layer is created at creationIndex, where undo looks it up. Each redo requests a new
		// unique name.
		new Layer(this.canvas, this.creationIndex,
			this.canvas.getUniqueLayerName(),
			this.canvas.getWidth(), this.canvas.getHeight()
		);
		this.canvas.setActiveLayerIndex(this.creationIndex);
	}
	
	/**Returns the index where the new layer will be created. This method may
	 * be overriden to change this default behavior and therefore make a
	 * customized edit class. (The normal behavior is defined in the
	 * {@link CreateLayerEdit} class as an edit that adds a new layer one
	 * position above the currently active layer.)
	 * 
	 * @return Index where the new layer will be created. */
	protected int getCreationIndex() {
		return this.canvas.settings.activeLayer + 1;
	}
	
	@Override public String getName() {return "Create layer";}
}
