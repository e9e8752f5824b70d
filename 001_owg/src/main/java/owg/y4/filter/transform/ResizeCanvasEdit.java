/*
 * Records a canvas resize as an undoable edit. The constructor copies the pixels of every
 * non-floating layer into Data, and also the selection mask when there is no floating layer and
 * the selection is non-empty. While the edit is open, the option panel rewrites currentSettings
 * and copies them into the originating filter through settingsChanged, and previewSelection
 * outlines the resulting canvas. close and redo call apply, which uses getSize and getShift to
 * resize the selection (or move the float offset), each non-floating layer and the canvas. undo
 * rebuilds the old state from the stored pixels.
 */
package owg.y4.filter.transform;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberField;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;

public class ResizeCanvasEdit extends DataEdit<ResizeCanvasEdit.Data> implements ModifiableEdit, FilterEdit, PreviewEdit, StandardActionHandler {

	/**
	 * Stored pre-resize pixels. write and read walk the layers in the same order, skip the
	 * floating layer index and handle the selection last, so a stream written by one is consumed
	 * in step by the other.
	 */
	public class Data implements DataEdit.Data {
		ByteBuffer[] layerData;
		ByteBuffer selection;

		@Override
		public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
			for(int i = 0; i < layerData.length; ++i) {
				if(i != ResizeCanvasEdit.this.floatingLayerIndex)
					write(out, buf, layerData[i]);
			}
			if(selection != null)
				write(out, buf, selection);
		}

