package owg.y4.undo;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.gl.PrimitiveType;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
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
import owg.util.concurrent.CompletedFuture;
import owg.util.observables.DisposableImpl;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

/**
 * Keeps an un-edited copy of a layer's area, and allows for storing/restoring that data on disk.
 */
public class GPULayerData extends DisposableImpl {
    /** The file where the layer data is stored. */
    public final File sourceFile;
    
    /** The canvas being edited. */
    public final Canvas canvas;
    /** The index of the layer being edited. */
    public final int layerIndex;
    
    /** The texture matching the un-edited layer. */
    public Tex tex;
    /** The location of {@link #tex} in layer space. */
    public Point offset;
    
    /** The download for a quick copy of the layer. */
    protected Download download = null;
    /** The location being written. */
    protected Rectangle writeRect = null;
    /** The future of writing the texture's old data to disk. */
    protected Future<Reference<byte[][]>> write;
    
    /**
     * The layer's PixelSize. See {@link #getLayer()}.pixelSize
     */
    protected int layerPixelSize;
    /**
     * The layer's format value. See {@link #getLayer()}.format.value
     */
    protected int layerFormat;
    /**
     * The layer's type value. See {@link #getLayer()}.type.value
     */
    protected int layerType;
    
    /**
     * Creates data for a layer.
     *
     * @param canvas The canvas to edit.
     * @param layerIndex The layer to edit.
     * @param sourceFile The file to use for writing the original data to, when required.
     */
    public GPULayerData(final Canvas canvas, final int layerIndex, final File sourceFile) {
        // The fields are set before getLayer() runs, because getLayer() reads canvas and
        // layerIndex.
        this.canvas = canvas;
        this.layerIndex = layerIndex;
        this.sourceFile = sourceFile;
        
        final Layer layer = getLayer();
        offset = layer.getLocation();
        // The texture taken from the layer becomes the un-edited copy. Its disposal is tied to
        // this object until flush() hands it off or disposes it.
        tex = layer.swapTexture();
        bindDisposal(tex);
        
        // The pixel size, format and type are captured here, so that the readback and the worker
        // thread in flush() use the values from the start of the edit.
        layerPixelSize = layer.pixelSize;
        layerFormat = layer.format.value;
        layerType = layer.type.value;
    }
    
    
    
    /**
     * Get the layer being edited.
     *
     * @return The layer being edited.
     */
    public Layer getLayer() {
        // The layer is looked up by index on every call, so this returns whatever layer sits at
        // that index now.
        return canvas.layers.get(layerIndex);
    }
    
    
    
    /**
     * Begin asynchronously reading data from the GPU. <p>
     * If some data is already being read, a new download won't be started if the current download covers the requested area.
     *
     * @see #flush(UndoDirection, java.awt.Rectangle)
     *
     * @param transferRect The rectangle to transfer, in layer-space.
     */
    public void download(final Rectangle transferRect) {
        // Only one download exists at a time. A covering download is reused, and any other
        // download is disposed before a new one starts.
        if (download != null)
            if (download.rect.contains(transferRect))
                // Current download covers the area already
                return;
            else {
                new Throwable("Download cancelled!").printStackTrace();
                // Current download didn't cover the area, dispose it to allow a new download
                download.dispose();
            }
        
        download = new Download(canvas.gl, offset, tex, transferRect, canvas.fbo);
        bindDisposal(download);
        // tex is owned here, so the download's texture is disposed only when it is a different
        // texture. Clearing the field lets the next call start a fresh download.
        download.addDisposeTask(() -> {
            if (download.tex != tex)
                download.tex.dispose();
            
            download = null;
        });
    }
    
    
    
