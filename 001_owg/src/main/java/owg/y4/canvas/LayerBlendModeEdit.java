/*
 * Undoable change of one layer's blend mode that stores only the old and new modes. The layer is
 * looked up by index on every undo, redo and commit, so the index must still name the same layer.
 * update applies a new mode immediately.
 */
package owg.y4.canvas;

import owg.y4.blendmodes.BlendModeID;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

//this really doesn't require a texture buffer - easier and faster

public class LayerBlendModeEdit extends CanvasEditImpl {
	
	public final int layerIndex;
	public final BlendModeID initialBlendMode;
	public BlendModeID newBlendMode;
	
	public LayerBlendModeEdit(Canvas canvas, int layerIndex) {
		this(canvas, layerIndex, null);
	}
	
	public LayerBlendModeEdit(Canvas canvas, int layerIndex, BlendModeID newBlendMode) {
		super(canvas);
		
		this.layerIndex = layerIndex;
		initialBlendMode = canvas.layers.get(layerIndex).settings.blendMode;
		// Without a new mode the edit starts out reapplying the initial mode, so committing it
		// changes nothing.
		this.newBlendMode = (newBlendMode == null) ? initialBlendMode : newBlendMode;
	}
	
	@Override public void undo() {
		canvas.layers.get(layerIndex).settings.blendMode = initialBlendMode;
	}
	
	@Override public void redo() {
		commit();
	}
	
	@Override public void commit() {
		canvas.layers.get(layerIndex).settings.blendMode = newBlendMode;
	}
	
	public void update(BlendModeID newBlendMode) {
		this.newBlendMode = newBlendMode;
		commit();
	}
	
	@Override public void flush(UndoDirection cause) {
		
	}
	
	@Override public String getName() {
		return "Change Blend Mode";
	}
	
}
