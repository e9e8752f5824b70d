/*
 * Records one bucket fill as an undoable layer edit whose colour and settings can still be changed
 * after the click. The constructor fixes the working area (the selection bounds, or else the layer
 * bounds), loads pixel and selection data, snapshots the tool settings, and takes the palette
 * colour and clicked pixel. apply computes a fill mask once over either the layer data or a
 * read-back of the composite, caches it with a copy of the underlying layer pixels, then draws the
 * colour through the mask. Colour and opacity changes redraw from the cache. Other setting changes
 * clear the cache and recompute it, and flush releases the cache.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.bastardgui.HComponent;
import owg.bastardgui.HHBox;
import owg.bastardgui.HRoot;
import owg.bastardgui.HText;
import owg.bastardgui.HVBox;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.DataFormat;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.misc.FillAlgorithm;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.CPULayerEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

/**
 * Flood fill tool edit implementation.
 */
public class FloodFillEdit extends CPULayerEdit implements ModifiableEdit, TransferableEdit {
	public final FloodFill tool;
	public final FloodFill.Settings settings;
	public final float[] color = new float[3];
	public final int mouseX, mouseY;

	protected Rectangle filledRect = null;
	protected Point maskTexOffset = null;
	protected Tex maskTex;
	protected Tex baseTex;
	protected ByteBuffer compositeData = null;


	public FloodFillEdit(Canvas canvas, FloodFill tool, int mouseButton, Vec2D mouse) {
		super(canvas);

		if (canvas.selection.isEmpty()) {
			dataBounds = getLayer().getBounds();
		} else {
			dataBounds = canvas.selection.getSelectedBounds();
		}
		validateLayerData();
		validateSelectionData();

		this.tool = tool;
		// The clone is what this edit's own options panel changes, so adjusting the edit never
		// touches the tool's settings.
		this.settings = tool.settings.clone(FloodFill.Settings.class);

		tool.palette.getColor(mouseButton, color);
		this.mouseX = (int)mouse.x;
		this.mouseY = (int)mouse.y;
	}

	@Override
	protected void validateRedo() {
		validateSelectionData();
		validateLayerData();
	}

	@Override
	public void commit() {
		apply();
		deactivate();
	}

	@Override
	public String getName() {
		return "Flood Fill";
	}

	@Override
	protected Rectangle getEditRect() {
		return filledRect;
	}

	@Override
	public void deactivate() {
		// A fill that covered nothing (limit square outside the area, or the algorithm returning
		// null) is cancelled instead of being recorded as an empty undo step.
		if (filledRect == null) {
			undoMan.cancel(this);
		} else {
			super.deactivate();
		}
	}

	@Override
	protected void apply() {
		final Layer layer = canvas.getActiveLayer();

		// The mask and base copy are computed only once; later calls with a cached mask skip
		// straight to drawing.
		if (maskTex == null) {
			final ByteBuffer sampleData;
			if (settings.sampleComposite) {
				if (compositeData == null) {
					final Tex composite = canvas.compositor.getComposite(1, false);
					canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(composite));
					canvas.fbo.bind(FramebufferUsage.READ);
					// Four bytes per RGBA pixel of the working area. The read-back is kept across
					// recomputations and cleared only in flush.
					compositeData = ByteBuffer.allocateDirect(dataBounds.width * dataBounds.height * 4);
					gl.glReadPixels(dataBounds.x, dataBounds.y, dataBounds.width, dataBounds.height, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, compositeData);
					canvas.fbo.unbind(FramebufferUsage.READ);
				}

				sampleData = compositeData;
			} else {
				sampleData = layerData;
			}

			final FillAlgorithm fill = new FillAlgorithm() {
				byte[] refRGBA = new byte[4];

				@Override
				protected void position(int x, int y) {
					// Bytes are laid out row by row from the area's corner, so with width 100,
					// pixel (3,2) starts at (2·100 + 3)·4 = 812. refRGBA is the same array handed
					// to the test function, so each call updates the reference colour it compares
					// against.
					sampleData.position((y * dataBounds.width + x) * 4);
					sampleData.get(refRGBA);
				}

				@Override
				protected owg.y4.misc.FillAlgorithm.TestFunction createTestFunction() {
					return settings.comparator.createTestFunction(dataBounds, sampleData, selectionData, refRGBA, settings.tolerance);
				}
			};

			final Rectangle limit;
			if (settings.limitEnabled) {
				// The same square render outlines, for example mouse (50,50) with limit 10 gives
				// (40,40) with size 21×21. It is clipped to the area and then shifted into
				// area-local coordinates, which is the frame the mask and fill algorithms use.
				limit = new Rectangle(mouseX - settings.limit, mouseY - settings.limit, 1 + 2 * settings.limit, 1 + 2 * settings.limit);
				Rectangle.intersect(dataBounds, limit, limit);
				// The square lies wholly outside dataBounds, so nothing can be filled.
				if (limit.isEmpty()) {
					filledRect = null;
					return;
				}
				limit.translate(-dataBounds.x, -dataBounds.y);
			} else {
				limit = new Rectangle(0, 0, dataBounds.width, dataBounds.height);
			}

			// One mask byte per pixel of the limit rectangle; the click position is also converted
			// to area-local coordinates.
			final byte[] maskData = new byte[limit.width * limit.height];
			if (settings.globalFill) {
				filledRect = fill.globalFill(limit, maskData, mouseX - dataBounds.x, mouseY - dataBounds.y);
			} else {
				filledRect = fill.floodFill(limit, maskData, mouseX - dataBounds.x, mouseY - dataBounds.y);
			}
			// The buffer position was moved by position(); rewinding keeps the shared layer data
			// and the cached composite usable from the start.
			sampleData.rewind();
			if (filledRect == null) {
				return;
			}
			// The algorithm reports the filled bounds in area-local coordinates; these are shifted
			// back to canvas coordinates for drawing and undo.
			filledRect.translate(dataBounds.x, dataBounds.y);

			// Canvas position of the mask's corner, so the drawn rectangle can be mapped onto mask
			// texels.
			maskTexOffset = new Point(dataBounds.x + limit.x, dataBounds.y + limit.y);

			// The single-channel mask is swizzled so shaders read its value as alpha.
			maskTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false, new TexSize(limit.width, limit.height), TexSampler.LINEAR_CLAMP, TexSwizzle.ALPHA);
			bindDisposal(maskTex);

