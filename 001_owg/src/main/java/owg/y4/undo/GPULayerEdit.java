package owg.y4.undo;

import java.awt.Rectangle;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

/**
 * An implementation of raster edit that provides default impls for masking by copying the layer.
 */
public abstract class GPULayerEdit extends RasterEdit {
    /** The data being edited. */
    public final GPULayerData data;
    
    /**
     * Start editing the currently active layer of a canvas.
     *
     * Equivalent to creating an edit with {@code new GPULayerEdit(canvas, canvas.getActiveLayerIndex());}
     *
     * @param canvas The canvas.
     */
    public GPULayerEdit(final Canvas canvas) {
        this(canvas, canvas.getActiveLayerIndex());
    }
    
    /**
     * Start editing a layer of a canvas.
     *
     * @param canvas The canvas.
     * @param layerIndex The layer of {@code canvas}.
     */
    public GPULayerEdit(final Canvas canvas, final int layerIndex) {
        super(canvas);
        // The source file is fixed when the edit is created and passed to the data. The data is
        // bound so it is disposed with this edit.
        data = new GPULayerData(canvas, layerIndex, getSourceFile());
        bindDisposal(data);
    }
    
    
    
    /**
     * Get the layer currently being edited, as read from the canvas' Layers.
     *
     * @return The layer being edited.
     */
    public Layer getLayer() {
        return data.getLayer();
    }
    
    
    
    /**
     * Create a rectangle showing the area that should be cached and written.
     *
     * @return The rectangle describing the area to cache, or null to declare that no space will be edited.
     */
    protected abstract Rectangle getTransferRect();
    
    
    
    /**
     * Call {@link GPULayerData#restore()}.
     */
    @Override
    protected void restore() {
        data.restore();
    }
    
    /**
     * Begin downloading the area to be cached, so it is ready when the edit is flushed.
     */
    @Override
    public void deactivate() {
        Rectangle transferRect = getTransferRect();
        
        // A null rectangle means nothing will be edited. It becomes empty so no download is
        // started.
        if (transferRect == null)
            transferRect = new Rectangle();
        else
            clipRect(transferRect);
        
        // Downloading now means the pixels are ready on the GPU side by the time flush() needs
        // them.
        if (!transferRect.isEmpty())
            data.download(transferRect);
        
        super.deactivate();
    }
    
    
    
    /**
     * Un-flush the edit, by re-copying the layer.
     */
    @Override
    protected void validateRedo() {
        data.validateRedo();
    }
    
    /**
     * Un-clear the edit, by restoring from a previous flush.
     *
     * @throws CannotUndoException If writing the data failed, or the disk couldn't be read.
     */
    @Override
    protected void validateUndo() throws CannotUndoException {
        data.validateUndo();
    }
    
    /**
     * Write the layer data to disk, and discard the un-edited copy of the layer. <p>
     * The data is only written when the cause is {@link UndoDirection#FORWARD} and it hasn't been written before.
     *
     * @param cause The action that caused this flush to occur.
     */
    @Override
    public void flush(final UndoDirection cause) {
        // Write the layer, if in forward direction
        super.flush(cause);
        // super.flush runs first, so the data is written using the editRect left by the superclass
        // flush.
        data.flush(cause, editRect);
    }
}
