/*
 * Undoable edit that flattens every visible layer of a canvas into one new layer. The constructor
 * snapshots each visible layer's bounds, settings, pixel size and pixels. When a floating
 * selection exists, it also snapshots the selection pixels. commit replaces the visible layers
 * with a single layer drawn from the compositor's image, and undo removes that layer and rebuilds
 * the originals from the snapshot. The inner Data holds the pixel buffers and streams them in an
 * order set by layerBounds and selectedBounds, so those fields must be fixed before any read or
 * write.
 */
package owg.y4.canvas;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;

@SuppressWarnings("unused")
public class MergeLayersEdit extends DataEdit<MergeLayersEdit.Data> {

    /**
     * Pixel snapshot whose layerData entries line up with layerBounds by index; an index whose
     * bounds are null has no buffer and is skipped when writing and reading.
     */
    protected class Data implements DataEdit.Data {

        ByteBuffer[] layerData;
        ByteBuffer selection;

        @Override
        public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
            // Writes visible layers in ascending index order and then the selection; read consumes
            // the same sequence, so the two methods must stay in step.
            for (int i=0; i<layerData.length; ++i)
                if (layerBounds[i] != null)
                    write(out, buf, layerData[i]);
            if (null != selection)
                write(out, buf, selection);
        }

        @Override
        public void read(InflaterInputStream in, byte[] buf) throws IOException {
            layerData = new ByteBuffer[layerBounds.length];
            for (int i=0; i<layerData.length; ++i)
                if (layerBounds[i] != null) {
                    // Buffer size is bounds area times bytes per pixel, e.g. a 100x50 region at 4
                    // bytes per pixel gives 20000 bytes.
                    layerData[i] = ByteBuffer.allocateDirect(layerBounds[i].width * layerBounds[i].height * pixelSizes[i]);
                    read(in, buf, layerData[i]);
                }
            // The selection is read back only when selectedBounds was captured, which happens only
            // for a floating selection; its buffer holds one byte per pixel.
            if (selectedBounds != null) {
                selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
                read(in, buf, selection);
                assert selection.position() == 0;
            }
        }
    }

    /**
     * Active layer index saved by commit so undo can restore it; stays -1 until the first commit.
     */
    int restoreActiveIndex = -1;
    /**
     * Null entries mark hidden layers, which the merge leaves alone; non-null entries mark the
     * layers that are merged and later rebuilt.
     */
    final Rectangle[] layerBounds;
    final Layer.Settings[] layerSettings;
    /**
     * Bytes per pixel of each captured layer, needed to size buffers when the data is read back.
     */
    final int[] pixelSizes;
    final Dimension selectionSize;
    final Rectangle selectedBounds;
    final Point floatOffset;

    public MergeLayersEdit(Canvas canvas) {
        super(canvas);

        // Taken in every case, but undo uses it only when a floating selection existed.
        selectionSize = canvas.selection.getSize();

        floatOffset = canvas.getFloatOffset();
        // Selection pixels are captured only for a floating selection; otherwise selectedBounds
        // stays null and no selection data is stored.
        if (null != floatOffset) {
            selectedBounds = canvas.selection.getSelectedBounds();
            if (selectedBounds != null) {
                data.selection = ByteBuffer.allocate(selectedBounds.width * selectedBounds.height);
                canvas.selection.getPixels(selectedBounds, data.selection);
            }
        } else
            selectedBounds = null;

        int layerCount = canvas.layers.size();
        layerBounds = new Rectangle[layerCount];
        layerSettings = new Layer.Settings[layerCount];
        pixelSizes = new int[layerCount];

        data.layerData = new ByteBuffer[canvas.layers.size()];
        // Only visible layers are snapshotted; hidden ones keep null bounds and settings and a
        // zero pixel size.
        for (int i=0; i<layerCount; ++i) {
            Layer layer = canvas.layers.get(i);
            if (layer.settings.visible) {
                layerBounds[i] = layer.getBounds();
                // A separate Settings object receives the layer's values so undo can apply them to
                // the rebuilt layer.
                layerSettings[i] = new Layer.Settings(layer.getName());
                layerSettings[i].set(layer.settings);
                pixelSizes[i] = layer.pixelSize;
                data.layerData[i] = ByteBuffer.allocate(layer.getWidth() * layer.getHeight() * layer.pixelSize);
                layer.getPixels(layerBounds[i], data.layerData[i]);
            }
        }
    }

    @Override public String getName() { return "Merge Layers"; }

    @Override
    protected Data newData() {
        return new Data();
    }

    @Override
    public void commit() {
        restoreActiveIndex = canvas.settings.activeLayer;
        // Taken before the loop below disposes the visible layers, so it still reflects them.
        Tex composite = canvas.compositor.getComposite(1, false);
        int insertionIndex = -1;
        // Walks downwards so insertionIndex ends at the lowest visible index; e.g. with layers 1
        // and 3 visible, layer 3 is disposed, then layer 1, and the merged layer is created at
        // index 1.
        for (int i=layerBounds.length-1; i>=0; --i)
            if (layerBounds[i] != null) {
                insertionIndex = i;
                canvas.layers.get(i).dispose();
            }
        // At least one layer must be visible for a merge.
        assert insertionIndex != -1;
        // The new layer spans the whole canvas, not just the union of the merged bounds.
        Layer merged = new Layer(canvas, insertionIndex, canvas.getUniqueLayerName(), canvas.getWidth(), canvas.getHeight());
        // Draws the composite texture as one canvas-sized rectangle into the new layer; the vertex
        // array is built for this draw and disposed right after.
        merged.draw((transform) -> {
            ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
            VertexArrayObject vbo = Rectangles.build(gl, BufferUsage.STREAM_DRAW, canvas.getBounds(), new Point(), composite.size);
            vbo.render(shader, transform,
                    ShaderSampler.COLOR.binding(composite)
            );
            vbo.dispose();
        }, null);
        // A floating selection is unfloated and the float offset cleared, so the merged result is
        // not left floating.
        if (null != floatOffset)
            canvas.selection.unfloat();
        canvas.settings.floatOffset = null;
        canvas.setActiveLayerIndex(insertionIndex);
        validateWrite();
        assert canvas.integrity();
    }

    @Override
    public void undo() throws CannotUndoException {
        assert !canvas.hasFloatingLayer();

        validateData();

        // commit made the merged layer active, so the active layer is the one to remove.
        Layer merged = canvas.getActiveLayer();
        merged.dispose();
        if (null != floatOffset)
            canvas.settings.floatOffset = new Point(floatOffset);
        // Unchecked because the saved index may not yet be valid until the original layers below
        // are recreated.
        canvas.setActiveLayerIndexUnchecked(restoreActiveIndex);

        // Layers are recreated in ascending index order so each one, inserted at its old index,
        // lands above the already restored lower layers in its original place.
        for (int i=0; i<layerBounds.length; ++i) {
            if (null != layerBounds[i]) {
                Layer layer = new Layer(canvas, i, layerSettings[i].name, layerBounds[i].width, layerBounds[i].height);
                layer.settings.set(layerSettings[i]);
                layer.setPixels(layerBounds[i], data.layerData[i]);
            }
        }

        // Restores a floating selection to its size at merge time before its pixels are written back.
        if (null != floatOffset) canvas.selection.resize(selectionSize.width, selectionSize.height, null);
        // selectedBounds is non-null only when floatOffset is, so this always follows the resize
        // above.
        if (null != selectedBounds)
            canvas.selection.setPixels(selectedBounds, data.selection);

        assert canvas.integrity();
    }

    @Override
    public void redo() {
        commit();
    }
}