    /**
     * Write the layer data to disk, and discard the un-edited copy of the layer. <p>
     * The data is only written when the cause is {@link UndoDirection#FORWARD} and it hasn't been written before.
     *
     * @param cause The action that caused this flush to occur.
     * @param editRect The dirty rectangle covering the area edited.
     */
    public void flush(final UndoDirection cause, final Rectangle editRect) {
        // writeRect is recorded for every cause, because validateRedo(), validateUndo() and
        // readSource() all size their work from it. An empty one (an intersection with no overlap
        // can have a negative size) becomes 0x0, so nothing is sized negative.
        writeRect = editRect.isEmpty() ? new Rectangle(editRect.x, editRect.y, 0, 0) : editRect;
        
        // Only the first FORWARD flush writes anything. Later flushes in either direction reuse
        // the same write future.
        if (cause == UndoDirection.FORWARD)
            if (write == null)
                if (editRect.isEmpty())
                    // Empty edit, store a completedFuture(null)
                    write = new CompletedFuture<>(null);
                else if (download != null && download.rect.contains(editRect)) {
                    // The bounds are copied into a local because the dispose task can set the
                    // download field to null before the worker runs.
                    final Rectangle srcBounds = download.rect;
                    final Download dl = download;
                    
                    // Download available, start copying the source rectangle of it
                    write = canvas.man.workspace.executor.submit(() -> {
                        try {
                            final ByteBuffer data = dl.get(canvas.man.workspace);
                            final Deflater deflater = new Deflater(3);
                            try (final DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)) {
                                byte[][] lines = writeSource(out, editRect, data, srcBounds);
                                // A weak reference lets the rows be reclaimed under memory
                                // pressure. validateUndo() then falls back to reading sourceFile.
                                return new WeakReference<>(lines);
                            } finally {
                                deflater.end();
                            }
                        } catch (InterruptedException err) {
                            // An interrupt from write.cancel(true) ends the task with a null
                            // result.
                            return null;
                        } finally {
                            // The download is disposed through the workspace rather than on this
                            // worker thread, whether the write succeeded or failed. The null check
                            // covers a download that is already disposed.
                            canvas.man.workspace.invoke(false, () -> {
                                if (download == dl)
                                    dl.dispose();
                            });
                        }
                    });
                    
                    addDisposeTask(() -> {
                        write.cancel(true);
                        sourceFile.delete();
                    });
                } else {
                    // No useful download available, start a synchronous download
                    if (download != null)
                        download.dispose();
                    
                    // Allocate a direct byte buffer for glReadPixels
                    final ByteBuffer data = ByteBuffer.allocateDirect(editRect.width * editRect.height * layerPixelSize);
                    canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(tex));
                    canvas.fbo.bind(FramebufferUsage.READ);
                    canvas.gl.glBindTexture(tex.target, tex.texture);
                    // Coordinates are relative to the texture origin. With offset (100,50) and
                    // editRect at (120,60), reading starts at (20,10).
                    canvas.gl.glReadPixels(editRect.x - offset.x, editRect.y - offset.y, editRect.width, editRect.height, layerFormat, layerType, data);
                    canvas.fbo.unbind(FramebufferUsage.READ);
                    
                    // Concurrent task is pretty much just compressing the download
                    write = canvas.man.workspace.executor.submit(() -> {
                        try {
                            final Deflater deflater = new Deflater(3);
                            try (final DeflaterOutputStream out = new DeflaterOutputStream(new FileOutputStream(sourceFile), deflater)) {
                                // The data already covers exactly editRect, so writeSource starts
                                // at row and column 0 of the buffer.
                                byte[][] lines = writeSource(out, editRect, data, editRect);
                                return new WeakReference<>(lines);
                            } finally {
                                deflater.end();
                            }
                        } catch (InterruptedException err) {
                            return null;
                        }
                    });
                    
