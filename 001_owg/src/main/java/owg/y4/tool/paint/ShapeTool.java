/*
 * Paint tool that turns a left or right mouse press on the canvas into a ShapeEdit, committed
 * inside an undo transaction, and builds that edit from this tool's Settings. The options panel
 * and adjustParameter both write clamped values into that same Settings object, so the next
 * ShapeEdit sees changes made either way. While Ctrl is held, each update goes to the Dropper
 * instead. The five-argument createOptions can fill rows of any grid for any Settings instance,
 * calls editAction after each change and returns the next free row.
 */
package owg.y4.tool.paint;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.util.enumutil.EnumUtil;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.Shape;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.EditSettingsImpl;

public class ShapeTool extends ToolImpl {
	/**
	 * toString returns friendlyName, so wherever a constant is shown as text the label appears,
	 * e.g. OUTLINE_AND_FILL shows as "Fill+Outline".
	 */
	public static enum Mode {
		FILL("Fill"), OUTLINE("Outline"), OUTLINE_AND_FILL("Fill+Outline"),;
		
		public final String friendlyName;
		
		private Mode(String friendlyName) {
			this.friendlyName = friendlyName;
		}
		
		@Override
		public String toString() {
			return friendlyName;
		}
	}
	
	/**
	 * The setters in createOptions and adjustParameter keep opacity and softness in 0..1 and
	 * outlineSize a whole number in 1..256.
	 */
	public static class Settings extends EditSettingsImpl {
		public owg.y4.tool.Shape shape = owg.y4.tool.Shape.RECTANGLE;
		public Mode mode = Mode.OUTLINE_AND_FILL;
		boolean antialiasing = false;
		float softness = 0f;
		float opacity = 1f;
		float outlineSize = 1f;
		public boolean lockWidth, lockHeight;
	}
	
	protected final Settings settings = new Settings();
	public final Palette palette = require(Palette.class);
	public final Dropper dropper = require(Dropper.class);
	public final Workspace workspace = require(Workspace.class);
	
	@Override
	protected boolean hasCtrlDropper() {
		return true;
	}
	
	@Override
	public Settings getSettings() {
		return settings;
	}
	
	@Override
	public HComponent createOptions(BastardGUI gui) {
		// Three columns: labels in column 0, editors in column 1, and the antialias toggle in
		// column 2; wide editors span columns 1 and 2. Column 1 is the only one given a weight
		// here.
		var grid = new HSizedGrid(gui.root, 3, getOptionsHeight());
		grid.xWeights[1] = 1;
		// A no-op editAction is passed because the setters already write straight into this tool's
		// own settings.
		createOptions(gui, settings, grid, 0, () -> {});
		return grid;
	}
	
	/**
	 * Must match the rows createOptions fills: starting at y = 0 it returns 5. Softness and the
	 * antialias toggle share the last row.
	 */
	public int getOptionsHeight() {
		// Shape, mode, outline size, opacity, softness
		return 5;
	}
	
