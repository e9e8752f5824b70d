/*
 * Splits the whole canvas image into equally sized frames as one undoable edit; each frame becomes
 * its own layer on a canvas shrunk to the frame size. The constructor snapshots the canvas size,
 * the active layer, the selection and every layer's bounds, settings and pixels, and the nested
 * Data serialises those pixel buffers. While the edit is open, only frame outlines are drawn over
 * the canvas. These outlines follow a private copy of the Sheetify settings, which the option
 * editors change and copy back to the shared filter. The layers are replaced when the edit is
 * closed or redone, and undo rebuilds them from the snapshot.
 */
package owg.y4.sheetify;

import com.jogamp.opengl.GL;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;
import owg.y4.undo.PreviewEdit;

public class SheetToLayers extends DataEdit<SheetToLayers.Data> implements FilterEdit, PreviewEdit, StandardActionHandler {
	public static final String NAME = "To Layers";
	
	/**
	 * Holds the pixel snapshot. write and read must visit the buffers in the same order, every
	 * layer first and then the optional selection, because read sizes each buffer from the outer
	 * edit's bounds and pixel sizes rather than from the stream.
	 */
	protected class Data implements DataEdit.Data {
		ByteBuffer[] layerData;
		ByteBuffer selection;
		
		@Override public void write(DeflaterOutputStream out, byte[] buf) throws IOException, InterruptedException {
			for(int i = 0; i < layerData.length; i++) {
				write(out, buf, layerData[i]);
			}
			
			if(selection != null) {
				write(out, buf, selection);
			}
		}
		
		@Override public void read(InflaterInputStream in, byte[] buf) throws IOException {
			layerData = new ByteBuffer[layerBounds.length];
			for(int i = 0; i < layerData.length; i++) {
				// For example, a 64x32 layer with a pixel size of 4 needs 64 * 32 * 4 = 8192
				// bytes.
				layerData[i] = ByteBuffer.allocateDirect(layerBounds[i].width * layerBounds[i].height * pixelSizes[i]);
				read(in, buf, layerData[i]);
			}
			
			// The constructor fills the selection buffer exactly when selectedBounds is non-null,
			// so this test matches the null test in write.
			if(selectedBounds != null) {
				// The selection is stored as one byte per pixel of its selected bounds.
				selection = ByteBuffer.allocateDirect(selectedBounds.width * selectedBounds.height);
				read(in, buf, selection);
				assert selection.position() == 0;
			}
		}
	}
	
	/**
	 * originalSettings is the filter shared with the menu action; currentSettings is a clone that
	 * this edit works on and copies back on every option change.
	 */
	protected Sheetify originalSettings;
	protected Sheetify currentSettings;
	
	final Dimension canvasSize;
	final Dimension selectionSize;
	final Rectangle selectedBounds;
	final Point floatOffset;
	final int restoreActiveIndex;
	
	/**
	 * These are parallel arrays indexed by layer position; the constructor fills them and undo
	 * uses them to recreate each layer.
	 */
	final Rectangle[] layerBounds;
	final Layer.Settings[] layerSettings;
	final int[] pixelSizes;
	
	public SheetToLayers(Canvas canvas, Sheetify settings) {
		super(canvas);
		this.originalSettings = settings;
		this.currentSettings = settings.clone(Sheetify.class);
		
		this.canvasSize = canvas.getSize();
		this.restoreActiveIndex = canvas.settings.activeLayer;
		
		this.selectionSize = canvas.selection.getSize();
		this.floatOffset = canvas.getFloatOffset();
		// Selection pixels are saved only when the canvas reports a float offset; otherwise
		// selectedBounds stays null and undo only resizes the selection.
		if(floatOffset != null) {
			this.selectedBounds = canvas.selection.getSelectedBounds();
			if(selectedBounds != null) {
				data.selection = ByteBuffer.allocate(selectedBounds.width * selectedBounds.height);
				canvas.selection.getPixels(selectedBounds, data.selection);
			}
		} else {
			this.selectedBounds = null;
		}
		
		int layerCount = canvas.layers.size();
		this.layerBounds = new Rectangle[layerCount];
		this.layerSettings = new Layer.Settings[layerCount];
		this.pixelSizes = new int[layerCount];
		
		// data is the base class's Data instance. Each layer buffer is sized width * height *
		// pixelSize and filled from that layer's full bounds.
		data.layerData = new ByteBuffer[canvas.layers.size()];
		for(int i = 0; i < layerCount; i++) {
			Layer layer = canvas.layers.get(i);
			
			this.layerBounds[i] = layer.getBounds();
			
			this.layerSettings[i] = new Layer.Settings(layer.getName());
			this.layerSettings[i].set(layer.settings);
			
			this.pixelSizes[i] = layer.pixelSize;
			
			data.layerData[i] = ByteBuffer.allocate(layer.getWidth() * layer.getHeight() * layer.pixelSize);
			layer.getPixels(layerBounds[i], data.layerData[i]);
		}
	}

