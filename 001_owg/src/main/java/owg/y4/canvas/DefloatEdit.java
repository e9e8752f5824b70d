/*
 * Merges a floating layer into the layer beneath it as an undoable step. While the layer still
 * floats, the constructor saves what undo needs: the float offset, the selection pixels, the
 * floating layer's pixels and settings, and the base pixels under the floating area. It also swaps
 * out the base layer's texture for commit to composite onto. Commit draws the floating layer over
 * that texture, disposes the floating layer and lowers the active index. Undo rebuilds the
 * floating layer from the saved data, and redo captures a new base texture if flush discarded the
 * old one before committing again.
 */
package owg.y4.canvas;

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
import owg.gl.shader.VertexAttribute;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;
import owg.y4.undo.UndoDirection;

/**
 * Merges the floating layer down into the layer below it and restores the floating state on undo.
 */
public class DefloatEdit extends DataEdit<DefloatEdit.Data> {

	/**
	 * Holds the saved pixel buffers; selection and base stay null when their bounds are null, so
	 * the stream layout depends on which bounds the edit recorded.
	 */
	protected class Data implements DataEdit.Data {
		ByteBuffer floating, selection, base;

		@Override
		public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
			// The order is floating, then selection, then base. Read must consume them in the same
			// order and under matching conditions, or one buffer would receive another's bytes.
			write(out, buf, floating);
			if (selection != null) //
				write(out, buf, selection);
			if (base != null) //
				write(out, buf, base);
		}