			maskTex.setImage(DataFormat.RED, DataType.UNSIGNED_BYTE, ByteBuffer.wrap(maskData));

			assert baseTex == null;
			{
				// Blending is done against this saved copy of the original pixels (bound as DST
				// below), so redrawing with a new colour or opacity replaces the previous result
				// instead of stacking on it.
				baseTex = layer.copyTexture(filledRect);
				bindDisposal(baseTex);
			}
		}

		layer.draw(transform -> {
			final ShaderProgram normal = CoreBlendModes.SRC_OVER.getProgram(workspace.shaders);
			final VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, filledRect, maskTexOffset, maskTex.size, filledRect.getLocation(), baseTex.size);

			vao.render(normal, transform,
				ShaderSampler.SRC.binding(maskTex),
				ShaderSampler.DST.binding(baseTex),
				VertexAttribute.COLOR.float4(color[0], color[1], color[2], settings.opacity)
			);
			vao.dispose();
		}, filledRect);
	}

	@Override
	public void flush(UndoDirection cause) {
		super.flush(cause);
		resetFill();
		compositeData = null;
	}

	/**
	 * Both textures are created together in apply, so checking maskTex alone is enough.
	 */
	protected void resetFill() {
		if (maskTex != null) {
			maskTex.dispose();
			maskTex = null;

			baseTex.dispose();
			baseTex = null;
		}
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		final HRoot root = gui.root;
		final HVBox box = new HVBox(root);
		box.spacing = 0;
		box.setInsets(0);

		final HHBox colorBox = new HHBox(root);
		box.add(colorBox);

		colorBox.add(new HText(root, "Fill Colour"), 0.0);
		colorBox.add(new HColorField(root, workspace, true) {
			@Override
			protected void setValue(float[] rgb) {
				RGB.set(FloodFillEdit.this.color, rgb, 0);
				// Only the colour changes, so the cached mask is redrawn without recomputing.
				FloodFillEdit.this.apply();
			}

			@Override
			protected float[] getValue() {
				return FloodFillEdit.this.color;
			}
		}, 1.0);

		// Opacity only needs a redraw; every other setting needs a fresh mask.
		box.add(tool.createOptions(gui, settings, () -> apply(), () -> resetAndApply()), 1.0);

		return box;
	}

	protected void resetAndApply() {
		// The cache is dropped first so that apply recomputes the mask; restore() runs before the
		// layer is drawn again.
		resetFill();
		restore();
		apply();
	}


	@Override
	public Class<? extends FloodFill> getToolType() {
		return tool.getClass();
	}

	@Override
	public void copyFrom(ToolManager man, int index) {
		// Adopts the settings stored in the given tool slot and refills with them.
		settings.copyFrom(man.getTool(getToolType(), index).settings);
		resetAndApply();
	}

	@Override
	public void copyTo(ToolManager man, int index) {
		// Only the tool slot changes; this edit's fill stays as it is.
		man.getTool(getToolType(), index).settings.copyFrom(settings);
	}
}