                    addDisposeTask(() -> {
                        write.cancel(true);
                        sourceFile.delete();
                    });
                }
        
        // If the download still reads from tex, tex is not disposed here. Once tex is null, the
        // download's dispose task sees download.tex != tex and disposes it instead.
        if (tex != null) {
            if (download == null || download.tex != tex)
                tex.dispose();
            
            tex = null;
            offset = null;
        }
    }
    
    /**
     * Utility method for writing the source texture data to an OutputStream. <p>
     * Can be called explicitly when writing an alternative source file.
     *
     * @param out The stream to write to.
     * @param outBounds The rectangle being written, in absolute coordinates.
     * @param data The data stored in the bytebuffer.
     * @param dataBounds The rectangle containing the data, in absolute coordinates.
     *
     * @return The rectangle written, as an array of byte arrays.
     *
     * @throws InterruptedException If the writing is interrupted, to allow for cancellations.
     * @throws IOException If the stream throws.
     */
    protected byte[][] writeSource(final DeflaterOutputStream out, final Rectangle outBounds, final ByteBuffer data, final Rectangle dataBounds) throws InterruptedException, IOException {
        // Rows are both compressed into out and returned, so an immediate undo can skip the disk.
        final byte[][] lines = new byte[outBounds.height][];
        
        // sx and sy give the start of outBounds inside dataBounds. For example, with data at (0,0)
        // that is 100 wide, outBounds at (10,5) and 4 bytes per pixel, the first row starts at
        // byte (5*100+10)*4 = 2040.
        int sx = outBounds.x - dataBounds.x;
        int sy = outBounds.y - dataBounds.y;
        
        for (int dy = 0; dy < outBounds.height; dy++) {
            // The interrupt is checked once per row, so cancel(true) stops the write between rows.
            if (Thread.interrupted())
                throw new InterruptedException();
            
            data.position((sy * dataBounds.width + sx) * layerPixelSize);
            final byte[] line = new byte[outBounds.width * layerPixelSize];
            data.get(line);
            out.write(line);
            lines[dy] = line;
            
            sy++;
        }
        
        return lines;
    }
    
    
    
    /**
     * Un-flush the edit, by re-copying the layer.
     */
    public void validateRedo() {
        // writeRect must already be set by flush(). The copy covers only the recorded edit area,
        // not the whole layer.
        if (tex == null) {
            offset = writeRect.getLocation();
            tex = getLayer().copyTexture(writeRect);
            bindDisposal(tex);
        }
    }
    
    /**
     * Un-clear the edit, by restoring from a previous flush.
     *
     * @throws CannotUndoException If writing the data failed, or the disk couldn't be read.
     */
    public void validateUndo() throws CannotUndoException {
        if (tex == null) {
            assert write != null;
            
            byte[][] cache;
            try {
                // cache is null when the weak reference has been cleared. The data is then re-read
                // from sourceFile.
                final Reference<byte[][]> ref = canvas.man.workspace.waitFor(write);
                // An empty edit stores no reference, so it gets empty rows.
                cache = ref == null ? new byte[writeRect.height][writeRect.width * layerPixelSize] : ref.get();
            } catch (InterruptedException err) {
                throw new RuntimeException(err);
            } catch (ExecutionException err) {
                throw new CannotUndoException(err.getCause());
            }
            
            if (cache == null) {
                try (final InflaterInputStream in = new InflaterInputStream(new FileInputStream(sourceFile))) {
                    cache = readSource(in);
                } catch (IOException err) {
                    throw new CannotUndoException(err);
                }
                // The re-read rows are cached again, so a repeated undo does not wait on the disk.
                write = new CompletedFuture<>(new WeakReference<>(cache));
            }
            
            // Initialise the texture
            final Layer layer = getLayer();
            offset = writeRect.getLocation();
            // Rows are uploaded one at a time at y, matching the row-per-array layout returned by
            // writeSource and readSource.
            tex = layer.createTexture(writeRect.width, writeRect.height);
            bindDisposal(tex);
            
            assert writeRect.height == cache.length;
            
            for (int y = 0; y < cache.length; y++)
                tex.setImage(
                                    0,
                                    new TexOffset(0, y),
                                    new TexSize(writeRect.width),
                                    layer.format, layer.type,
                                    ByteBuffer.wrap(cache[y]),
                                    false
                );
        }
    }
    
    /**
     * Read the data in the flushed file, extracting the written area as a set of byte arrays.
     *
     * @param in The main data stream.
     *
     * @return The data.
     *
     * @throws IOException If the stream throws, or the data file is corrupted.
     */
    protected byte[][] readSource(final InflaterInputStream in) throws IOException {
        byte[][] cache;
        cache = new byte[writeRect.height][];
        
        for (int y = 0; y < writeRect.height; y++) {
            // Create a holding buffer for copying the read into.
            final byte[] line = new byte[writeRect.width * getLayer().pixelSize];
            
            // Read the line into a byte array
            // Make sure the entire array was filled, rather than an arbitrary amount
            for (int r = 0, len; r < line.length; r += len) {
                // read() can return fewer bytes than requested, so the loop repeats until the row
                // is full. A result of -1 means the file is truncated.
                len = in.read(line, r, line.length - r);
                
                if (len == -1)
                    throw new EOFException("Unexpected end of stream at line " + y + "/" + writeRect.height + ", " +
                                                                   " byte " + r + "/" + line.length);
            }
            
            cache[y] = line;
        }
        
        return cache;
    }
    
    
    
    /**
     * Restore the cached data to the layer.
     */
    public void restore() {
        getLayer().draw(this::restoreFunc, null);
    }
    
    /**
     * The drawing routine, for updating the layer.
     *
     * @param transform The transform to draw with.
     */
    public void restoreFunc(final Transform2D transform) {
        // Requires tex and offset, so validateUndo() or validateRedo() must have run after a
        // flush.
        final ShaderProgram tex2D = canvas.man.workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
        
        // Create a rectangle of correct shape, to be used directly.
        final AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
        // The strip order (0,0), (1,0), (0,1), (1,1) forms two triangles covering the texture's
        // area in layer space.
        final ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{texCoord0});
        
        texCoord0.set(0.0, 0.0);
        rectBuilder.vertex(offset.x, offset.y);
        
        texCoord0.set(1.0, 0.0);
        rectBuilder.vertex(offset.x + tex.width, offset.y);
        
        texCoord0.set(0.0, 1.0);
        rectBuilder.vertex(offset.x, offset.y + tex.height);
        
        texCoord0.set(1.0, 1.0);
        rectBuilder.vertex(offset.x + tex.width, offset.y + tex.height);
        
        // Render the rectangle to its layer, on its position.
        rectBuilder.render(tex2D, transform, VertexAttribute.COLOR.float4(1.0F, 1.0F, 1.0F, 1.0F), ShaderSampler.COLOR.binding(tex));
    }
}