	public int createOptions(BastardGUI gui, Settings settings, HSizedGrid grid, int y, Runnable editAction) {
		var root = grid.root;
		grid.add(new HText(root, "Shape"), 0, y);
		// Each widget reads and writes through the settings parameter, not the field, so the same
		// builder can edit another Settings instance.
		grid.add(new HEnumButton<owg.y4.tool.Shape>(gui, "Rectangular") {
			@Override
			protected void setValue(owg.y4.tool.Shape value) {
				settings.shape = value;
				editAction.run();
			}
			
			@Override
			protected owg.y4.tool.Shape getValue() {
				return settings.shape;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Mode"), 0, y);
		grid.add(new HEnumButton<Mode>(gui, Mode.OUTLINE_AND_FILL.friendlyName) {
			@Override
			protected void setValue(Mode value) {
				settings.mode = value;
				editAction.run();
			}
			
			@Override
			protected Mode getValue() {
				return settings.mode;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Outline Size"), 0, y);
		// Disabled in FILL mode. The value is rounded and then clamped: 3.6 becomes 4, and 0.2
		// rounds to 0 and is raised to 1.
		grid.add(new HNumberEditor(gui, 1d, 1d, "0.00") {
			@Override
			public boolean isEnabled() {
				return settings.mode != Mode.FILL;
			}
			
			@Override
			public double getValue() {
				return settings.outlineSize;
			}
			
			@Override
			public void setValue(double value) {
				settings.outlineSize = Clamp.clamp(Math.round(value), 1f, 256f);
				editAction.run();
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Opacity"), 0, y);
		// Opacity is clamped to 0..1 but not rounded, unlike the outline size.
		grid.add(new HNumberEditor(gui, 1d, .01d, "0.00") {
			@Override
			public double getValue() {
				return settings.opacity;
			}
			
			@Override
			public void setValue(double value) {
				settings.opacity = Clamp.clamp((float) value, 0f, 1f);
				editAction.run();
			}
		}, 1, y);
		y++;
		grid.add(new HText(root, "Softness"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, .01d, "0.00") {
			@Override
			public double getValue() {
				return settings.softness;
			}
			
			@Override
			public void setValue(double value) {
				settings.softness = Clamp.clamp((float) value, 0f, 1f);
				editAction.run();
			}
		}, 1, y);
		// Index 0 is shown when antialiasing is off and index 1 when it is on. getIcon picks by
		// the current flag, so the icon follows the setting without rebuilding the widget.
		HIcon[] antialiasIcons = {
				gui.workspace.skin.icon("pixellated"),
				gui.workspace.skin.icon("antialiased"),
		};
		grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Use antialiasing and subpixel coordinates";
			}
			
			@Override
			public boolean setChecked(boolean checked) {
				settings.antialiasing = checked;
				editAction.run();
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
		}, 2, y);
		// The returned row lets a caller append more rows below: y + 5 for the rows added here.
		y++;
		return y;
	}
	
	@Override
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		// Checked first: while Ctrl is held, no status-bar update, cursor change or edit happens.
		if (workspace.keyboard.down(KeyEvent.VK_CONTROL)) {
			dropper.update(canvasGUI, localMouse);
			return;
		}
		workspace.statusBar.cursor(canvasGUI, localMouse);
		workspace.cursor = workspace.skin.cursors.get("pencil");
		
		// If both buttons report pressed in one update, only the BUTTON1 edit is made. The button
		// is passed so ShapeEdit can tell the two apart. try-with-resources closes the transaction
		// after the commit.
		if (workspace.mouse.pressed(MouseEvent.BUTTON1)) {
			try (final var transaction = canvas.undoMan.openTransaction()) {
				transaction.commit(new ShapeEdit(canvas, this, localMouse, MouseEvent.BUTTON1));
			}
		} else if (workspace.mouse.pressed(MouseEvent.BUTTON3)) {
			try (final var transaction = canvas.undoMan.openTransaction()) {
				transaction.commit(new ShapeEdit(canvas, this, localMouse, MouseEvent.BUTTON3));
			}
		}
	}
	
	@Override
	public boolean adjustParameter(int index, int clicks) {
		// Index 0 steps outline size by whole units. Indexes 1 and 2 step by tenths and snap to
		// tenths: opacity 0.45 gives 4.5 + 1 = 5.5, which rounds to 6 and becomes 0.6.
		switch (index) {
			case 0 -> { // Outline size
				settings.outlineSize = Clamp.clamp(Math.round(settings.outlineSize + clicks), 1f, 256f);
				return true;
			}
			case 1 -> { // Opacity
				settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + clicks) / 10f, 0, 1);
				return true;
			}
			case 2 -> { // Softness
				settings.softness = Clamp.clamp(Math.round(settings.softness * 10 + clicks) / 10f, 0, 1);
				return true;
			}
			case 3 -> { // Shape
				final var values = EnumUtil.getEnumConstants(owg.y4.tool.Shape.class);
				// The ordinal is moved by clicks and passed through clampH against the constant
				// count before indexing the constants array.
				settings.shape = values[Clamp.clampH(settings.shape.ordinal() + clicks, 0, values.length)];
				return true;
			}
		}
		// Any other index returns false, meaning it has no parameter.
		return false;
	}
	
	@Override
	public String toString() {
		return "Shape Tool";
	}
	
	@Override
	public double getToolOrder() {
		return 9;
	}
}
