package owg.y4.undo;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSize;
import owg.util.rethrow.Rethrow;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

/**
 * An edit on several layers. Each layer's full bounds is copied to a texture and its download
 * starts at construction. On the first flush, the targeted parts of all layers are written in
 * layer order to one compressed source file.
 */
public abstract class GPUMultiLayerEdit extends MultiLayerEditImpl {
    /** The PixelSize for each Layer in the raw source file. */
    protected int[] layerPixelSizes;
    
    /** The Bounds of each Layer in layer-space. */
    protected Rectangle[] layerBounds;
    
    /** The area of each layer that was copied to {@link #baseTex}. Also acts as the area of data written to {@link #getSourceFile()}. */
    protected Rectangle[] baseTexBounds;
    /** The textures that store copies of the Layers. */
    protected Tex[] baseTex;
    
    /** The downloads of each layer's copy in {@link #baseTex}. */
    protected final Download[] downloads;
    /** Whether each layer was modified and needs restoring. */
    protected final boolean[] modified;
    /** Whether the edit will be applied to the layer. Purely based off of {@link Settings#getTarget() } */
    protected final boolean[] appliedTo;
    
    /** The future of writing the texture's old data to disk. */
    protected Future<Void> write = null;
    
    /**
     * Create an edit that takes place on one or more Layers of a Canvas.
     *
     * @param canvas The canvas being edited.
     */
    public GPUMultiLayerEdit(final Canvas canvas) {
        super(canvas);
        
        this.baseTexBounds = new Rectangle[layerCount];
        this.baseTex = new Tex[layerCount];
        this.downloads = new Download[layerCount];
        this.modified = new boolean[layerCount];
        this.appliedTo = new boolean[layerCount];
        
        this.layerPixelSizes = new int[layerCount];
        this.layerBounds = new Rectangle[layerCount];
        
        for (int i = 0; i < layerCount; i++) {
            final int layerIndex = i;
            final Layer layer = canvas.layers.get(i);
            
            layerBounds[i] = layer.getBounds();
            
            layerPixelSizes[i] = layer.pixelSize;
            
            baseTexBounds[i] = layer.getBounds();
            baseTex[i] = layer.copyTexture(baseTexBounds[i]);
            bindDisposal(baseTex[i]);
            
            // Every layer's download starts immediately, so the data is ready whenever flush()
            // runs.
            downloads[i] = new Download(gl, baseTexBounds[i].getLocation(), baseTex[i], baseTexBounds[i], canvas.fbo);
            bindDisposal(downloads[i]);
            downloads[i].addDisposeTask(() -> {
                // While baseTex still holds the download's texture, that texture belongs to
                // baseTex. Once flush() sets baseTex to null, this task disposes the texture
                // instead.
                if (baseTex == null || downloads[layerIndex].tex != baseTex[layerIndex])
                    downloads[layerIndex].tex.dispose();
                
                downloads[layerIndex] = null;
            });
        }
    }
    
    
    /**
     * Un-clear the edit, by restoring from a previous flush.
     *
     * @throws CannotUndoException If writing the data failed, or the disk couldn't be read.
     */
    @Override
    protected void validateUndo() throws CannotUndoException {
        if (baseTex == null) {
            try {
                // Waits until the source file is fully written before reading it back.
                workspace.waitFor(write);
            } catch (InterruptedException e) {
                Rethrow.rethrow(e);
            } catch (ExecutionException err) {
                throw new CannotUndoException(err.getCause());
            }
            
            final File sourceFile = getSourceFile();
            
            try (final InflaterInputStream in = new InflaterInputStream(new FileInputStream(sourceFile))) {
                baseTex = new Tex[layerCount];
                
                // Layers are read in index order and those with null bounds are skipped. This must
                // match the order and skips used by the writer in flush().
                for (int i = 0; i < layerCount; i++)
                    if (baseTexBounds[i] != null) {
                        final Layer layer = canvas.layers.get(i);
                        
                        // Initialise the texture
                        baseTex[i] = layer.createTexture(baseTexBounds[i].width, baseTexBounds[i].height);
                        bindDisposal(baseTex[i]);
                        
                        final byte[] row = new byte[baseTexBounds[i].width * layer.pixelSize];
                        
                        for (int y = 0; y < baseTexBounds[i].height; y++) {
                            for (int r = 0, n; r < row.length; r += n) {
                                n = in.read(row, r, row.length - r);
                                
                                if (n == -1)
                                    throw new EOFException("Unexpected end of file \"" + sourceFile + "\" at layer " + i + ", " +
                                                                                   "row " + y + "/" + baseTexBounds[i].height + ", " +
                                                                                   "byte " + r + "/" + row.length);
                            }
                            
                            baseTex[i].setImage(
                                                       0,
                                                       new TexOffset(0, y),
                                                       new TexSize(baseTexBounds[i].width),
                                                       layer.format,
                                                       layer.type,
                                                       ByteBuffer.wrap(row),
                                                       false
                            );
                        }
                    }
            } catch (IOException err) {
                throw new CannotUndoException(err);
            }
        }
    }
    
