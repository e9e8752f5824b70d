/*
 * Deletes the active layer as an undoable step. It saves the layer's pixels, settings and bounds,
 * and, for a floating layer, the float offset and selection pixels. Commit disposes the layer and
 * keeps the active index valid. Undo recreates a layer at the recorded index and restores the
 * saved state, and redo repeats commit.
 */
package owg.y4.canvas;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;

public class DeleteLayerEdit extends DataEdit<DeleteLayerEdit.Data> {

	protected class Data implements DataEdit.Data {
		ByteBuffer layer, selection;

		@Override
		public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
			// Layer bytes come first, then the selection; read mirrors this order with the same
			// selectedBounds check.
			write(out, buf, layer);
			if (selectedBounds != null) //
				write(out, buf, selection);
		}

		@Override
		public void read(InflaterInputStream in, byte[] buf) throws IOException {
			layer = ByteBuffer.allocateDirect(layerBounds.width * layerBounds.height * floatingPixelSize);
			read(in, buf, layer);
			if (selectedBounds != null) {
				selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
				read(in, buf, selection);
			}
		}
	}

	Rectangle layerBounds;
	final Rectangle selectedBounds;
	/**
	 * Set by commit; undo inserts the recreated layer at this index, so undo relies on a preceding
	 * commit.
	 */
	protected int deletedIndex = -1;
	protected final int floatingPixelSize;
	protected final Point floatOffset;
	protected final Layer.Settings layerSettings;

	public DeleteLayerEdit(final Canvas canvas) {
		super(canvas);
		final Layer layer = canvas.getActiveLayer();
		layerBounds = layer.getBounds();
		floatingPixelSize = layer.pixelSize;
		layerSettings = new Layer.Settings(layer.getName());
		layerSettings.set(layer.settings);
		data.layer = ByteBuffer.allocateDirect(layerBounds.width * layerBounds.height * floatingPixelSize);
		layer.getPixels(layerBounds, data.layer);
		floatOffset = canvas.getFloatOffset();
		// Selection pixels are saved only for a floating layer. For any other layer,
		// selectedBounds is null, so neither write nor read touches the selection.
		if (floatOffset != null) {
			selectedBounds = canvas.selection.getSelectedBounds();
			if (selectedBounds != null) {
				data.selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
				canvas.selection.getPixels(selectedBounds, data.selection);
			}
		} else {
			selectedBounds = null;
			data.selection = null;
		}
	}

	@Override
	public String getName() {
		return "Delete " + layerSettings.name;
	}

	@Override
	protected Data newData() {
		return new Data();
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public void commit() {
		deletedIndex = canvas.settings.activeLayer;
		final Layer layer = canvas.getActiveLayer();
		layer.dispose();
		// clear float offset without restoring
		if (floatOffset != null) //
			canvas.selection.unfloat();
		canvas.settings.floatOffset = null;
		// For example, with three layers and index 2 deleted, index 2 no longer names a layer and
		// is moved to 1.
		if (canvas.settings.activeLayer >= canvas.layers.size()) {
			// we just deleted the top layer...
			canvas.setActiveLayerIndex(canvas.layers.size() - 1); // ...so the new index needs to point to a valid layer
		}
		validateWrite();
	}

	@Override
	public void undo() throws CannotUndoException {
		assert !canvas.hasFloatingLayer();
		validateData();
		// re-create the layer
		final Layer layer = new Layer(canvas, deletedIndex, layerSettings.name, layerBounds.width, layerBounds.height);
		layer.settings.set(layerSettings);
		// re-float the selection if necessary
		canvas.setFloatOffset(floatOffset);
		canvas.setActiveLayerIndex(deletedIndex);
		layer.setPixels(layerBounds, data.layer);
		if (floatOffset != null) {
			// The selection is reshaped to the layer's size before its saved pixels are written
			// back, matching the floating state recorded by the constructor.
			canvas.selection.resize(layerBounds.width, layerBounds.height, null);
			if (selectedBounds != null) //
				canvas.selection.setPixels(selectedBounds, data.selection);
		}
	}
}