	@Override public void commit() {
		// Nothing - the change to all layers is done at close
	}
	
	@Override public String getName() {
		return NAME;
	}
	
	/**
	 * Copying back into the shared filter means the next run of the menu action starts from these
	 * values, since the constructor clones from it.
	 */
	@Override public void settingsChanged() {
		originalSettings.copyFrom(currentSettings);
	}
	
	@Override protected Data newData() {
		return new Data();
	}
	
	public void apply() {
		// Frame count, size and offsets are always measured against the canvas size captured
		// before the edit, so a redo after an undo yields the same frames.
		int frameCount = currentSettings.automation.getFrameCount(currentSettings, canvasSize.width, canvasSize.height);
		Dimension frameSize = currentSettings.automation.getFrameSize(currentSettings, canvasSize.width, canvasSize.height);
		if(frameCount == 0 || frameSize.width == 0 || frameSize.height == 0) {
			return; // Nothing to do - don't trash the layers
		}
		
		// The composite is taken before the layers are disposed, because the frames are cut from
		// it after the source layers are gone.
		Tex composite = canvas.compositor.getComposite(1, false);
		
		for(int i = layerBounds.length - 1; i >= 0; i--) {
			canvas.layers.get(i).dispose();
		}
		
		// The canvas and selection take the frame size, and the float offset is cleared; undo
		// restores it from the snapshot.
		canvas.setSize(frameSize.width, frameSize.height);
		canvas.selection.resize(frameSize.width, frameSize.height, null);
		canvas.settings.floatOffset = null;
		
		for(int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			Layer frame = new Layer(canvas, frameIndex, new StringBuilder("Frame ").append(frameIndex).toString(),
					frameSize.width, frameSize.height);
			
			final Point frameOffset = currentSettings.automation.getFrameOffset(currentSettings, canvasSize.width, canvasSize.height, frameIndex); 
			// Draws the composite shifted by minus the frame offset, so the frame's region lands
			// at the layer origin. For example, with 32x32 frames at offset (64, 32), the layer
			// receives composite pixels 64..95 across and 32..63 down. The quad is built and
			// disposed for each frame.
			frame.draw(transform -> {
				ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
				VertexArrayObject vbo = Rectangles.build(gl, BufferUsage.STREAM_DRAW, frame.getBounds(),
						new Point(-frameOffset.x, -frameOffset.y), composite.size);
				vbo.render(shader, transform, ShaderSampler.COLOR.binding(composite));
				vbo.dispose();
			}, null);
		}
		
		// The last frame created becomes the active layer.
		canvas.setActiveLayerIndex(frameCount - 1);

		validateWrite();

		assert canvas.integrity();
	}
	
