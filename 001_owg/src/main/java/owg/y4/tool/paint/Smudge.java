/*
 * Smudge painting tool: a left press on the canvas, unless Ctrl is held, commits a SmudgeEdit
 * built from this tool's Settings inside an undo transaction. Holding Ctrl instead sends updates
 * to the Dropper and hides the brush preview. render draws a circle-brush cursor preview at the
 * current size, and the options panel adds a larger preview drawn from size, opacity,
 * antialiasing, softness and step. Both the options grid, whose editors clamp their input, and
 * adjustParameter, which steps values, write the same fields that the next SmudgeEdit reads.
 */
package owg.y4.tool.paint;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class Smudge extends ToolImpl {
	/**
	 * Used both as the Settings starting values and as the matching editors' constructor
	 * arguments, so the two agree.
	 */
	public static final float DEFAULT_OPACITY = 0.9f;
	public static final float DEFAULT_STEP = 0.05f;
	/**
	 * The setters below keep size a whole number in 1..256 and opacity, softness and step in 0..1.
	 * varySize and varyOpacity are only toggled by the tablet buttons.
	 */
	public static class Settings extends EditSettingsImpl {
		public boolean antialiasing = false;
		public float softness = 1;
		public float opacity = DEFAULT_OPACITY;
		public boolean varyOpacity = false;
		public float size = 1;
		public boolean varySize = true;
		public float step = DEFAULT_STEP;
	}
	
	public final Workspace workspace = require(Workspace.class);
	public final Palette palette = require(Palette.class);
	public final Dropper dropper = require(Dropper.class);
	public final Settings settings = new Settings();
	
	public Smudge() {
	}

	@Override
	protected boolean hasCtrlDropper() {
		return true;
	}

	@Override
	public EditSettings getSettings() {
		return settings;
	}

	@Override
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		if (workspace.keyboard.down(KeyEvent.VK_CONTROL)) {
			dropper.update(canvasGUI, localMouse);
			return;
		}
		workspace.statusBar.cursor(canvasGUI, localMouse);
		workspace.cursor = workspace.skin.cursors.get("pencil");

		// Only the left button starts a smudge; a right press does nothing here.
		if (workspace.mouse.pressed(MouseEvent.BUTTON1)) {
				try (var transaction = canvas.undoMan.openTransaction()) {
					transaction.commit(new SmudgeEdit(canvas, this, localMouse, MouseEvent.BUTTON1));
				}
		}
	}
	
	@Override
	public void render(CanvasGUI canvasGUI, Transform2D t) {
		// Skipped while Ctrl is held, matching update, which hands control to the dropper then.
		if (!workspace.keyboard.down(KeyEvent.VK_CONTROL)) {
			CircleBrush.renderPreview(canvasGUI, t, settings.size, settings.antialiasing);
		}
	}
	
	@Override
	public HComponent createOptions(BastardGUI gui) {
		var root = gui.root;
		// One row more than getOptionsHeight, for the preview below the four settings rows.
		var grid = new HSizedGrid(root, 3, getOptionsHeight() + 1);
		// Reads settings on every paint, so the preview follows each change without being rebuilt.
		var preview = new HComponent(root) {
			@Override
			public void paint(HGraphics g) {
				CircleBrush.renderPreview(g, bounds, settings.size, settings.opacity, settings.antialiasing, settings.softness, settings.step);
			};
			
			@Override
			public Dimension getPreferredSize() {
				return workspace.skin.dimension(1, 64);
			}
		};
		grid.xWeights[1] = 1;
		// Settings fill rows 0 to 3 and 4 is returned, so the preview spans all three columns on
		// row 4.
		int y = createOptions(grid, 0, settings, () -> {});
		grid.add(preview, 0, y, 3, 1);
		y++;
		return grid;
	}
	
	public int getOptionsHeight() {
		return 4; // size, opacity, softness, step
	}
	
	/**
	 * Unlike ShapeTool, the numeric setters do not call applyFunc; editDone does, so applyFunc
	 * runs when an edit finishes. The toggle buttons call it at once.
	 */
	public int createOptions(HSizedGrid grid, int y, Settings settings, Runnable applyFunc) {
		var root = grid.root;
		// size
		grid.add(new HText(root, "Size"), 0, y, 1, 1);
		grid.add(new HNumberEditor(root, workspace, 1d, 1d, "##0") {
			@Override
			public void setValue(double v) {
				// Rounded and then clamped: 2.5 becomes 3, and 0 is raised to 1.
				settings.size = Clamp.clamp(Math.round(v), 1f, 256f);
			}
			@Override
			public double getValue() {
				return settings.size;
			}
			
			@Override
			protected void editDone() {
				applyFunc.run();
			}
		}, 1, y, 1, 1);
		// The third column of the size and opacity rows holds a toggle for tablet pressure.
		grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
			@Override
			public String getDescription() {
				return "Vary size with tablet pressure";
			}
			
			@Override
			public boolean setChecked(boolean checked) {
				settings.varySize = checked;
				applyFunc.run();
				return true;
			}
			
			@Override
			public boolean isChecked() {
				return settings.varySize;
			}
		}, 2, y, 1, 1);
		y++;
		// opacity
		grid.add(new HText(root, "Opacity"), 0, y, 1, 1);
		grid.add(new HNumberEditor(root, workspace, (double) DEFAULT_OPACITY, 0.01, "0.00") {
			@Override
			public void setValue(double v) {
				settings.opacity = Clamp.clamp((float) v, 0, 1);
			}
			@Override
			public double getValue() {
				return settings.opacity;
			}
			
			@Override
			protected void editDone() {
				applyFunc.run();
			}
		}, 1, y, 1, 1);
		grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
			@Override
			public String getDescription() {
				return "Vary opacity with tablet pressure";
			}
			
			@Override
			public boolean setChecked(boolean checked) {
				settings.varyOpacity = checked;
				applyFunc.run();
				return true;
			}
			
			@Override
			public boolean isChecked() {
				return settings.varyOpacity;
			}
		}, 2, y, 1, 1);
		y++;
		// softness
		grid.add(new HText(root, "Softness"), 0, y, 1, 1);
		grid.add(new HNumberEditor(root, workspace, 1d, 0.01, "0.00") {
			@Override
			public void setValue(double v) {
				settings.softness = Clamp.clamp((float) v, 0, 1);
			}
			@Override
			public double getValue() {
				return settings.softness;
			}
			
			@Override
			protected void editDone() {
				applyFunc.run();
			}
		}, 1, y, 1, 1);
		// Index 0 is shown when antialiasing is off and index 1 when it is on; getIcon picks
		// between them from the current flag.
		HIcon[] antialiasIcons = {
				workspace.skin.icon("pixellated"),
				workspace.skin.icon("antialiased"),
		};
		grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Use antialiasing and subpixel coordinates";
			}
			
			@Override
			public boolean setChecked(boolean checked) {
				settings.antialiasing = checked;
				applyFunc.run();
				return true;
			}
			
			@Override
			public boolean isChecked() {
				return settings.antialiasing;
			}
			
			@Override
			public HIcon getIcon() {
				return antialiasIcons[settings.antialiasing ? 1 : 0];
			}
		}, 2, y, 1, 1);
		y++;
		// step
		grid.add(new HText(root, "Step"), 0, y, 1, 1);
		grid.add(new HNumberEditor(root, workspace, (double) DEFAULT_STEP, 0.01, "0.00") {
			@Override
			public void setValue(double v) {
				// Step is clamped to 0..1 with no rounding, so small values such as the 0.05
				// default stay as typed.
				settings.step = Clamp.clamp((float) v, 0, 1);
			}
			@Override
			public double getValue() {
				return settings.step;
			}
			
			@Override
			protected void editDone() {
				applyFunc.run();
			}
		}, 1, y, 1, 1);
		y++;
		// Returns y + 4 so a caller can place more rows below, as createOptions does with the
		// preview.
		return y;
	}
	
	@Override
	public boolean adjustParameter(int index, int clicks) {
		// Indexes 1 to 3 snap to tenths. Step 0.05 with one click gives 0.5 + 1 = 1.5, which
		// rounds to 2 and becomes 0.2. With -1 it gives -0.5, which Math.round takes to 0, so the
		// step becomes 0.
		switch (index) {
			case 0 -> { // Brush size
				settings.size = Clamp.clamp(Math.round(settings.size + clicks), 1f, 256f);
				return true;
			}
			case 1 -> { // Brush opacity
				settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + clicks) / 10f, 0, 1);
				return true;
			}
			case 2 -> { // Brush softness
				settings.softness = Clamp.clamp(Math.round(settings.softness * 10 + clicks) / 10f, 0, 1);
				return true;
			}
			case 3 -> { // Brush step
				settings.step = Clamp.clamp(Math.round(settings.step * 10 + clicks) / 10f, 0, 1);
				return true;
			}
		}
		// Any other index returns false, meaning it has no parameter.
		return false;
	}

	@Override
	public String toString() {
		return "Smudge";
	}

	@Override
	public double getToolOrder() {
		return 14;
	}

}
