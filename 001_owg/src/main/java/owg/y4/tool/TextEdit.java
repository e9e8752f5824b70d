/*
 * Places multi-line text on the canvas as a new floating layer whose selection mask is the
 * rendered text, and keeps it adjustable while the edit stays open. validate draws each line with
 * AWT into a grayscale image and copies the pixels into a byte array. commit and reapply pass that
 * array to the selection, position the layer from the origin and alignment, and may paint the
 * palette colour through the mask. Option widgets, mouse drags and arrow actions change the
 * settings copy or the origin, then call reapply; undo removes the layer and redo repeats commit.
 */
package owg.y4.tool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.AttribArray;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSwizzle;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

public class TextEdit extends CanvasEditImpl
	implements ModifiableEdit,
		TransferableEdit,
		ActiveEdit,
		StandardActionHandler,
		FilterEdit {
	protected final TextTool tool;
	protected final TextTool.Settings settings;

	/**
	 * Pairs a grayscale AWT image and its drawing context with a byte array sized to the image, so
	 * the rendered text can be read out one byte per pixel.
	 */
	protected static class Surface {
		protected BufferedImage bi;
		protected Graphics2D graphics;
		protected byte[] data;

		public Surface(int width, int height) {
			bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			graphics = bi.createGraphics();
			data = new byte[width * height];
		}

		public void flush() {
			graphics.dispose();
			bi.flush();
		}
	}

	/**
	 * Font key last built by validate; -1 makes the first call build the font, and later calls
	 * rebuild it only when family index, style or size differ.
	 */
	protected int fontIndex = -1;
	protected int style = 0;
	protected int size = 0;
	protected Font font = null;
	protected FontMetrics metrics = null;
	protected int width = 0;
	protected int height = 0;
	protected Surface surface = null;
	protected Point origin;
	public final float[] color = new float[3];
	/**
	 * Each latch turns true once its button is seen up, so the press that created this edit does
	 * not also start a drag or close the edit.
	 */
	boolean lmbReleased = false;
	boolean rmbReleased = false;
	protected Vec2D dragStart = null;

	public TextEdit(Canvas canvas, TextTool textTool, Vec2D origin, int button) {
		super(canvas);
		this.tool = textTool;
		// Works on its own settings object from clone, so option changes made while the edit is
		// open go there; copyTo is what writes them back to a tool.
		this.settings = textTool.settings.clone(TextTool.Settings.class);
		this.origin = new Point((int) origin.x, (int) origin.y);
		tool.palette.getColor(button, color);
	}

	@Override
	public String getName() {
		return "Text";
	}

	protected void validate() {
		Integer fi = TextTool.fontMap.get(settings.family);
		if (fi == null) fi = 0;
		if (fontIndex != fi || style != settings.style || size != settings.size) {
			fontIndex = fi;
			style = settings.style;
			size = settings.size;
			font = TextTool.fonts.get(fontIndex);
			font = font.deriveFont(settings.style, (float) settings.size);
			FontMetrics m = Toolkit.getDefaultToolkit().getFontMetrics(font);
			metrics = m;
		}
		width = 1;
		for (int i = 0; i < settings.input.length; i++)
			width = Math.max(width, metrics.stringWidth(settings.input[i]));
		// Height is one metrics height per line and width the widest line, both at least 1 so an
		// empty image is never requested.
		height = Math.max(1, settings.input.length * metrics.getHeight());
		int adj = getItalicAdjustment();
		width += adj;
		// The surface is only grown, never shrunk; a smaller block reuses it and only its top-left
		// width by height region is cleared, drawn and read.
		if (surface == null || width > surface.bi.getWidth() || height > surface.bi.getHeight()) {
			if (surface != null) {
				surface.flush();
				surface = null;
			}
			surface = new Surface(width, height);
		}
		Graphics2D g = surface.graphics;
		g.clearRect(0, 0, width, height);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, settings.antialiasing
				? RenderingHints.VALUE_ANTIALIAS_ON
				: RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		int y = metrics.getAscent() + metrics.getLeading();
		for (int i = 0; i < settings.input.length; i++) {
			String str = settings.input[i];
			// Each line is shifted by its slack times the alignment factor: with a factor of 0.5,
			// a 60-pixel line in a 100-pixel block starts at x = 20.
			g.drawString(str, (width - adj - metrics.stringWidth(str)) * settings.alignment.dx, y);
			y += metrics.getHeight();
		}
		// Packs the region at width bytes per row into data, which fits because data was sized for
		// a surface at least this large.
		surface.bi.getRaster().getDataElements(0, 0, width, height, surface.data);
	}

	/**
	 * Italic glyphs lean past their advance, so extra columns are added but left out of the
	 * alignment slack; a metrics height of 20 gives ceil(2.0) = 2.
	 */
	protected int getItalicAdjustment() {
		if ((settings.style & Font.ITALIC) == 0) return 0;
		return (int) Math.ceil(metrics.getHeight() * 0.1);
	}

	/**
	 * Inserts a layer named FLOATING just above the active one, loads the rendered bytes as the
	 * selection mask, and makes the new layer active. The float offset puts the alignment point on
	 * the origin: origin (100, 50), an 80 by 20 block and factors of 0.5 give (60, 40). It is set
	 * before doFill, which reads it back.
	 */
	@Override
	public void commit() {
		validate();
		new Layer(canvas, canvas.settings.activeLayer + 1, "FLOATING", width, height);
		canvas.selection.resize(width, height, ByteBuffer.wrap(surface.data).limit(width * height));
		canvas.settings.activeLayer++;
		canvas.settings.floatOffset = new Point(
				(int) (origin.x - width * settings.alignment.dx),
				(int) (origin.y - height * settings.alignment.dy));
		assert canvas.integrity();
		if (settings.fill) doFill();
	}

	/**
	 * Paints the colour into the active layer through the selection mask: the texture swizzle is
	 * switched to ALPHA for the draw and restored after, and a unit rectangle is moved to the
	 * float offset and scaled to the block.
	 */
	protected void doFill() {
		canvas.getActiveLayer().draw(transform -> {
			Tex tex = canvas.selection.getTexture();
			TexSwizzle swizzle = tex.getSwizzle();
			tex.setSwizzle(TexSwizzle.ALPHA);
			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
			VertexArrayObject vao = new VertexArrayObject(gl,
					DrawCommand.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4),
					new AttribArray(workspace.rectVerts, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 4 * 4, 0),
					new AttribArray(workspace.rectVerts, VertexAttribute.TEXTURE_COORDINATE_0, 2, DataType.FLOAT, false, 4 * 4, 4 * 2));
			Point f = canvas.getFloatOffset();
			transform.translate(f.x, f.y);
			transform.scale(width, height);
			vao.render(shader, transform, VertexAttribute.COLOR
					.float4(color[0], color[1], color[2], 1),
					ShaderSampler.COLOR.binding(tex));
			vao.dispose();
			tex.setSwizzle(swizzle);
		}, null);
	}

	/**
	 * Re-renders after any change while the edit is open, resizing the existing selection and
	 * active layer rather than adding a layer, so it relies on the layer commit made being active.
	 */
	public void reapply() {
		validate();
		canvas.selection.resize(width, height, ByteBuffer.wrap(surface.data).limit(width * height));
		canvas.getActiveLayer().resize(width, height, null);
		if (settings.fill) doFill();
		canvas.settings.floatOffset = new Point(
				(int) (origin.x - width * settings.alignment.dx),
				(int) (origin.y - height * settings.alignment.dy));
	}

	/**
	 * Reverses commit: disposes the floating layer, clears the float offset, returns to the layer
	 * below and resets the selection to the full canvas with no mask data.
	 */
	@Override
	public void undo() {
		canvas.layers.get(canvas.settings.activeLayer).dispose();
		canvas.settings.floatOffset = null;
		canvas.settings.activeLayer--;
		canvas.selection.resize(canvas.getWidth(), canvas.getHeight(), null);
		assert canvas.integrity();
	}

	@Override
	public void redo() {
		commit();
	}

	@Override
	public boolean showEditOptions() {
		return true;
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// Rows are colour, the tool's shared rows, origin X and origin Y, hence three plus the
		// tool's height.
		HSizedGrid grid = new HSizedGrid(root, 3, 3 + tool.getOptionsHeight());
		grid.xWeights[1] = 1;
		int y = 0;
		grid.add(new HText(root, "Colour"), 0, y);
		grid.add(new HColorField(root, workspace, true) {
			@Override
			public boolean isEnabled() {
				return settings.fill;
			}

			@Override
			protected void setValue(float[] rgb) {
				RGB.set(color, rgb, 0);
				reapply();
			}

			@Override
			protected float[] getValue() {
				return color;
			}
		}, 1, y, 2, 1);
		y++;
		y = tool.createOptions(gui, grid, settings, y, () -> reapply());
		grid.add(new HText(root, "Origin X"), 0, y);
		grid.add(new HNumberEditor(gui, 1, "####0") {
			@Override
			public void setValue(double value) {
				origin.x = (int) value;
				reapply();
			}

			@Override
			public double getValue() {
				return origin.x;
			}

		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Origin Y"), 0, y);
		grid.add(new HNumberEditor(gui, 1, "####0") {
			@Override
			public void setValue(double value) {
				origin.y = (int) value;
				reapply();
			}

			@Override
			public double getValue() {
				return origin.y;
			}

		}, 1, y, 2, 1);
		y++;
		return grid;
	}

	@Override
	public void flush(UndoDirection cause) {
		if (surface != null) {
			surface.flush();
			surface = null;
		}
	}

	@Override
	public Class<? extends TextTool> getToolType() {
		return TextTool.class;
	}

	@Override
	public void copyFrom(ToolManager man, int index) {
		settings.copyFrom(((TextTool) man.getTool(getToolType(), index)).settings);
		reapply();
	}

	@Override
	public void copyTo(ToolManager man, int index) {
		((TextTool) man.getTool(getToolType(), index)).settings.copyFrom(settings);
	}

	/**
	 * Always returns false. Left-dragging over the canvas moves the text: the first pressed frame
	 * stores the offset from mouse to origin, and later frames set origin to mouse plus offset, so
	 * origin (100, 50) grabbed at (90, 45) stores (10, 5) and a move to (120, 60) gives (130, 65).
	 * Release clears the offset; a fresh right press closes the edit.
	 */
	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		// Mouse button 1 is the left button, 3 the right button
		if (!workspace.mouse.pressed(1)) lmbReleased = true;
		if (!workspace.mouse.pressed(3)) rmbReleased = true;
		if (workspace.hasHover(gui)) {
			workspace.cursor = workspace.skin.cursors.move;
			if (lmbReleased) {
				if (workspace.mouse.pressed(1)) {
					if (dragStart == null) {
						dragStart = new Vec2D(origin.x - localMouse.x, origin.y - localMouse.y);
					} else {
						origin.x = (int) Math.round(localMouse.x + dragStart.x);
						origin.y = (int) Math.round(localMouse.y + dragStart.y);
						reapply();
						updateGUI();
					}
				} else dragStart = null;
			}
			if (rmbReleased && workspace.mouse.pressed(3)) {
				canvas.undoMan.closeOpenEdit();
			}
		}
		return false;
	}

	@Override
	public void deactivate() {
	}

	@Override
	public boolean canUnhover() {
		return true;
	}

	@Override
	public String testEnablement(StandardAction action,
			String defaultMessage) {
		if (action != StandardAction.UNDO
				&& action != StandardAction.CANCEL
				&& action != StandardAction.CONFIRM
				&& action != StandardAction.NAVIGATE_LEFT
				&& action != StandardAction.NAVIGATE_RIGHT
				&& action != StandardAction.NAVIGATE_UP
				&& action != StandardAction.NAVIGATE_DOWN
				&& action != StandardAction.FORCE_LEFT
				&& action != StandardAction.FORCE_RIGHT
				&& action != StandardAction.FORCE_UP
				&& action != StandardAction.FORCE_DOWN)
			return defaultMessage;
		return null;
	}

	/**
	 * Undo and cancel close the edit and then undo it, removing the text; confirm only closes it.
	 * Navigate moves the origin 1 pixel and force moves it 10, each followed by reapply and a GUI
	 * refresh.
	 */
	@Override
	public boolean handle(StandardAction action) {
		if (action == StandardAction.UNDO || action == StandardAction.CANCEL) {
			undoMan.closeOpenEdit();
			undoMan.undo();
			return true;
		}
		if (action == StandardAction.CONFIRM) {
			undoMan.closeOpenEdit();
			return true;
		}
		if (action == StandardAction.NAVIGATE_LEFT) {
			origin.x -= 1;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.NAVIGATE_RIGHT) {
			origin.x += 1;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.NAVIGATE_UP) {
			origin.y -= 1;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.NAVIGATE_DOWN) {
			origin.y += 1;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.FORCE_LEFT) {
			origin.x -= 10;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.FORCE_RIGHT) {
			origin.x += 10;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.FORCE_UP) {
			origin.y -= 10;
			reapply();
			updateGUI();
			return true;
		}
		if (action == StandardAction.FORCE_DOWN) {
			origin.y += 10;
			reapply();
			updateGUI();
			return true;
		}
		return false;
	}

	@Override
	public void settingsChanged() {
	}

	@Override
	public boolean alwaysShowCloseButton() {
		return true;
	}

}
