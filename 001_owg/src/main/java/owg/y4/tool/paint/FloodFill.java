/*
 * Provides the bucket-fill painting tool, which holds the user's fill settings and creates one
 * FloodFillEdit per click. On each update it either hands control to the dropper while Ctrl is
 * held, or opens an undo transaction and commits a new edit for mouse button 1 or 3. When the
 * limit is enabled, render outlines the square the fill is confined to. createOptions builds the
 * settings panel, and the same panel is reused by edits with their own copy of the settings and
 * callbacks. Scroll-style parameter adjustment changes tolerance, opacity and limit directly.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.util.GLBuffers;

import java.nio.FloatBuffer;

import lombok.SneakyThrows;
import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.misc.FillComparator;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

/**
 * A flood filling tool.
 */
public class FloodFill extends ToolImpl {
	/**
	 * Starting radius in pixels of the fill square; a radius r confines the fill to a square of
	 * side 1 + 2r centred on the clicked pixel.
	 */
	public static final int DEFAULT_LIMIT = 100;

	/**
	 * Flood fill tool settings.
	 */
	public static class Settings extends EditSettingsImpl {
		/** The type of pixel comparator to use. */
		public FillComparator comparator = FillComparator.RGB;

		/** The tolerance for pixel comparisons. */
		public float tolerance = 0;

		/** The opacity of the resulting fill. */
		public float opacity = 1;

		/** A limit for the flood fill area.	 */
		public int limit = DEFAULT_LIMIT;

		/** Flag for restricting the area of the flood fill.	 */
		public boolean limitEnabled = false;

		/** Flag for filling all matching pixels instead of only the contiguous region.	 */
		public boolean globalFill = false;

		/** Flag for sampling from the full composite image (true) or only the active layer (false).	 */
		public boolean sampleComposite = false;

	}


	public final Workspace workspace = require(Workspace.class);
	public final Palette palette = require(Palette.class);
	public final Dropper dropper = require(Dropper.class);

	/**
	 * Template settings edited by the tool panel; each FloodFillEdit clones them, so later changes
	 * here do not alter fills already made.
	 */
	public final Settings settings = new Settings();

	@Override
	protected boolean hasCtrlDropper() {
		return true;
	}

	@Override
	public EditSettings getSettings() {
		return settings;
	}

	@Override
	@SneakyThrows
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		// 17 is the Ctrl key code
		if (workspace.keyboard.down(17)) {
			// Ctrl turns the bucket into a colour picker for as long as it is held, so no fill is
			// started in that frame.
			dropper.update(canvasGUI, localMouse);
			return;
		}

		workspace.cursor = workspace.skin.cursors.get("bucket");
		workspace.statusBar.cursor(canvasGUI, localMouse);

