/*
 * Provides the lasso selection tool: its settings, its options panel, the shortcut for adjusting
 * parameters, and a LassoSelectEdit on each use. The panel has a freehand / point-to-point toggle
 * followed by rows from the shared createOptions. That method takes any Settings and a callback
 * that runs after each change. The tool's own panel passes a no-op callback.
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
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class LassoSelect extends SelectionToolImpl {

	public static class Settings extends EditSettingsImpl {
		boolean freehand = false;
		int feather = 0;
		boolean antialias = false;
		float opacity = 1.0f;
	}

	public final Settings settings = new Settings();

	@Override
	public EditSettings getSettings() {
		return settings;
	}

	@Override
	public double getToolOrder() {
		return 7;
	}

	@Override
	public HComponent createOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// The extra row holds the freehand toggle above the getOptionsHeight rows that
		// createOptions adds.
		HSizedGrid grid = new HSizedGrid(root, 3, 1 + getOptionsHeight());
		grid.xWeights[1] = 1;
		int y = 0;
		grid.add(new HToggleButton(root, "Point to Point") {
			@Override
			public boolean setChecked(boolean checked) {
				settings.freehand = checked;
				return true;
			}

			@Override
			public boolean isChecked() {
				return settings.freehand;
			}

			@Override
			public String getText() {
				return settings.freehand ? "Freehand" : "Point to Point";
			}
		}, 0, y, 3, 1);
		y++;
		// The no-op callback means changes here only update the tool's settings, with nothing
		// re-run.
		y = createOptions(gui, settings, grid, y, () -> {});
		return grid;
	}

	/**
	 * Must match the number of rows createOptions adds: feather with antialias, then opacity.
	 */
	public int getOptionsHeight() {
		return 2;
	}

	/**
	 * Adds the shared rows at row y and returns the next free row. editAction runs after each
	 * value is stored, so a caller can reapply an existing edit.
	 */
	public int createOptions(BastardGUI gui, Settings settings, HSizedGrid grid, int y, Runnable editAction) {
		HRoot root = grid.root;
		grid.add(new HText(root, "Feather"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1, "##0") {
			@Override
			public void setValue(double value) {
				// Feather is truncated to an int and kept within 0 to 255.
				settings.feather = Clamp.clampC((int)value, 0, 255);
				editAction.run();
			}

			@Override
			public double getValue() {
				return settings.feather;
			}
		}, 1, y, 1, 1);
		HIcon[] antialiasIcons = { workspace.skin.icon("pixellated"), workspace.skin.icon("antialiased") };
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
		grid.add(new HNumberEditor(gui, 1.0, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				settings.opacity = Clamp.clamp((float) value, 0.0f, 1.0f);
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
	protected void doEdit(CanvasUndoManager.CanvasTransaction t, Canvas canvas, Vec2D localMouse, SelectionBlendMode mode) {
		t.commit(new LassoSelectEdit(canvas, this, localMouse, mode));
	}

	@Override
	public boolean adjustParameter(int parameter, int steps) {
		switch (parameter) {
			case 0:
				settings.feather = Clamp.clampC(settings.feather + steps, 0, 255);
				return true;
			case 1:
				settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10.0f, 0.0f, 1.0f);
				return true;
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		return "Lasso Select";
	}
}