		@Override
		public void read(InflaterInputStream in, byte[] buf) throws IOException {
			// The slot for the floating layer stays null.
			layerData = new ByteBuffer[ResizeCanvasEdit.this.layerPixelSizes.length];
			for (int i = 0; i < layerData.length; i++) {
				if(i != ResizeCanvasEdit.this.floatingLayerIndex) {
					// Each buffer is sized from the old canvas dimensions and the layer's recorded
					// pixel size, so read depends on those outer fields already being set.
					layerData[i] = ByteBuffer.allocateDirect(ResizeCanvasEdit.this.oldW*ResizeCanvasEdit.this.oldH*ResizeCanvasEdit.this.layerPixelSizes[i]);
					read(in, buf, layerData[i]);
				}
			}
			if(ResizeCanvasEdit.this.hasSelectionData) {
				// Sized from the recorded selection bounds, at one byte per pixel.
				selection = ByteBuffer.allocateDirect(ResizeCanvasEdit.this.oldSelectionBounds.width * ResizeCanvasEdit.this.oldSelectionBounds.height);
				read(in, buf, selection);
				assert selection.position() == 0;
			} else {
				selection = null;
			}
		}
	}

	/**
	 * originalSettings is the filter that created the edit, and currentSettings is its working
	 * copy, copied back into the filter on every change.
	 */
	protected ResizeCanvas originalSettings, currentSettings;
	public final int oldW, oldH;
	public final Point floatOffset;
	public final boolean hasSelectionData;
	public final Rectangle oldSelectionBounds;
	public final int[] layerPixelSizes;
	/**
	 * Index of the floating layer, or -1 when there is none; that layer is neither stored nor
	 * resized by this edit.
	 */
	public final int floatingLayerIndex;
	public final int maxSize;

	public ResizeCanvasEdit(Canvas canvas, ResizeCanvas filter) {
		super(canvas);
		originalSettings = filter;
		currentSettings = filter.clone(ResizeCanvas.class);
		this.oldW = canvas.getWidth();
		this.oldH = canvas.getHeight();
		floatOffset = canvas.getFloatOffset();
		oldSelectionBounds = canvas.selection.getBounds();

		// maxSize must be set before applyAspectRatio runs, because that method clamps derived
		// sizes against it.
		maxSize = canvas.man.maxTextureSize;
		if(filter.keepAspectRatio)
			applyAspectRatio();

		// With a floating layer present, no selection data is captured.
		if(canvas.hasFloatingLayer()) {
			floatingLayerIndex = canvas.getActiveLayerIndex();
			hasSelectionData = false;
		} else {
			floatingLayerIndex = -1;
			hasSelectionData = !canvas.selection.isEmpty();
		}
		if(hasSelectionData) {
			data.selection = ByteBuffer.allocateDirect(canvas.selection.getWidth() * canvas.selection.getHeight());
			canvas.selection.getPixels(null, data.selection);
		}

		layerPixelSizes = new int[canvas.layers.size()];
		data.layerData = new ByteBuffer[canvas.layers.size()];
		for(int i = 0; i < canvas.layers.size(); ++i) {
			final Layer layer = canvas.layers.get(i);
			layerPixelSizes[i] = layer.pixelSize;
			if(i != floatingLayerIndex) {
				data.layerData[i] = ByteBuffer.allocateDirect(layer.getWidth() * layer.getHeight() * layer.pixelSize);
				layer.getPixels(null, data.layerData[i]);
			}
		}
	}

	@Override
	public void commit() { }

	@Override
	protected Data newData() {
		return new Data();
	}

	@Override
	public void close() {
		// The resize reaches the canvas only here and in redo; while the edit is open,
		// previewSelection is what shows it.
		apply();
	}

	@Override
	public void settingsChanged() {
		originalSettings.copyFrom(currentSettings);
	}

	protected void apply() {
		// With a floating layer the float offset moves by the shift; otherwise the selection is
		// resized with the same shift and size as the layers.
		Dimension size = getSize();
		Point shift = getShift(size.width, size.height);

		if(canvas.hasFloatingLayer()) {
			Point floatOffset = new Point(this.floatOffset);
			floatOffset.translate(shift.x, shift.y);
			canvas.setFloatOffset(floatOffset);
		} else {
			canvas.selection.resize(shift.x, shift.y, size.width, size.height);
		}
		for(int i = 0; i < canvas.layers.size(); ++i) {
			final Layer layer = canvas.layers.get(i);
			if(floatingLayerIndex != i)
				layer.resize(shift.x, shift.y, size.width, size.height);
		}
		canvas.setSize(size.width, size.height);
		validateWrite();
		assert canvas.integrity();
	}

	/**
	 * Offset applied to layer content: the size change times the alignment fraction, rounded, plus
	 * the fixed shift. With oldW 100, newWidth 200, fracX 0.5 and shiftX 0, x is 50, which centres
	 * the old image; a fraction of 0 keeps it at the left edge and 1 puts it at the right edge.
	 */
	public Point getShift(int newWidth, int newHeight) {
		return new Point((int) Math.round((newWidth - oldW) * currentSettings.fracX) + currentSettings.shiftX,
				(int) Math.round((newHeight - oldH) * currentSettings.fracY) + currentSettings.shiftY);
	}

	/**
	 * In scale mode sizeOrScale holds factors, otherwise pixel sizes. Factors are rounded and
	 * pixel sizes truncated, and both are clamped to 1..maxSize, so scale 1.5 on a 100-pixel width
	 * gives 150.
	 */
	public Dimension getSize() {
		if(currentSettings.scale)
			return new Dimension(Clamp.clampC((int) Math.round(oldW * currentSettings.sizeOrScale.x), 1, maxSize),
					Clamp.clampC((int) Math.round(oldH * currentSettings.sizeOrScale.y), 1, maxSize));
		else
			return new Dimension(Clamp.clampC((int) currentSettings.sizeOrScale.x, 1, maxSize),
					Clamp.clampC((int) currentSettings.sizeOrScale.y, 1, maxSize));
	}

	/**
	 * Converts to factors for the scale fields. In size mode it divides by the old size, so width
	 * 50 on an old width of 200 yields 0.25; in scale mode the settings vector itself is returned.
	 */
	public Vec2D getScale() {
		if(currentSettings.scale)
			return currentSettings.sizeOrScale;
		else
			return new Vec2D(currentSettings.sizeOrScale.x / oldW, currentSettings.sizeOrScale.y / oldH);
	}

	@Override
	public String getName() {
		return "Canvas Resize";
	}

	@Override
	public String testEnablement(StandardAction action, String defaultMessage) {
		if(action != StandardAction.UNDO && action != StandardAction.CANCEL && action != StandardAction.CONFIRM)
			return defaultMessage;
		return null;
	}

	@Override
	public boolean handle(StandardAction action) {
		// Undo and cancel both abandon this open edit, while confirm closes it through the undo
		// manager.
		if(action == StandardAction.UNDO || action == StandardAction.CANCEL) {
			undoMan.cancel(this);
			return true;
		}
		if(action == StandardAction.CONFIRM) {
			undoMan.closeOpenEdit();
			return true;
		}
		return false;
	}
	
	@Override
	public boolean showEditOptions() {
		return true;
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		// Every field reads from and writes to currentSettings, and each setter ends with
		// settingsChanged so the filter keeps the latest values.
		final HRoot gr = gui.root;
		HSizedGrid grid = new HSizedGrid(gr, 3, 9);

		int y = 0;
		grid.add(new HText(gr, "X") {
			@Override public int getPresentation() {
				// Presentation 2 marks the axis that drives aspect-ratio updates, and 0 the other.
				return currentSettings.dominantX ? 2 : 0;
			}
		}, 1, y);
		grid.add(new HText(gr, "Y") {
			@Override public int getPresentation() {
				return currentSettings.dominantX ? 0 : 2;
			}
		}, 2, y);
		y++;
		grid.add(new HText(gr, "Size") {
			@Override public int getPresentation() {
				return currentSettings.scale ? 0 : 2;
			}
		}, 0, y);
		grid.add(new HNumberField(gui, "####0") {
			@Override protected Double getDefaultValue() {
				return (double) oldW;
			}
			@Override
			public void setValue(double value) {
				// Entering a width switches to size mode with X dominant. With the aspect ratio
				// kept, height follows in proportion: on an old 200x100 canvas, width 300 gives
				// height 150. Otherwise the current height from getSize is kept.
				int clampedValue = Clamp.clampC((int) value, 1, maxSize);
				if(currentSettings.keepAspectRatio)
					currentSettings.sizeOrScale = new Vec2D(clampedValue, Clamp.clampC((int) (value * oldH / oldW), 1, maxSize));
				else
					currentSettings.sizeOrScale = new Vec2D(clampedValue, getSize().height);

				currentSettings.dominantX = true;
				currentSettings.scale = false;
				settingsChanged();
			}
			@Override
			public double getValue() {
				return getSize().width;
			}
		}, 1, y);
		grid.add(new HNumberField(gui, "####0") {
			@Override protected Double getDefaultValue() {
				return (double) oldH;
			}
			@Override
			public void setValue(double value) {
				int clampedValue = Clamp.clampC((int) value, 1, maxSize);
				if(currentSettings.keepAspectRatio)
					currentSettings.sizeOrScale = new Vec2D(Clamp.clampC((int) (value * oldW / oldH), 1, maxSize), clampedValue);
				else
					currentSettings.sizeOrScale = new Vec2D(getSize().width, clampedValue);

				currentSettings.dominantX = false;
				currentSettings.scale = false;
				settingsChanged();
			}
			@Override
			public double getValue() {
				return getSize().height;
			}
		}, 2, y);
		y++;
		grid.add(new HText(gr, "Scale") {
			@Override public int getPresentation() {
				return currentSettings.scale ? 2 : 0;
			}
		}, 0, y);
		grid.add(new HNumberField(gui, "#0.0###") {
			@Override protected Double getDefaultValue() {
				return 1.;
			}
			@Override
			public void setValue(double value) {
				// With the aspect ratio kept, both factors take the value. Otherwise the Y factor
				// comes from getScale, which turns a pixel height into a factor if the settings
				// were in size mode.
				if(currentSettings.keepAspectRatio)
					currentSettings.sizeOrScale = new Vec2D(value, value);
				else
					currentSettings.sizeOrScale = new Vec2D(value, getScale().y);

				currentSettings.dominantX = true;
				currentSettings.scale = true;
				settingsChanged();
			}
			@Override
			public double getValue() {
				return getScale().x;
			}
		}, 1, y);
		grid.add(new HNumberField(gui, "#0.0###") {
			@Override protected Double getDefaultValue() {
				return 1.;
			}
			@Override
			public void setValue(double value) {
				if(currentSettings.keepAspectRatio)
					currentSettings.sizeOrScale = new Vec2D(value, value);
				else
					currentSettings.sizeOrScale = new Vec2D(getScale().x, value);

				currentSettings.dominantX = false;
				currentSettings.scale = true;
				settingsChanged();
			}
			@Override
			public double getValue() {
				return getScale().y;
			}
		}, 2, y);
		y++;
		// Turning the toggle on immediately recomputes the non-dominant axis.
		grid.add(new HToggleButton(gr, "Keep Aspect Ratio") {
			@Override
			public boolean setChecked(boolean checked) {
				currentSettings.keepAspectRatio = checked;
				if(checked)
					applyAspectRatio();
				settingsChanged();
				return true;
			}
			@Override
			public boolean isChecked() {
				return currentSettings.keepAspectRatio;
			}
		}, 0, y, 3, 1);
		y++;
		grid.add(new HText(gr, "Alignment"), 0, y);
		grid.add(new HNumberField(gui, "0.00") {
			@Override protected Double getDefaultValue() {
				return 0.5;
			}
			@Override
			public void setValue(double value) {
				// Alignment fractions are clamped to -1..2, where 0 aligns the old image to the
				// left or top and 1 to the right or bottom.
				currentSettings.fracX = Clamp.clamp(value, -1.0, 2.0);
				settingsChanged();
			}
			@Override
			public double getValue() {
				return currentSettings.fracX;
			}
		}, 1, y);
		grid.add(new HNumberField(gui, "0.00") {
			@Override protected Double getDefaultValue() {
				return 0.5;
			}
			@Override
			public void setValue(double value) {
				currentSettings.fracY = Clamp.clamp(value, -1.0, 2.0);
				settingsChanged();
			}
			@Override
			public double getValue() {
				return currentSettings.fracY;
			}
		}, 2, y);
		y++;
		grid.add(new HText(gr, "Shift"), 0, y);
		grid.add(new HNumberField(gui, "####0") {
			@Override
			public void setValue(double value) {
				// Fixed shifts are clamped to -maxSize..2*maxSize.
				currentSettings.shiftX = Clamp.clampC((int) value, -maxSize, 2*maxSize);
				settingsChanged();
			}
			@Override
			public double getValue() {
				return currentSettings.shiftX;
			}
		}, 1, y);
		grid.add(new HNumberField(gui, "####0") {
			@Override
			public void setValue(double value) {
				currentSettings.shiftY = Clamp.clampC((int) value, -maxSize, 2*maxSize);
				settingsChanged();
			}
			@Override
			public double getValue() {
				return currentSettings.shiftY;
			}
		}, 2, y);
		y++;

		HSizedGrid table = new HSizedGrid(gr, 3, 3);
		String[] dNames = {"NW", "N", "NE", "W", "C", "E", "SW", "S", "SE"};
		// k walks dNames row by row. Each anchor clears the fixed shift and sets the fractions to
		// 0.5 per step, so NW gives 0,0, C gives 0.5,0.5 and SE gives 1,1.
		for(int k = 0, dy=0; dy < 3; dy++) {
			final int dyy = dy;
			for(int dx=0; dx < 3; dx++, k++) {
				final int dxx = dx;
				table.add(new HButton(gr, dNames[k]) {
					@Override
					protected boolean fire() {
						currentSettings.shiftX = 0;
						currentSettings.shiftY = 0;
						currentSettings.fracX = 0.5 * dxx;
						currentSettings.fracY = 0.5 * dyy;
						settingsChanged();
						return true;
					}
				}, dx, dy);
			}
		}
		grid.add(table, 0, y, 3, 1);
		y++;
		grid.add(new HButton(gr, "Crop to Selection") {
			@Override
			public boolean isEnabled() {
				return !canvas.selection.isEmpty();
			}

			@Override
			protected boolean fire() {
				// The size becomes the selected bounds, and with fractions of 0 getShift returns
				// minus the bounds' corner, moving that corner to the origin. Bounds at 10,20
				// sized 30x40 give a 30x40 canvas with shift -10,-20.
				Rectangle sBounds = canvas.selection.getSelectedBounds();
				currentSettings.keepAspectRatio = false;
				currentSettings.scale = false;
				currentSettings.sizeOrScale = new Vec2D(sBounds.width, sBounds.height);
				currentSettings.shiftX = -sBounds.x;
				currentSettings.shiftY = -sBounds.y;
				currentSettings.fracX = 0;
				currentSettings.fracY = 0;
				settingsChanged();
				return true;
			}
		}, 0, y, 3, 1);
		y++;
		grid.add(new HButton(gr, "Reset") {
			@Override
			protected boolean fire() {
				// Back to identity: scale 1 on both axes, centred, with no shift.
				currentSettings.keepAspectRatio = false;
				currentSettings.scale = true;
				currentSettings.sizeOrScale = new Vec2D(1, 1);
				currentSettings.shiftX = 0;
				currentSettings.shiftY = 0;
				currentSettings.fracX = 0.5;
				currentSettings.fracY = 0.5;
				settingsChanged();
				return true;
			}
		}, 0, y, 3, 1);
		y++;
		return grid;
	}

	/**
	 * Recomputes the non-dominant axis from the dominant one. In scale mode it copies the factor;
	 * in size mode it applies the old aspect ratio, rounded and clamped, so width 200 on an old
	 * 400x300 canvas gives height 150.
	 */
	protected void applyAspectRatio() {
		if(currentSettings.dominantX) { // X
			if(currentSettings.scale)
				currentSettings.sizeOrScale = new Vec2D(currentSettings.sizeOrScale.x, currentSettings.sizeOrScale.x);
			else
				currentSettings.sizeOrScale = new Vec2D(currentSettings.sizeOrScale.x,
						Clamp.clampC((int) Math.round(currentSettings.sizeOrScale.x * oldH / oldW), 1, maxSize));
		} else { // Y
			if(currentSettings.scale)
				currentSettings.sizeOrScale = new Vec2D(currentSettings.sizeOrScale.y, currentSettings.sizeOrScale.y);
			else
				currentSettings.sizeOrScale = new Vec2D(Clamp.clampC((int) Math.round(currentSettings.sizeOrScale.y * oldW / oldH), 1, maxSize),
						currentSettings.sizeOrScale.y);
		}
	}

	/**
	 * No per-layer preview: appliesTo is false for every index, and preview draws nothing.
	 */
	@Override public boolean appliesTo(int layerIndex) { return false; }

	@Override
	public void preview(CanvasCompositor compositor, Transform2D transform, Tex dst, float dtx1, float dty1, int layerIndex) { }

	@Override public boolean appliesToSelection() { return true; }

	@Override
	public void previewSelection(Transform2D transform, double angle, int zoom) {
		// Draws in old-canvas coordinates. The new canvas origin sits at minus the shift, because
		// apply moves the content by the shift.
		transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
		ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:white.frag");
		ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.LINE_LOOP);
		Dimension size = getSize();
		Point shift = getShift(size.width, size.height);
		lineBuilder.vertex(-shift.x + size.width, -shift.y);
		lineBuilder.vertex(-shift.x, -shift.y);
		lineBuilder.vertex(-shift.x, -shift.y + size.height);
		lineBuilder.vertex(-shift.x + size.width, -shift.y + size.height);
		lineBuilder.slice();
		// The line width is widened only for this outline and reset to 1 afterwards.
		gl.glLineWidth(2);
		lineBuilder.render(shader, transform);
		gl.glLineWidth(1);
	}

	@Override public boolean alwaysShowCloseButton() {
		return true;
	}

	@Override
	public void undo() throws CannotUndoException {
		validateData();
		// Without a floating layer, the selection mask is restored at its old bounds from the
		// stored data, which is null when no selection was captured.
		if(floatingLayerIndex < 0)
			canvas.selection.resize(oldSelectionBounds.width, oldSelectionBounds.height, data.selection);
		// The float offset recorded at construction is restored whenever it is non-null.
		if(floatOffset != null)
			canvas.setFloatOffset(floatOffset);
		for(int i = 0; i < canvas.layers.size(); ++i) {
			final Layer layer = canvas.layers.get(i);
			// Each non-floating layer gets its old size and stored pixels back.
			if(floatingLayerIndex != i)
				layer.resize(oldW, oldH, data.layerData[i]);
		}
		canvas.setSize(oldW, oldH);
		assert canvas.integrity();
	}

	@Override
	public void redo() {
		apply();
	}

}