		@Override
		public void read(InflaterInputStream in, byte[] buf) throws IOException {
			// Sizes come from the bounds kept on the edit, not from the stream, so they must equal
			// the sizes used when the buffers were captured. The selection buffer uses one byte
			// per pixel, unlike the layer buffers.
			floating = ByteBuffer.allocateDirect(floatingBounds.width * floatingBounds.height * floatingPixelSize);
			read(in, buf, floating);
			if (selectedBounds != null) {
				selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
				read(in, buf, selection);
			}
			if (baseBounds != null) {
				base = ByteBuffer.allocateDirect(baseBounds.width * baseBounds.height * floatingPixelSize);
				read(in, buf, base);
			}
		}

	}

	Rectangle floatingBounds;
	final Rectangle selectedBounds;
	Rectangle baseBounds;
	/**
	 * Origin of the floating layer on the base layer; it locates the base pixels under the float
	 * and restores canvas.settings.floatOffset on undo.
	 */
	Point floatOffset;
	final int floatingPixelSize;
	Layer.Settings floatingSettings;
	/**
	 * Destination texture for the composite in commit, which draws only when this is non-null;
	 * flush disposes it, so redo must capture it again.
	 */
	Tex baseTex;
	/**
	 * Area of the base layer that commit redraws: the whole base layer bounds after construction,
	 * but only baseBounds after redo captures a new texture.
	 */
	Rectangle baseTexBounds;

	public DefloatEdit(final Canvas canvas) {
		super(canvas);
		assert canvas.hasFloatingLayer();
		floatOffset = canvas.getFloatOffset();
		// Captured while the selection is still sized to the floating layer; when null, no
		// selection pixels are saved or restored.
		selectedBounds = canvas.selection.getSelectedBounds();
		if (selectedBounds != null) {
			data.selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
			canvas.selection.getPixels(selectedBounds, data.selection);
			assert data.selection.position() == 0;
		}
		// record the current state of the canvas so we can restore it if necessary
		final Layer floatingLayer = canvas.getActiveLayer();
		floatingPixelSize = floatingLayer.pixelSize;
		floatingSettings = new Layer.Settings(floatingLayer.getName());
		floatingSettings.set(floatingLayer.settings);
		floatingBounds = floatingLayer.getBounds();
		data.floating = ByteBuffer.allocateDirect(floatingBounds.width * floatingBounds.height * floatingLayer.pixelSize);
		floatingLayer.getPixels(floatingBounds, data.floating);
		assert data.floating.position() == 0;
		// The base layer is the entry directly below the active floating layer in canvas.layers.
		final Layer baseLayer = canvas.layers.get(canvas.settings.activeLayer - 1);
		final Rectangle baseLayerBounds = baseLayer.getBounds();
		// The footprint of the floating layer is clipped to the base layer. For example, offset
		// (10,20) with a 30x40 floating layer over base bounds (0,0,100,50) gives (10,20,30,30),
		// so data.base takes 30*30*pixelSize bytes.
		baseBounds = new Rectangle(floatOffset.x, floatOffset.y, floatingLayer.getWidth(), floatingLayer.getHeight());
		Rectangle.intersect(baseLayerBounds, baseBounds, baseBounds);
		if (baseBounds.isEmpty()) {
			baseBounds = null; // no possibility of pixel write
		} else {
			// write operations only care about pixels under the floating layer to be erased
			data.base = ByteBuffer.allocateDirect(baseBounds.width * baseBounds.height * baseLayer.pixelSize);
			baseLayer.getPixels(baseBounds, data.base);
			assert data.base.position() == 0;
			assert data.base.limit() == data.base.capacity();
		}
		baseTex = baseLayer.swapTexture(); // the swapped-out texture is drawn back on commit
		bindDisposal(baseTex);
		baseTexBounds = baseLayerBounds;
	}

	@Override
	public String getName() {
		return "Defloat Selection";
	}

	@Override
	protected Data newData() {
		return new Data();
	}

	@Override
	public void commit() {
		assert canvas.hasFloatingLayer();
		final Layer floatingLayer = canvas.getActiveLayer();
		final Layer baseLayer = canvas.layers.get(canvas.settings.activeLayer - 1);
		// The floating texture is sampled as source and baseTex as destination, blended
		// source-over and scaled by the floating layer's opacity, and written into baseTexBounds
		// of the base layer.
		if (baseTex != null) {
			baseLayer.draw(tx -> {
				final ShaderProgram normal = CoreBlendModes.SRC_OVER.getProgram(workspace.shaders);
				final VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, baseTexBounds, //
						floatingLayer.getLocation(), floatingLayer.getTexture().size, //
						baseTexBounds.getLocation(), baseTex.size);
				vao.render(normal, tx, VertexAttribute.COLOR.float4(1, 1, 1, floatingLayer.settings.opacity),
						ShaderSampler.SRC.binding(floatingLayer.getTexture()), ShaderSampler.DST.binding(baseTex));
				vao.dispose();
			} , baseTexBounds);
		}
		// Disposing the floating layer and then decrementing activeLayer leaves the base layer
		// active.
		floatingLayer.dispose();
		// unfloat the selection for now...
		canvas.selection.unfloat();
		canvas.settings.floatOffset = null;
		canvas.settings.activeLayer--;
		validateWrite();
		// sanity check
		assert canvas.integrity();
	}

	@Override
	public void undo() throws CannotUndoException {
		assert !canvas.hasFloatingLayer() : "Cannot undo defloat when layer is still floating";
		// This is read before activeLayer is incremented below, so it is the base layer whose
		// saved pixels are written back at the end.
		final Layer activeLayer = canvas.getActiveLayer();
		validateData();
		// re-float the selection
		final Layer floatingLayer = new Layer(canvas, canvas.settings.activeLayer + 1, "FLOATING", //
				floatingBounds.width, floatingBounds.height);
		// The offset is copied so the canvas settings and this edit do not share one Point.
		canvas.settings.floatOffset = new Point(floatOffset);
		canvas.settings.activeLayer++;
		assert canvas.getActiveLayer() == floatingLayer : canvas.getActiveLayer() + " != " + floatingLayer;
		// restore the floating layer settings
		floatingLayer.settings.set(floatingSettings);
		// restore the floating pixels
		assert data.floating.position() == 0;
		floatingLayer.setPixels(floatingBounds, data.floating);
		assert data.floating.position() == 0;
		assert canvas.layers.size() > canvas.settings.activeLayer : canvas.layers.size() + "/" + canvas.settings.activeLayer;
		// The selection is resized to the floating layer's size before its saved pixels go back
		// in, matching the shape it had at construction.
		canvas.selection.resize(floatingBounds.width, floatingBounds.height, null);
		// restore the rest of the current selection
		if (selectedBounds != null) canvas.selection.setPixels(selectedBounds, data.selection);
		// restore the base layer pixels underneath the floating layer
		if (baseBounds != null) activeLayer.setPixels(baseBounds, data.base);
		assert canvas.integrity();
	}

	@Override
	public void redo() {
		// capture the base layer area that commit is going to draw over
		if (baseBounds != null && baseTex == null) {
			// This runs only when a base area exists and flush has released the earlier texture.
			// It copies just baseBounds, so commit then redraws only that region rather than the
			// whole base layer.
			final Layer baseLayer = canvas.layers.get(canvas.settings.activeLayer - 1);
			baseTex = baseLayer.copyTexture(baseBounds);
			bindDisposal(baseTex);
			baseTexBounds = baseBounds;
		}
		commit();
	}

	/** Discards the held base texture when this edit is flushed. */
	@Override
	public void flush(final UndoDirection cause) {
		super.flush(cause);
		// Releasing the texture here is why redo has to copy it again.
		if (baseTex != null) {
			baseTex.dispose();
			baseTex = null;
		}
	}

}