    /**
     * Restore the cached data of every modified layer. <p>
     * Subclasses should always call this (or its individual element equivalent, maybe in a manual loop), then apply the edits (and set the editRect), to build an edit.
     */
    @Override
    protected void restore() {
        // Only layers touched by apply() are restored. The flag is cleared so a layer is not
        // restored twice.
        for (int i = 0; i < layerCount; i++)
            if (modified[i]) {
                restore(i);
                modified[i] = false;
            }
    }
    
    protected void restore(final int layerIndex) {
        canvas.layers.get(layerIndex).draw(transform -> restoreFunc(layerIndex, transform), null);
    }
    
    /**
     * The restore drawing routine, for updating the layer.
     *
     * @param transform The transform to draw with.
     * @param layerIndex The layer to be restored.
     */
    protected void restoreFunc(final int layerIndex, final Transform2D transform) {
        final ShaderProgram tex2D = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
        
        // Create a rectangle of correct shape, to be used directly.
        final AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
        final ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{texCoord0});
        
        // The quad covers the layer-space bounds. For example, bounds (10,20,30,40) give corners
        // (10,20) and (40,60).
        final int x0 = baseTexBounds[layerIndex].x;
        final int y0 = baseTexBounds[layerIndex].y;
        final int x1 = x0 + baseTexBounds[layerIndex].width;
        final int y1 = y0 + baseTexBounds[layerIndex].height;
        
        texCoord0.set(0.0, 0.0);
        rectBuilder.vertex(x0, y0);
        
        texCoord0.set(1.0, 0.0);
        rectBuilder.vertex(x1, y0);
        
        texCoord0.set(0.0, 1.0);
        rectBuilder.vertex(x0, y1);
        
        texCoord0.set(1.0, 1.0);
        rectBuilder.vertex(x1, y1);
        
