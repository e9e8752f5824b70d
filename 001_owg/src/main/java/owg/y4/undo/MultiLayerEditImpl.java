/*
 * Base for multi-layer edits that captures the layer count and the selected bounds when it is
 * constructed. commit applies the edit and marks it finished, redo runs validateRedo and then
 * apply, and undo runs validateUndo and then restore. Subclasses supply those four steps.
 */
package owg.y4.undo;

import java.awt.Rectangle;

import owg.gl.texture.Tex;
import owg.y4.canvas.Canvas;

public abstract class MultiLayerEditImpl extends CanvasEditImpl implements MultiLayerEdit
{
	protected final int layerCount;
	protected final Rectangle selectedBounds;
	protected boolean finished = false;
	
	public MultiLayerEditImpl(Canvas canvas)
	{
		super(canvas);
		this.layerCount = canvas.layers.size();
		this.selectedBounds = canvas.selection.getSelectedBounds();
	}

	protected abstract void restore();

	protected abstract void apply();
	
	protected boolean getSelectionMasking(int layerIndex)
	{
		// Masking is off when no selection bounds were captured at construction, and for the
		// active layer while a floating layer exists.
		return getSettings().getSelectionMasking() && selectedBounds != null && !(canvas.hasFloatingLayer() && layerIndex == canvas.settings.activeLayer);
	}
	
	protected Tex getSelectionMaskTexture(int layerIndex)
	{
		// Masked layers sample the selection texture and all others sample the manager's empty
		// mask texture, so a shader can always bind a mask.
		return getSelectionMasking(layerIndex) ? canvas.selection.getTexture() : canvas.man.emptySelectionMaskTex;
	}
	
	@Override
	public void commit()
	{
		apply();
		end();
	}
	
	@Override
	public void redo()
	{
		validateRedo();
		apply();
	}
	
	protected abstract void validateRedo();
	
	public void end()
	{
		finished = true;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public boolean showEditOptions()
	{
		return isFinished();
	}
	
	@Override
	public void undo() throws CannotUndoException
	{
		validateUndo();
		restore();
	}

	protected abstract void validateUndo()
			throws CannotUndoException;
}