	/**
	 * Returns early when the settings give no frames, a case in which apply leaves the canvas
	 * untouched.
	 */
	@Override public void undo() throws CannotUndoException {
		int frameCount = currentSettings.automation.getFrameCount(currentSettings, canvasSize.width, canvasSize.height);
		if(frameCount == 0) {
			return; // Nothing to do - didn't change anything
		}
		assert !canvas.hasFloatingLayer();
		validateData();
		
		for(int i = canvas.layers.size() - 1; i >= 0; i--) {
			canvas.layers.get(i).dispose();
		}
		
		canvas.setSize(canvasSize.width, canvasSize.height);
		
		if(floatOffset != null) {
			canvas.settings.floatOffset = new Point(floatOffset);
		}
		// The unchecked setter is used because no layers exist at this point; the checked
		// setActiveLayerIndex runs again at the end, once the layers are rebuilt.
		canvas.setActiveLayerIndexUnchecked(restoreActiveIndex);
		
		// Each layer is recreated at its old index with its saved name, settings, size and pixels.
		for(int i = 0; i < layerBounds.length; i++) {
			Layer layer = new Layer(canvas, i, layerSettings[i].name, layerBounds[i].width, layerBounds[i].height);
			layer.settings.set(layerSettings[i]);
			
			layer.setPixels(layerBounds[i], data.layerData[i]);
		}
		
		// The selection is first resized back to its old size, and its pixels are restored only if
		// they were captured.
		canvas.selection.resize(selectionSize.width, selectionSize.height, null);
		if(selectedBounds != null) {
			canvas.selection.setPixels(selectedBounds, data.selection);
		}
		
		canvas.setActiveLayerIndex(restoreActiveIndex);
		
		assert canvas.integrity();
	}
	
	@Override public void redo() {
		apply();
	}
	
	@Override public boolean showEditOptions() {
		return true;
	}
	
