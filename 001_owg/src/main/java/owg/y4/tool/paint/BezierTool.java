/*
 * Curve drawing tool: it keeps the Settings used for new curves and builds the options panel. On a
 * left or right mouse press it commits a new BezierEdit through the canvas undo manager, and
 * holding Ctrl turns it into the color dropper. The row-building createOptions(gui, grid, y,
 * settings, edit) is shared: the tool panel passes its own settings and no edit, while a caller
 * with an edit passes that edit's settings and the edit itself, so every change also revalidates
 * the edit and some rows depend on its mode. adjustParameter serves the Alt+wheel shortcut from
 * the options window.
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

public class BezierTool extends ToolImpl{

	/**
	 * Each constant's flags decide which option rows are shown or enabled, and toString gives the
	 * label shown by the mode button.
	 */
	public static enum Mode{
		BEZIER("Bezier", false, false),
		POLYBEZIER("Polybezier", true, false),
		POLYBEZIER_LOOP("Polybezier loop", true, true),
		;
		public final String friendlyName;
		public final boolean poly;
		public final boolean loop;
		private Mode(String friendlyName, boolean poly, boolean loop){
			this.friendlyName = friendlyName;
			this.poly = poly;
			this.loop = loop;
		}
		@Override
		public String toString(){
			return friendlyName;
		}
	}

	public static class Settings extends EditSettingsImpl{
		public Mode mode = Mode.BEZIER;
		public boolean antialiasing = false;
		public float softness = 0;
		public boolean gradient = false;
		public float opacity = 1;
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
	protected boolean hasCtrlDropper(){
		return true;
	}

	@Override
	public EditSettings getSettings(){
		return settings;
	}

	@Override
	public HComponent createOptions(BastardGUI gui){
		HRoot root = gui.root;
		// The grid has 3 columns and 3 + 4 = 7 rows: mode, the four shared rows, and the two blend
		// mode rows. Column 1 takes all spare width.
		HSizedGrid grid = new HSizedGrid(root, 3, 3+getOptionsHeight());
		grid.xWeights[1] = 1;
		int y = 0;

		grid.add(new HText(root, "Mode"), 0, y);
		// It is given the longest of the mode names.
		grid.add(new HEnumButton<Mode>(gui, Mode.POLYBEZIER_LOOP.friendlyName){
			@Override
			protected void setValue(Mode value){
				settings.mode = value;
			}

			@Override
			protected Mode getValue(){
				return settings.mode;
			}
		}, 1, y, 2, 1);
		++y;

		// The tool panel passes no edit, so changes here only update settings; y comes back four
		// rows further on.
		y = createOptions(gui, grid, y, settings, null);

		grid.add(new HText(root, "LMB BM"), 0, y);
		grid.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode"){
			@Override
			public String getDescription(){
				return "The blending mode to use when drawing with the left mouse button";
			}
			@Override
			protected void setValue(BlendModeID value){
				settings.lmbBM = value;
			}
			@Override
			protected BlendModeID getValue(){
				return settings.lmbBM;
			}
		}, 1, y, 2, 1);
		++y;

		grid.add(new HText(root, "RMB BM"), 0, y);
		grid.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode"){
			@Override
			public String getDescription(){
				return "The blending mode to use when drawing with the right mouse button";
			}
			@Override
			protected void setValue(BlendModeID value){
				settings.rmbBM = value;
			}
			@Override
			protected BlendModeID getValue(){
				return settings.rmbBM;
			}
		}, 1, y, 2, 1);
		++y;

		return grid;
	}

	/**
	 * This must equal the number of rows createOptions adds (size, opacity, softness, arrow size),
	 * or the grid built in createOptions(BastardGUI) runs short of rows.
	 */
	public int getOptionsHeight(){
		return 4;
	}

	public int createOptions(BastardGUI gui, HSizedGrid grid, int y, Settings settings, BezierEdit edit){

		final HRoot root = gui.root;

		// The sharpness button appears only when editing an existing single Bezier; then the size
		// editor shrinks to one column to make room.
		final boolean sharpness = edit != null && !settings.mode.poly;
		grid.add(new HText(root, "Size"), 0, y);
		grid.add(new HNumberEditor(gui, 1.0, 1.0, "0.00"){

			@Override
			public double getValue(){
				return settings.size;
			}

			@Override
			public void setValue(double value){
				// Size is rounded to a whole number in 1 to 256, the same range adjustParameter
				// keeps.
				settings.size = Clamp.clamp(Math.round(value), 1f, 256f);
				if(edit != null){
					edit.revalidate();
				}
			}

		}, 1, y, sharpness ? 1 : 2, 1);

		if(sharpness){
			final HIcon[] icons = {
				workspace.skin.icon("sharpNone"),
				workspace.skin.icon("sharpStart"),
				workspace.skin.icon("sharpEnd")
			};
			grid.add(new HButton(root, icons[0], 4, 4){
				@Override
				protected boolean fire(){
					// Cycles the end handle scales: from 1 and 1 it gives 0 and 1, then 1 and 0,
					// then back to 1 and 1. getIcon shows none, start or end for equal, first
					// smaller and first larger. At least one handle is needed.
					final BezierEdit.Handle h0 = edit.handles.get(0), h1 = edit.handles.get(edit.handles.size()-1);
					if(h0.scale == h1.scale){
						h0.scale = 0;
					}else if(h0.scale<h1.scale){
						h0.scale = 1;
						h1.scale = 0;
					}else{
						h1.scale = 1;
					}
					edit.revalidate();
					return true;
				}
				@Override
				public HIcon getIcon(){
					final float s0 = edit.handles.get(0).scale, s1 = edit.handles.get(edit.handles.size()-1).scale;
					final int i = s0 == s1 ? 0 : (s0<s1 ? 1 : 2);
					return icons[i];
				}
			}, 2, y);
		}
		++y;

		// The gradient toggle is left out only when editing a loop; in the tool panel it always
		// shows, but isEnabled greys it out for loop modes.
		final boolean gradient = edit == null || !settings.mode.loop;
		grid.add(new HText(root, "Opacity"), 0, y);
		grid.add(new HNumberEditor(gui, 1.0, 0.01, "0.00"){
			@Override
			public double getValue(){
				return settings.opacity;
			}
			@Override
			public void setValue(double value){
				// Opacity is clamped to 0..1 without rounding, unlike the wheel path, which snaps
				// it to tenths.
				settings.opacity = Clamp.clamp((float)value, 0f, 1f);
				if(edit != null){
					edit.revalidate();
				}
			}
		}, 1, y, gradient ? 1 : 2, 1);

		if(gradient){
			HIcon[] gradientIcons = {
				gui.workspace.skin.icon("singleColor"),
				gui.workspace.skin.icon("gradient")
			};
			grid.add(new HToggleButton(root, gradientIcons[0], 4, 4){
				@Override
				public String getDescription(){
					return "Use gradient from secondary to primary color along the line";
				}
				@Override
				public boolean isEnabled(){
					return !settings.mode.loop;
				}
				@Override
				public boolean setChecked(boolean checked){
					settings.gradient = checked;
					if(edit != null){
						edit.revalidate();
					}
					return true;
				}
				@Override
				public boolean isChecked(){
					return settings.gradient;
				}
				@Override
				public HIcon getIcon(){
					return gradientIcons[settings.gradient ? 1 : 0];
				}
			}, 2, y);
		}
		++y;

		grid.add(new HText(root, "Softness"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.00"){
			@Override
			public double getValue(){
				return settings.softness;
			}
			@Override
			public void setValue(double value){
				settings.softness = Clamp.clamp((float)value, 0f, 1f);
				if(edit != null){
					edit.revalidate();
				}
			}
		}, 1, y);

		HIcon[] antialiasIcons = {
			gui.workspace.skin.icon("pixellated"),
			gui.workspace.skin.icon("antialiased")
		};
		// The antialiasing toggle is always present, in column 2 beside softness.
		grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4){
			@Override
			public String getDescription(){
				return "Use antialiasing and subpixel coordinates";
			}
			@Override
			public boolean setChecked(boolean checked){
				settings.antialiasing = checked;
				if(edit != null){
					edit.revalidate();
				}
				return true;
			}
			@Override
			public boolean isChecked(){
				return settings.antialiasing;
			}
			@Override
			public HIcon getIcon(){
				return antialiasIcons[settings.antialiasing ? 1 : 0];
			}
		}, 2, y);
		++y;

		grid.add(new HText(root, "Arrow Size"), 0, y);
		grid.add(new HNumberEditor(gui, 0.0, 1.0, "0.00"){
			@Override
			public double getValue(){
				return settings.arrowSize;
			}
			@Override
			public void setValue(double value){
				// Arrow size is rounded and clamped to 0..128, and the editor is disabled for loop
				// modes.
				settings.arrowSize = Clamp.clamp(Math.round(value), 0f, 128f);
				if(edit != null){
					edit.revalidate();
				}
			}
			@Override
			public boolean isEnabled(){
				return !settings.mode.loop;
			}
		}, 1, y, 2, 1);
		++y;

		return y;
	}

	@Override
	public double getToolOrder(){
		return 5;
	}

	@Override
	public String toString(){
		return "Curve Tool";
	}

	@Override
	@SneakyThrows
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse){

		// Ctrl held: act as a color dropper
		if(workspace.keyboard.down(17)){
			// Returning here skips the pencil cursor and the status bar update while the dropper
			// is active.
			dropper.update(canvasGUI, localMouse);
			return;
		}

		workspace.statusBar.cursor(canvasGUI, localMouse);
		workspace.cursor = workspace.skin.cursors.get("pencil");

		// Check the left mouse button, then the right one
		for(int btn = 1;; btn = 3){
			if(workspace.mouse.pressed(btn)){
				// Shift and Alt modifiers are passed on to the edit
				try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
					t.commit(new BezierEdit(canvas, this, localMouse, btn,
						workspace.keyboard.down(16),
						workspace.keyboard.down(18)
					));
				}
				return;
			}
			if(btn == 1){
				continue;
			}else{
				return;
			}
		}
	}

	@Override
	public boolean adjustParameter(int parameter, int steps){
		// Size and arrow size move one unit per step; opacity and softness move in tenths and snap
		// to them. For example, opacity 0.53 with +1 gives round(5.3+1)/10 = 0.6. Any other
		// parameter returns false.
		switch(parameter){
			case 0:
				settings.size = Clamp.clamp(Math.round(settings.size+steps), 1f, 256f);
				return true;
			case 1:
				settings.opacity = Clamp.clamp(Math.round(settings.opacity*10+steps)/10f, 0f, 1f);
				return true;
			case 2:
				settings.softness = Clamp.clamp(Math.round(settings.softness*10+steps)/10f, 0f, 1f);
				return true;
			case 3:
				settings.arrowSize = Clamp.clamp(Math.round(settings.arrowSize+steps), 0f, 128f);
				return true;
		}
		return false;
	}

	@Override
	public void render(CanvasGUI gui, Transform2D transform){
		// The brush-size circle preview is hidden while Ctrl switches the tool to the dropper.
		if(!workspace.keyboard.down(17)){
			CircleBrush.renderPreview(gui, transform, settings.size, settings.antialiasing);
		}
	}

}