        // Render the rectangle to its layer, on its position.
        rectBuilder.render(tex2D, transform, VertexAttribute.COLOR.float4(1.0F, 1.0F, 1.0F, 1.0F), ShaderSampler.COLOR.binding(baseTex[layerIndex]));
    }
    
    /**
     * Un-flush the edit, by re-copying the layers.
     */
    @Override
    protected void validateRedo() {
        // After a flush, only layers that were written have bounds, so only those are copied
        // again.
        if (baseTex == null) {
            baseTex = new Tex[layerCount];
            
            for (int i = 0; i < layerCount; i++)
                if (baseTexBounds[i] != null) {
                    final Layer layer = canvas.layers.get(i);
                    baseTex[i] = layer.copyTexture(baseTexBounds[i]);
                    bindDisposal(baseTex[i]);
                }
        }
    }
    
    /**
     * Apply the edit to each layer targeted by the settings, marking those layers as modified.
     */
    @Override
    protected void apply() {
        for (int i = 0; i < layerCount; i++) {
            // Targets are re-evaluated on each apply. flush() uses this array to decide which
            // layers to write.
            appliedTo[i] = getSettings().getTarget().appliesTo(canvas, i);
            
            if (appliedTo[i]) {
                apply(i);
                modified[i] = true;
            }
        }
    }
    
    /**
     * Apply the user's changes to the given layer.
     *
     * @param layerIndex The index of the layer that should be drawn to.
     */
    abstract protected void apply(int layerIndex);
    
    /**
     * Write the layers' data to disk, and discard the un-edited copies of the layers. <p>
     * The data is only written the first time this is called.
     *
     * @param cause The action that caused this flush to occur.
     */
    @Override
    public void flush(final UndoDirection cause) {
        // The data is written only once. Later flushes only release the textures.
        if (write == null) {
            // The old bounds are kept for the worker, because baseTexBounds is replaced below
            // while the worker still indexes into downloads laid out in those bounds.
            final Rectangle[] oldTexBounds = baseTexBounds.clone();
            final Rectangle[] newTexBounds = new Rectangle[layerCount];
            
            // Get the modified layers' maximum extent
            for (int i = 0; i < layerCount; i++)
                if (appliedTo[i]) {
                    newTexBounds[i] = new Rectangle(layerBounds[i]);
                    
                    // With selection masking, only the part of the layer inside the selection is
                    // stored.
                    if (getSettings().getSelectionMasking() && selectedBounds != null)
                        Rectangle.intersect(selectedBounds, newTexBounds[i], newTexBounds[i]);
                    
                    if (newTexBounds[i].isEmpty())
                        newTexBounds[i].setSize(0, 0);
                }
            
            final File sourceFile = getSourceFile();
            
            // Initialise the writing task
            write = workspace.executor.submit(() -> {
                final Deflater deflater = new Deflater(3);
                try {
                    try (final DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)) {
                        for (int i = 0; i < layerCount; i++) {
                            try {
                                // Null entry, no change, move on
                                final Rectangle dstBounds = newTexBounds[i];
                                if (dstBounds == null) continue;
                                
                                final Rectangle srcBounds = oldTexBounds[i];
                                
                                // Create a byte buffer to hold each scanline.
                                final byte[] row = new byte[dstBounds.width * layerPixelSizes[i]];
                                
                                // Write the data, one scanline at a time.
                                ByteBuffer data = downloads[i].get(workspace);
                                
                                // Offset of the stored area inside the downloaded layer copy. For
                                // example, a layer at (0,0) that is 50 wide, a stored area at
                                // (4,2) and 4 bytes per pixel start at byte (2*50+4)*4 = 416.
                                int sx = dstBounds.x - srcBounds.x;
                                int sy = dstBounds.y - srcBounds.y;
                                
                                for (int dy = 0; dy < dstBounds.height; dy++) {
                                    if (Thread.interrupted())
                                        throw new InterruptedException();
                                    
                                    data.position((sy * srcBounds.width + sx) * layerPixelSizes[i]);
                                    data.get(row);
                                    out.write(row);
                                    
                                    sy++;
                                }
                            } finally {
                                // Dispose the finished download
                                int layerIndex = i;
                                // Each layer's download is released as soon as that layer is
                                // written, not only at the end.
                                workspace.invoke(false, () -> {
                                    if (downloads[layerIndex] != null)
                                        downloads[layerIndex].dispose();
                                });
                            }
                        }
                    }
                } catch (InterruptedException err) {
                    // Cancelled, stop writing
                } finally {
                    deflater.end();
                    // Catch-all release for downloads not yet disposed, including after a cancel.
                    // The null check skips slots already cleared by their dispose task.
                    workspace.invoke(false, () -> {
                        for (int i = 0; i < layerCount; i++)
                            if (downloads[i] != null)
                                downloads[i].dispose();
                    });
                }
                
                return null;
            });
            
            addDisposeTask(() -> {
                write.cancel(true);
                sourceFile.delete();
            });
            
            // From now on, undo and redo restore only the layers that were written.
            baseTexBounds = newTexBounds;
        }
        
        // A texture still used by its download is left for that download's dispose task, which
        // disposes it once baseTex is null.
        if (baseTex != null) {
            for (int i = 0; i < downloads.length; i++)
                if (baseTex[i] != null)
                    if (downloads[i] == null || downloads[i].tex != baseTex[i])
                        baseTex[i].dispose();
            
            baseTex = null;
        }
    }
}
