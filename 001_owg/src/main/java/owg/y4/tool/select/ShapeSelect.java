/*
 * A selection tool that draws a shape into the selection using the blend mode chosen by
 * SelectionToolImpl. It holds shape, feather, antialias and opacity settings and builds option
 * widgets that read and write them directly. Each widget setter clamps its value and then runs a
 * caller-given callback. Mouse wheel style adjustments change feather or opacity through
 * adjustParameter.
 */
package owg.y4.tool.select;

import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.tool.Shape;
import owg.y4.undo.CanvasUndoManager.CanvasTransaction;
import owg.y4.undo.EditSettingsImpl;

public class ShapeSelect extends SelectionToolImpl {

	/**
	 * Upper bound for feather, shared by the feather editor and adjustParameter.
	 */
	public static final int MAX_FEATHER = 0xFF;

	public static class Settings extends EditSettingsImpl{

		public Shape shape = Shape.RECTANGLE;
		public int feather = 0;
		public boolean antialias = false;
		public float opacity = 1;

		public boolean lockWidth, lockHeight;
	}

	protected final Settings settings = new Settings();

	@Override
	public Settings getSettings() {
		return settings;
	}

	@Override
	public HComponent createOptions(BastardGUI gui) {
		// The grid has three columns and getOptionsHeight rows, and column 1 gets all the extra
		// width because only it has a weight.
		HSizedGrid grid = new HSizedGrid(gui.root, 3, getOptionsHeight());
		grid.xWeights[1] = 1;
		// Widgets write to this tool's own settings, so no extra work is needed after a change.
		createOptions(gui, settings, grid, 0, ()->{});
		return grid;
	}

	public int getOptionsHeight() {
		return 3;
	}

	/**
	 * Lays out three rows starting at row y and returns the next free row, so starting at 0
	 * returns 3, which matches getOptionsHeight.
	 */
	public int createOptions(BastardGUI gui, Settings settings, HSizedGrid grid, int y, Runnable editAction) {
		HRoot root = grid.root;
		grid.add(new HText(root, "Shape"), 0, y);
		grid.add(new HEnumButton<Shape>(gui, "Rectangular") {
			@Override
			protected void setValue(Shape value) {
				settings.shape = value;
				editAction.run();
			}
			@Override
			protected Shape getValue() {
				return settings.shape;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Feather"), 0, y);
		grid.add(new HNumberEditor(gui, (double)0, 1, "##0") {
			@Override
			public void setValue(double value) {
				// The cast truncates before clamping, so typing 12.7 stores 12 and 300 stores 255.
				settings.feather = Clamp.clampC((int) value, 0, MAX_FEATHER);
				editAction.run();
			}
			@Override
			public double getValue() {
				return settings.feather;
			}
		}, 1, y, 1, 1);
		// Index 0 is the pixellated icon and index 1 the antialiased one, picked by getIcon from
		// the current setting.
		HIcon[] antialiasIcons = {workspace.skin.icon("pixellated"), workspace.skin.icon("antialiased")};
		grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Use antialiasing and subpixel coordinates";
			}
			@Override
			public boolean setChecked(boolean checked) {
				settings.antialias = checked;
				editAction.run();
				return true;
			}
			@Override
			public boolean isChecked() {
				return settings.antialias;
			}
			@Override
			public HIcon getIcon() {
				return antialiasIcons[settings.antialias ? 1 : 0];
			}
		}, 2, y, 1, 1);
		y++;
		grid.add(new HText(root, "Opacity"), 0, y);
		grid.add(new HNumberEditor(gui, (double)1, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				// Opacity is kept between 0 and 1.
				settings.opacity = Clamp.clamp((float) value, 0, 1);
				editAction.run();
			}
			@Override
			public double getValue() {
				return settings.opacity;
			}
		}, 1, y, 2, 1);
		y++;

		return y;
	}

	@Override
	protected void doEdit(CanvasTransaction t, Canvas canvas, Vec2D localMouse, SelectionBlendMode mode) {
		t.commit(new ShapeSelectEdit(canvas, this, localMouse, mode));
	}

	@Override
	public boolean adjustParameter(int parameter, int steps) {
		switch (parameter) {
			case 0:
				settings.feather = Clamp.clampC(settings.feather + steps, 0, MAX_FEATHER);
				return true;
			case 1:
				// Opacity moves in tenths and snaps to the nearest tenth, so 0.43 with one step
				// gives round(5.3) = 5, which is 0.5.
				settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10f, 0, 1);
				return true;
		}
		// Any other parameter index is left alone and reported as not handled.
		return false;
	}

	@Override
	public String toString() {
		return "Shape Select";
	}

	@Override
	public double getToolOrder() {
		return 6;
	}
}