		if (workspace.mouse.pressing(1)) {
			// The try-with-resources block closes the transaction once the edit has been
			// committed; the button number is passed on so the edit picks that button's palette
			// colour.
			try (final CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()) {
				// The wait cursor is set before the commit because the fill is computed
				// synchronously inside it.
				Y4.y4.canvas.setCursor(workspace.skin.cursors.wait);
				t.commit(new FloodFillEdit(canvas, this, 1, localMouse));
			}
		} else if (workspace.mouse.pressing(3)) {
			try (final CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()) {
				Y4.y4.canvas.setCursor(workspace.skin.cursors.wait);
				t.commit(new FloodFillEdit(canvas, this, 3, localMouse));
			}
		}
	}

	@Override
	public void render(CanvasGUI gui, Transform2D transform) {
		if (settings.limitEnabled && !workspace.keyboard.down(17) && gui.localMouse != null) {
			// The mouse position is floored to the pixel under the cursor. For example, mouse
			// (10.7, 4.2) with limit 3 gives corners (7,1) and (14,8), outlining pixels 7..13,
			// which are the 7 = 1 + 2·3 columns and rows FloodFillEdit allows.
			final double mx = Math.floor(gui.localMouse.x);
			final double my = Math.floor(gui.localMouse.y);

			final FloatBuffer data = GLBuffers.newDirectFloatBuffer(new float[]{
			(float)(mx - settings.limit), (float)(my - settings.limit),
			(float)(mx + settings.limit + 1), (float)(my - settings.limit),
			(float)(mx + settings.limit + 1), (float)(my + settings.limit + 1),
			(float)(mx - settings.limit), (float)(my + settings.limit + 1)
			});
			// 32 bytes is four vertices of two floats each; the buffer and VAO are built and
			// disposed every frame.
			final VertexBufferObject vbo = new VertexBufferObject(workspace.gl, 32, data, BufferUsage.STREAM_DRAW);

			final ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:white.frag");

			final VertexArrayObject vao = new VertexArrayObject(workspace.gl, DrawCommand.drawArrays(PrimitiveType.LINE_LOOP, 0, 4), new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 0, 0));

			// The line width is restored to 1 after drawing so other rendering is not affected.
			workspace.gl.glLineWidth(2);
			vao.render(shader, transform);
			workspace.gl.glLineWidth(1);

			vao.dispose();
			vbo.dispose();
		}
	}

	@Override
	public HComponent createOptions(BastardGUI gui) {
		// Both callbacks do nothing here because the tool's own settings affect only future fills;
		// FloodFillEdit passes real callbacks to redraw an existing fill.
		return createOptions(gui, settings, () -> {
		}, () -> {
		});
	}

	/**
	 * updateFunc is run for changes that only alter how the existing mask is drawn (opacity).
	 * regenFunc is run for changes that alter which pixels match (mode, sampling source,
	 * tolerance, global fill, limit), so the mask must be recomputed.
	 */
	public HComponent createOptions(BastardGUI gui, Settings settings, Runnable updateFunc, Runnable regenFunc) {
		final HRoot root = gui.root;
		final HSizedGrid grid = new HSizedGrid(root, 3, 4);
		// Only the field column stretches with the panel width.
		grid.xWeights[1] = 1;

		// Column 0 : Labels
		// Column 1 : Fields
		// Column 2 : Buttons
		// Row 0 : First row
		// Row 1 : Second Row
		// Row 2 : Third Row
		// Row 3 : Fourth Row

		int y = 0;

		{ // Row 0
			grid.add(new HText(root, "Mode"), 0, y);
			grid.add(new HEnumButton<FillComparator>(gui, FillComparator.RGBA.toString()) {
				@Override
				protected void setValue(FillComparator value) {
					settings.comparator = value;
					regenFunc.run();
				}

				@Override
				protected FillComparator getValue() {
					return settings.comparator;
				}
			}, 1, y);

			final HIcon[] sampleIcons = new HIcon[]{gui.workspace.skin.icon("layerOn"), gui.workspace.skin.icon("composite")};
			grid.add(new HToggleButton(root, sampleIcons[0], 4, 4) {
				@Override
				public String getDescription() {
					return "Enable composite mode to fill based on the complete image, disable to use the active layer only.";
				}

				@Override
				public boolean setChecked(boolean checked) {
					settings.sampleComposite = checked;
					regenFunc.run();
					return true;
				}

				@Override
				public boolean isChecked() {
					return settings.sampleComposite;
				}

				@Override
				public HIcon getIcon() {
					return sampleIcons[isChecked() ? 1 : 0];
				}
			}, 2, y);
		}

		++y;

		final HIcon[] globalIcons = new HIcon[]{gui.workspace.skin.icon("globalOff"), gui.workspace.skin.icon("globalOn")};
		{ // Row 1
			grid.add(new HText(root, "Tolerance"), 0, y);
			grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.00") {
				@Override
				public void setValue(double value) {
					// Tolerance is kept in the range 0..1 whatever the editor sends.
					settings.tolerance = Clamp.clamp((float)value, 0, 1);
					regenFunc.run();
				}

				@Override
				public double getValue() {
					return settings.tolerance;
				}
			}, 1, y);

			grid.add(new HToggleButton(root, globalIcons[0], 4, 4) {
				@Override
				public String getDescription() {
					return "Enable global fill mode to fill across discontinuities, disable for contiguous fill mode.";
				}

				@Override
				public boolean setChecked(boolean checked) {
					settings.globalFill = checked;
					regenFunc.run();
					return true;
				}

				@Override
				public boolean isChecked() {
					return settings.globalFill;
				}

				@Override
				public HIcon getIcon() {
					return globalIcons[isChecked() ? 1 : 0];
				}
			}, 2, y);
		}

		++y;

		{ // Row 2
			grid.add(new HText(root, "Opacity"), 0, y);
			// The opacity field spans the button column as well, since this row has no toggle.
			grid.add(new HNumberEditor(gui, 1.0, 0.01, "0.00") {
				@Override
				public void setValue(double value) {
					settings.opacity = Clamp.clamp((float)value, 0, 1);
					updateFunc.run();
				}

				@Override
				public double getValue() {
					return settings.opacity;
				}
			}, 1, y, 2, 1);
		}

		++y;

		{ // Row 3
			grid.add(new HText(root, "Limit"), 0, y);
			grid.add(new HNumberEditor(gui, 100.0, 5.0, "####0") {
				@Override
				public boolean isEnabled() {
					return settings.limitEnabled;
				}

				@Override
				public void setValue(double value) {
					settings.limit = Math.max(0, (int)value);
					// Changing the radius while the limit is off cannot change the fill, so no
					// recomputation is requested.
					if (settings.limitEnabled) {
						regenFunc.run();
					}
				}

				@Override
				public double getValue() {
					return settings.limit;
				}
			}, 1, y);

			final HIcon[] limitIcons = new HIcon[]{gui.workspace.skin.icon("limitOff"), gui.workspace.skin.icon("limitOn")};
			grid.add(new HToggleButton(root, globalIcons[0], 4, 4) {
				@Override
				public String getDescription() {
					return "Enable to only fill within the limit distance.";
				}

				@Override
				public boolean setChecked(boolean checked) {
					settings.limitEnabled = checked;
					regenFunc.run();
					return true;
				}

				@Override
				public boolean isChecked() {
					return settings.limitEnabled;
				}

				@Override
				public HIcon getIcon() {
					return limitIcons[isChecked() ? 1 : 0];
				}
			}, 2, y);
		}

		++y;

		return grid;
	}

	@Override
	public boolean adjustParameter(int parameter, int steps) {
		switch (parameter) {
			case 0: // Tolerance
				// Tolerance and opacity move in tenths and snap to the nearest tenth. For example,
				// 0.25 with one step gives round(2.5 + 1) = 4, then 0.4, clamped to 0..1.
				settings.tolerance = Clamp.clamp(Math.round(settings.tolerance * 10 + steps) / 10f, 0, 1);
				return true;
			case 1: // Opacity
				settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10f, 0, 1);
				return true;
			case 2: // Limit :
				// The limit moves one pixel per step and never drops below 0.
				settings.limit = Math.max(0, settings.limit + steps);
				return true;
			default:
				// Parameters other than 0, 1 and 2 are not handled, and false tells the caller so.
				return false;
		}
	}

	@Override
	public String toString() {
		return "Flood Fill";
	}

	@Override
	public double getToolOrder() {
		return 10;
	}

}