	/**
	 * Builds a 2-column, 9-row grid: the mode button spans both columns in the first row, and each
	 * later row pairs a label with a number editor. Every setter clamps its input (at least 1 for
	 * frame count and cell size, at least 0 for the rest) and then calls settingsChanged. Frame
	 * count and frames per line are disabled in FRAMES mode, which computes the count; cell size
	 * is disabled in SIZE mode, which computes the size.
	 */
	@Override public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 2, 9);
		
		int y = 0;
		
		grid.add(new HEnumButton<Sheetify.Automation>(gui, Sheetify.Automation.FRAMES.toString()) {
			@Override protected void setValue(Sheetify.Automation value) {
				currentSettings.automation = value;
				settingsChanged();
			}
			
			@Override protected Sheetify.Automation getValue() {
				return currentSettings.automation;
			}
		}, 0, y, 2, 1);
		y++;
		
		grid.add(new HText(root, "Frame Count"), 0, y);
		grid.add(new HNumberEditor(gui, 1.0, 1.0, "####0") {
			@Override public boolean isEnabled() {
				return currentSettings.automation != Sheetify.Automation.FRAMES;
			}
			
			@Override public void setValue(double value) {
				currentSettings.frames = (int)Math.max(1, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.frames;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "Frames/Line"), 0, y);
		// A value of zero makes the Sheetify modes fit as many frames per line as the image width
		// allows.
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "####0") {
			@Override public boolean isEnabled() {
				return currentSettings.automation != Sheetify.Automation.FRAMES;
			}
			
			@Override public void setValue(double value) {
				currentSettings.framesPerLine = (int)Math.max(0, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.framesPerLine;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "X-Offset"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "####0") {
			@Override public void setValue(double value) {
				currentSettings.xOffset = (int)Math.max(0, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.xOffset;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "Y-Offset"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "####0") {
			@Override public void setValue(double value) {
				currentSettings.yOffset = (int)Math.max(0, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.yOffset;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "Cell Width"), 0, y);
		grid.add(new HNumberEditor(gui, 32.0, 1.0, "####0") {
			@Override public boolean isEnabled() {
				return currentSettings.automation != Sheetify.Automation.SIZE;
			}
			
			@Override public void setValue(double value) {
				currentSettings.cellWidth = (int)Math.max(1, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.cellWidth;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "Cell Height"), 0, y);
		grid.add(new HNumberEditor(gui, 32.0, 1.0, "####0") {
			@Override public boolean isEnabled() {
				return currentSettings.automation != Sheetify.Automation.SIZE;
			}
			
			@Override public void setValue(double value) {
				currentSettings.cellHeight = (int)Math.max(1, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.cellHeight;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "X-Spacing"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "####0") {
			@Override public void setValue(double value) {
				currentSettings.xSpacing = (int)Math.max(0, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.xSpacing;
			}
		}, 1, y);
		y++;
		
		grid.add(new HText(root, "Y-Spacing"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "####0") {
			@Override public void setValue(double value) {
				currentSettings.ySpacing = (int)Math.max(0, value);
				settingsChanged();
			}
			
			@Override public double getValue() {
				return currentSettings.ySpacing;
			}
		}, 1, y);
		y++;
		
		return grid;
	}
	
	/**
	 * Only undo, cancel and confirm get null; every other action is answered with the caller's
	 * default message.
	 */
	@Override public String testEnablement(StandardAction action, String defaultMessage) {
		if(action == StandardAction.UNDO ||
				action == StandardAction.CANCEL ||
				action == StandardAction.CONFIRM) {
			return null;
		}
		return defaultMessage;
	}
	
	/**
	 * Undo and cancel both cancel this edit through the undo manager, and confirm closes the open
	 * edit; any other action is left unhandled by returning false.
	 */
	@Override public boolean handle(StandardAction action) {
		if(action == StandardAction.UNDO || action == StandardAction.CANCEL) {
			undoMan.cancel(this);
		} else if(action == StandardAction.CONFIRM) {
			undoMan.closeOpenEdit();
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * This is where the layers are replaced, because commit does nothing and appliesTo keeps the
	 * preview off every layer.
	 */
	@Override public void close() {
		apply();
	}
	
	@Override public boolean alwaysShowCloseButton() {
		return true;
	}
	
	@Override public boolean appliesTo(int layerIndex) {
		return false; // Don't affect any layers as we preview - just apply at the end
	}

	@Override public void preview(CanvasCompositor compositor, Transform2D transform, Tex dst, float dtx1, float dty1, int layerIndex) {
		// Shouldn't be called, since we don't affect any layers as we preview
	}
	
	@Override public boolean appliesToSelection() {
		return true; // Show frames
	}
	
	/**
	 * Draws in canvas pixel coordinates. The 0.5 offsets put each line on pixel centres, so a
	 * 32x32 frame at (0, 0) is outlined from 0.5 to 31.5.
	 */
	@Override public void previewSelection(Transform2D transform, double angle, int zoom) {
		transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
		
		
		ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:white.frag");
		ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.LINE_LOOP);
		
		int frameCount = currentSettings.automation.getFrameCount(currentSettings, canvasSize.width, canvasSize.height);
		Dimension frameSize = currentSettings.automation.getFrameSize(currentSettings, canvasSize.width, canvasSize.height);
		if(frameCount == 0 || frameSize.width == 0 || frameSize.height == 0) {
			// Mark the whole layer with an X, since the data isn't sensible
			lineBuilder.vertex(0.5, 0.5);
			lineBuilder.vertex(canvasSize.width - 0.5, canvasSize.height - 0.5);
			lineBuilder.slice();
			
			lineBuilder.vertex(canvasSize.width - 0.5, 0.5);
			lineBuilder.vertex(0.5, canvasSize.height - 0.5);
			lineBuilder.slice();
			
		} else {
			// Add rectangle for each frame
			for(int i = 0; i < frameCount; i++) {
				Point frameOffset = currentSettings.automation.getFrameOffset(currentSettings, canvasSize.width, canvasSize.height, i);
				
				// The four corners in order give one closed outline per frame. Neighbouring frames
				// with zero spacing share edge pixels, which the stencil below draws only once.
				lineBuilder.vertex(frameOffset.x + 0.5, frameOffset.y + 0.5);
				lineBuilder.vertex(frameOffset.x + frameSize.width - 0.5, frameOffset.y + 0.5);
				lineBuilder.vertex(frameOffset.x + frameSize.width - 0.5, frameOffset.y + frameSize.height - 0.5);
				lineBuilder.vertex(frameOffset.x + 0.5, frameOffset.y + frameSize.height - 0.5);
				lineBuilder.slice();
			}
		}
		
		// Setup stencil - draw each pixel at most once
		gl.glClearStencil(0);
		gl.glClear(GL.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL.GL_STENCIL_TEST);
		
		gl.glStencilMask(~0); // No mask
		gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE); // mark drawn pixels with 1
		gl.glStencilFunc(GL.GL_NOTEQUAL, 1, ~0); // only draw where nothing has been drawn yet
		
		// Draw frame outlines
		lineBuilder.render(shader, transform);
		
		gl.glDisable(GL.GL_STENCIL_TEST);
	}
}
