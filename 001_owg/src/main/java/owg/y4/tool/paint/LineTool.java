/*
 * Drives a line and polyline drawing tool: it builds an options panel bound to one shared Settings
 * object and turns each mouse press on the canvas into a LineEdit committed inside an undo
 * transaction. The same row-building method also serves an existing edit; when given one, each
 * setter calls revalidate on that edit after changing settings. Holding Ctrl hands mouse handling
 * to the dropper and hides the brush preview. adjustParameter lets numbered controls step size,
 * opacity, softness and arrow size within the same bounds the editors use.
 */
package owg.y4.tool.paint;

import lombok.SneakyThrows;
import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.tool.ToolManager;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class LineTool extends ToolImpl {
	
	public static final double MITER_LIMIT = 4;
	/**
	 * Upper bound for arrowSize, shared by the Arrow Size editor and adjustParameter.
	 */
	public static final float MAX_ARROW_SIZE = 128;
	
	/**
	 * poly and loop are read by the option rows: loop disables the gradient toggle and the Arrow
	 * Size editor, and hides the sharp-ends button when an edit is given.
	 */
	public enum Mode {
		LINE("Line", false, false),
		POLYLINE("Polyline", true, false),
		POLYLINE_LOOP("Polyline loop", true, true);
		
		public final String friendlyName;
		public final boolean poly, loop;
		
		private Mode(String friendlyName, boolean poly, boolean loop) {
			this.friendlyName = friendlyName;
			this.poly = poly;
			this.loop = loop;
		}
		
		@Override
		public String toString() { return friendlyName; }
	}
	
	public enum Shape {
		ROUNDED("Rounded"),
		ANGULAR("Angular");
		
		public final String friendlyName;
		
		private Shape(String friendlyName) {
			this.friendlyName = friendlyName;
		}
		
		@Override
		public String toString() { return friendlyName; }
	}
	
	/**
	 * Mutable state read and written directly by the option widgets and adjustParameter; update
	 * passes the tool itself to each new LineEdit.
	 */
	public static class Settings extends EditSettingsImpl {
		public Mode mode = Mode.LINE;
		public Shape shape = Shape.ROUNDED;
		public boolean antialiasing = false;
		public float softness = 0f;
		public boolean gradient = false;
		public float opacity = 1f;
		public float size = 10;
		public float arrowSize = 0;
		public BlendModeID lmbBM = CoreBlendModes.SRC_OVER.id();
		public BlendModeID rmbBM = CoreBlendModes.SRC_OVER.id();
	}
	
	public final Workspace workspace = require(Workspace.class);
	
	public final Palette palette = require(Palette.class);
	public final Dropper dropper = require(Dropper.class);
	public final Settings settings = new Settings();
	
	@Override
	protected boolean hasCtrlDropper() { return true; }
	
	@Override
	public EditSettings getSettings() { return settings; }
	
	@Override
	public HComponent createOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// Rows come to 3 + 5 = 8: the Mode row, the five rows from the shared createOptions, and
		// the two blend mode rows.
		HSizedGrid grp = new HSizedGrid(root, 3, 3 +getOptionsHeight());
		// Only column 1 has weight, so it takes the extra width while the label and icon columns
		// stay narrow.
		grp.xWeights[1] = 1;
		int y = 0;
		
		grp.add(new HText(root, "Mode"), 0, y);
		grp.add(new HEnumButton<Mode>(gui, Mode.POLYLINE_LOOP.friendlyName) {
			@Override
			protected void setValue(Mode value) { settings.mode = value; }
			@Override
			protected Mode getValue() { return settings.mode; }
		}, 1,y, 2,1);
		y++;
		
		// A null edit means these rows change only the tool's settings and trigger no revalidate.
		y = createOptions(gui, grp, y, settings, null);
		
		grp.add(new HText(root, "LMB BM"), 0, y);
		grp.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode") {
			@Override
			public String getDescription() {
				return "The blending mode to use when drawing with the left mouse button";
			}
			@Override
			protected void setValue(BlendModeID value) { settings.lmbBM = value; }
			@Override
			protected BlendModeID getValue() { return settings.lmbBM; }
		}, 1,y, 2,1);
		y++;
		
		grp.add(new HText(root, "RMB BM"), 0, y);
		grp.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode") {
			@Override
			public String getDescription() {
				return "The blending mode to use when drawing with the right mouse button";
			}
			@Override
			protected void setValue(BlendModeID value) { settings.rmbBM = value; }
			@Override
			protected BlendModeID getValue() { return settings.rmbBM; }
		}, 1,y, 2,1);
		y++;
		
		return grp;
	}
	
	/**
	 * Must equal the number of rows createOptions adds (Shape, Size, Opacity, Softness, Arrow
	 * Size), or the grid built above is sized wrong.
	 */
	public int getOptionsHeight() { return 5; }
	
	
	/**
	 * Adds rows starting at y into column 0 (labels) and columns 1–2 (controls) and returns the
	 * next free row index.
	 */
	public int createOptions(BastardGUI gui, HSizedGrid grp, int y, Settings settings, LineEdit edit) {
		HRoot root = gui.root;
		
		grp.add(new HText(root, "Shape"), 0, y);
		grp.add(new HEnumButton<Shape>(gui, Shape.ANGULAR.friendlyName) {
			@Override
			protected void setValue(Shape value) {
				settings.shape = value;
				if (edit != null) edit.revalidate();
			}
			@Override
			protected Shape getValue() { return settings.shape; }
		}, 1,y, 2,1);
		y++;
		
		// The sharp-ends button is added only when an edit is given and the mode does not loop.
		boolean sharpEdits = edit != null && !settings.mode.loop;
		
		grp.add(new HText(root, "Size"), 0, y);
		grp.add(new HNumberEditor(gui, 1.0, 1.0, "0.00") {
			@Override
			public double getValue() { return settings.size; }
			@Override
			public void setValue(double value) {
				// Rounded to a whole number, then clamped to 1..256; e.g. 3.6 becomes 4 and 300
				// becomes 256.
				settings.size = Clamp.clamp(Math.round(value), 1, 256);
				if (edit != null) edit.revalidate();
			}
		}, 1,y, sharpEdits? 1 : 2,1);
		
		if (sharpEdits) {
			HIcon[] sharpIcons = {
				workspace.skin.icon("sharpNone"),
				workspace.skin.icon("sharpStart"),
				workspace.skin.icon("sharpEnd"),
				workspace.skin.icon("sharpBoth")
			};
			// The icon index treats sharpStart as 1 and sharpEnd as 2, so both sharp selects index
			// 3.
			grp.add(new HButton(root, sharpIcons[0], 4,4) {
				// Cycles through which line ends are drawn sharp
				@Override
				protected boolean fire() {
					// A single line cycles none → start → end → none and never reaches both ends
					// sharp.
					if (settings.mode == Mode.LINE) {
						if (edit.sharpStart) {
							edit.sharpEnd = true;
							edit.sharpStart = false;
						}else if (edit.sharpEnd) {
							edit.sharpEnd = false;
						}else {
							edit.sharpStart = true;
						}
					}else {
						// Polylines cycle none → start → end → both → none.
						if (edit.sharpStart) {
							if (edit.sharpEnd) {
								edit.sharpStart = false;
								edit.sharpEnd = false;
							}else {
								edit.sharpStart = false;
								edit.sharpEnd = true;
							}
						}else {
							if (edit.sharpEnd) {
								edit.sharpStart = true;
							}else {
								edit.sharpStart = true;
							}
						}
					}
					// revalidate runs after every change so the edit reflects the new sharp flags.
					edit.revalidate();
					return true;
				}
				@Override
				public HIcon getIcon() {
					int sharpIcon;
					if (edit.sharpStart) {
						sharpIcon = edit.sharpEnd? 3 : 1;
					}else {
						sharpIcon = edit.sharpEnd? 2 : 0;
					}
					return sharpIcons[sharpIcon];
				}
			}, 2, y);
		}
		y++;
		
		// The gradient toggle is shown unless an edit is given in POLYLINE_LOOP mode; without it
		// the opacity editor spans both control columns.
		boolean globalPalette = edit == null || settings.mode != Mode.POLYLINE_LOOP;
		
		grp.add(new HText(root, "Opacity"), 0, y);
		grp.add(new HNumberEditor(gui, 1.00, 0.01, "0.00") {
			@Override
			public double getValue() { return settings.opacity; }
			@Override
			public void setValue(double value) {
				// Clamped to 0..1 without rounding.
				settings.opacity = Clamp.clamp((float)value, 0, 1);
				if (edit != null) edit.revalidate();
			}
		}, 1,y, globalPalette? 1 : 2,1);
		
		if (globalPalette) {
			HIcon[] gradientIcons = {gui.workspace.skin.icon("singleColor"), gui.workspace.skin.icon("gradient")};
			grp.add(new HToggleButton(root, gradientIcons[0], 4,4) {
				@Override
				public String getDescription() {
					return "Use gradient from secondary to primary color along the line";
				}
				@Override
				public boolean isEnabled() { return !settings.mode.loop; }
				@Override
				public boolean setChecked(boolean checked) {
					settings.gradient = checked;
					if (edit != null) edit.revalidate();
					return true;
				}
				@Override
				public boolean isChecked() { return settings.gradient; }
				@Override
				public HIcon getIcon() { return gradientIcons[settings.gradient? 1 : 0]; }
			}, 2, y);
		}
		y++;
		
		grp.add(new HText(root, "Softness"), 0, y);
		grp.add(new HNumberEditor(gui, 0.00, 0.01, "0.00") {
			@Override
			public double getValue() { return settings.softness; }
			@Override
			public void setValue(double value) {
				settings.softness = Clamp.clamp((float)value, 0, 1);
				if (edit != null) edit.revalidate();
			}
		}, 1,y);
		HIcon[] antialiasIcons = {gui.workspace.skin.icon("pixellated"), gui.workspace.skin.icon("antialiased")};
		grp.add(new HToggleButton(root, antialiasIcons[0], 4,4) {
			@Override
			public String getDescription() {
				return "Use antialiasing and subpixel coordinates";
			}
			@Override
			public boolean setChecked(boolean checked) {
				settings.antialiasing = checked;
				if (edit != null) edit.revalidate();
				return true;
			}
			@Override
			public boolean isChecked() { return settings.antialiasing; }
			@Override
			public HIcon getIcon() { return antialiasIcons[settings.antialiasing? 1 : 0]; }
		}, 2, y);
		y++;
		
		grp.add(new HText(root, "Arrow Size"), 0, y);
		grp.add(new HNumberEditor(gui, 0.00, 1, "0.00") {
			@Override
			public double getValue() { return settings.arrowSize; }
			@Override
			public void setValue(double value) {
				// Rounded to a whole number and clamped to 0..MAX_ARROW_SIZE; e.g. 140.4 becomes
				// 128.
				settings.arrowSize = Clamp.clamp((float)Math.round(value), 0, MAX_ARROW_SIZE);
				if (edit != null) edit.revalidate();
			}
			@Override
			public boolean isEnabled() { return !settings.mode.loop; }
		}, 1,y, 2,1);
		y++;
		
		return y;
	}
	
	@Override
	public double getToolOrder() { return 4; }
	
	@Override
	public String toString() { return "Line Tool"; }
	
	@SneakyThrows
	@Override
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		// 17 = Ctrl, 16 = Shift, 18 = Alt
		if (workspace.keyboard.down(17)) {
			// While Ctrl is held the dropper takes the mouse and no line is started.
			dropper.update(canvasGUI, localMouse);
		}else {
			workspace.statusBar.cursor(canvasGUI, localMouse);
			workspace.cursor = workspace.skin.cursors.get("pencil");
			// Checks mouse button 1, then mouse button 3
			for (int mouseButton = 1; mouseButton != 4; mouseButton = mouseButton==1?3:4) {
				// The break stops after the first pressed button, so if buttons 1 and 3 are
				// pressed together, button 1 wins.
				if (workspace.mouse.pressed(mouseButton)) {
					// Try-with-resources closes the transaction even if building the LineEdit
					// throws; @SneakyThrows lets any checked exception propagate undeclared.
					try (CanvasUndoManager.CanvasTransaction transaction =canvas.undoMan.openTransaction()) {
						// Passes the pressed button (1 or 3) along with the Shift (16) and Alt
						// (18) key states read at the moment of the press.
						transaction.commit(new LineEdit(canvas, this, localMouse, mouseButton, workspace.keyboard.down(16), workspace.keyboard.down(18)));
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void render(CanvasGUI canvasGUI, Transform2D off) {
		if (!workspace.keyboard.down(17)) {
			// The preview is skipped while Ctrl is held, matching update handing control to the
			// dropper.
			CircleBrush.renderPreview(canvasGUI, off, settings.size, settings.antialiasing);
		}
	}
	
	@Override
	public boolean adjustParameter(int ctrlID, int move) {
		// Control ids 0–3 map to size, opacity, softness and arrow size; any other id returns
		// false.
		switch (ctrlID) {
		case 0: {
			// Steps by whole units within 1..256, e.g. 10 with move 1 becomes 11.
			settings.size = Clamp.clamp(Math.round(settings.size +move), 1, 256);
			return true;
		}
		case 1: {
			// Steps in tenths: opacity 0.75 with move 1 gives 7.5 + 1 = 8.5, rounded to 9, so 0.9;
			// the clamp keeps it within 0..1.
			settings.opacity = Clamp.clamp( Math.round(settings.opacity*10 +move)/10f, 0, 1);
			return true;
		}
		case 2: {
			// Uses the same tenth-step rounding as opacity, clamped to 0..1.
			settings.softness = Clamp.clamp( Math.round(settings.softness*10 +move)/10f, 0, 1);
			return true;
		}
		case 3: {
			// Whole-unit steps, clamped to 0..MAX_ARROW_SIZE like the editor.
			settings.arrowSize = Clamp.clamp(Math.round(settings.arrowSize +move), 0, MAX_ARROW_SIZE);
			return true;
		}
		}
		return false;
	}
	
}
