/*
 * Owns the shared text settings and the system font list, builds the option widgets used both by
 * the tool panel and by an open TextEdit, and turns clicks into canvas edits. A fresh press either
 * moves or drops the current selection, or clears it and opens a TextEdit at the mouse, all inside
 * one undo transaction. The font list is static and filled when the class loads.
 */
package owg.y4.tool;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;
import owg.bastardgui.HComponent;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HHBox;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.util.compass.Compass;
import owg.util.math.Clamp;
import owg.util.math.Modulo;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.ClearSelectionEdit;
import owg.y4.canvas.DefloatEdit;
import owg.y4.canvas.FloatEdit;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HDropDownButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.paint.Dropper;
import owg.y4.tool.select.FloatingMoveEdit;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettingsImpl;

public class TextTool extends ToolImpl {

	public static final int MIN_SIZE = 1;
	public static final int MAX_SIZE = 1024;

	/**
	 * Text options; input holds one string per line, and style holds AWT Font style bits combined
	 * with bitwise or.
	 */
	public static class Settings extends EditSettingsImpl {
		String family = "";
		int size = 12;
		int style = Font.PLAIN;
		Compass alignment = Compass.CENTER;
		public boolean antialiasing = false;
		boolean fill = true;
		String[] input = { "" };
	}

	/* Tool Members */
	public final Palette palette;
	public final Dropper dropper;
	public Settings settings = new Settings();
	/**
	 * One Font per family, with fontMap giving each family's index in fonts; both are static and
	 * shared by every instance, and must be changed together.
	 */
	public static final ArrayList<Font> fonts = new ArrayList<>();
	public static final HashMap<String, Integer> fontMap = new HashMap<>();

	static {
		refreshFonts();
	}

	{
		// Palette supplies the colour of a new TextEdit; dropper takes over frames where Ctrl is
		// held.
		palette = require(Palette.class);
		dropper = require(Dropper.class);
	}

	/* Tool Interface */
	@Override
	protected boolean hasCtrlDropper() {
		return true;
	}

	@Override
	public Settings getSettings() {
		return settings;
	}

	/* Public Members */
	public static void refreshFonts() {
		// Keeps only the first font the environment lists for each family, so a family with
		// several faces adds a single entry.
		Font allFonts[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		fonts.clear();
		fontMap.clear();
		for (Font f : allFonts) {
			String fam = f.getFamily();
			if (!fontMap.containsKey(fam)) {
				fontMap.put(fam, fonts.size());
				fonts.add(f);
			}
		}
	}

	public int getOptionsHeight() {
		return 4;
	}

	/**
	 * Adds four rows from row y, matching getOptionsHeight, and returns the next free row: font
	 * family, size with style toggles, the alignment grid and the text area. Each widget writes
	 * into the given settings and then runs editAction, a no-op for the tool panel and reapply for
	 * an open edit.
	 */
	public int createOptions(BastardGUI gui, HSizedGrid grid, Settings settings, int y, Runnable editAction) {
		HRoot root = gui.root;
		grid.add(new HDropDownButton(gui, "Times New Roman") {

			@Override
			protected void setSelectedIndex(int index) {
				settings.family = fonts.get(index).getFamily();
				editAction.run();
			}

			@Override
			protected int getUpperBound() {
				return fonts.size();
			}

			@Override
			protected String getText(int index) {
				return fonts.get(index).getFamily();
			}

			// A family missing from the map, such as the empty default, shows as the first font.
			@Override
			protected int getSelectedIndex() {
				Integer i = fontMap.get(settings.family);
				return i == null ? 0 : i;
			}
		}, 0, y, 3, 1);
		y++;
		HHBox sp = new HHBox(root);
		sp.setInsets(0);
		sp.spacing = 0;
		sp.add(new HNumberEditor(gui, 12.0, 1, "0") {
			@Override
			public void setValue(double value) {
				// Typed sizes are clamped to 1..1024.
				settings.size = Clamp.clampC((int) value, MIN_SIZE, MAX_SIZE);
				editAction.run();
			}

			@Override
			public double getValue() {
				return settings.size;
			}

		}, 1);
		sp.add(new HEmpty(root, gui.skin().dimension(8, 0)));
		sp.add(new HToggleButton(root, gui.skin().icon("textBold"), 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle bold text";
			}

			@Override
			public boolean setChecked(boolean checked) {
				// Sets or clears only the bold bit, so italic is kept.
				if (checked)
					settings.style |= Font.BOLD;
				else settings.style &= ~Font.BOLD;
				editAction.run();
				return true;
			}

			@Override
			public boolean isChecked() {
				if ((settings.style & Font.BOLD) != 0) return true;
				else return false;
			}
		});
		sp.add(new HToggleButton(root, gui.skin().icon("textItalic"), 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle italic text";
			}

			@Override
			public boolean setChecked(boolean checked) {
				if (checked)
					settings.style |= Font.ITALIC;
				else settings.style &= ~Font.ITALIC;
				editAction.run();
				return true;
			}

			@Override
			public boolean isChecked() {
				if ((settings.style & Font.ITALIC) != 0) return true;
				else return false;
			}
		});
		final HIcon antialiasIcons[] = { gui.skin().icon("pixellated"), gui.skin().icon("antialiased") };
		sp.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle text antialiasing";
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
		});
		final HIcon fillIcons[] = { gui.skin().icon("textEmpty"), gui.skin().icon("textFill") };
		sp.add(new HToggleButton(root, fillIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle text fill, disable to create a selection only";
			}

			@Override
			public boolean setChecked(boolean checked) {
				settings.fill = checked;
				editAction.run();
				return true;
			}

			@Override
			public boolean isChecked() {
				return settings.fill;
			}

			@Override
			public HIcon getIcon() {
				return fillIcons[settings.fill ? 1 : 0];
			}
		});
		grid.add(sp, 0, y, 3, 1);
		y++;
		grid.add(new HText(root, "Alignment"), 0, y);
		HSizedGrid table = new HSizedGrid(root, 3, 3);
		table.setInsets(0);
		// Gives the first nine Compass values to the 3 by 3 grid in row order; setChecked returns
		// false for the alignment already chosen, so reselecting it changes nothing.
		Compass alignments[] = Compass.values();
		int i = 0;
		for (int dy = 0; dy < 3; dy++)
			for (int dx = 0; dx < 3; dx++) {
				Compass val = alignments[i];
				table.add(new HToggleButton(root, gui.skin().icon("compass" + val.shorthand), 4, 4) {
					@Override
					public boolean setChecked(boolean checked) {
						if (settings.alignment == val) return false;
						settings.alignment = val;
						editAction.run();
						return true;
					}

					@Override
					public boolean isChecked() {
						if (settings.alignment == val) return true;
						else return false;
					}

				}, dx, dy);
				i++;
			}
		grid.add(table, 1, y, 2, 1);
		y++;
		grid.add(new HTextArea(gui.root, gui.workspace, "A\nB\nC\nD") {
			{
				multiline = true;
			}

			@Override
			public void setText(String[] text) {
				settings.input = text;
				editAction.run();
			}

			@Override
			public String[] getText() {
				return settings.input;
			}
		}, 0, y, 3, 1);
		// The text area row takes all extra vertical space.
		grid.yWeights[y] = 1;
		y++;
		return y;
	}

	@Override
	public HComponent createOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 3, getOptionsHeight());
		grid.xWeights[1] = 1;
		// The panel edits the tool's settings directly, so nothing needs re-rendering.
		createOptions(gui, grid, settings, 0, () -> {
		});
		return grid;
	}

	/* Tool Members */
	@Override
	public boolean adjustParameter(int parameter, int steps) {
		// Parameter 0 steps the size, clamped to 1..1024; parameter 1 steps through the font list
		// from index 0 when the family is unknown, wrapped by Modulo.mod over the list size; any
		// other parameter returns false.
		switch (parameter) {
		case 0:
			settings.size = Clamp.clampC(settings.size + steps, MIN_SIZE, MAX_SIZE);
			return true;
		case 1: {
			Integer i = fontMap.get(settings.family);
			int j = Modulo.mod((i == null ? 0 : i) + steps, 0, fonts.size());
			settings.family = fonts.get(j).getFamily();
			return true;
		}
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return "Text Tool";
	}

	@Override
	public double getToolOrder() {
		return 10;
	}

	/**
	 * Holding Ctrl hands the frame to the dropper. On a fresh left or right press with a selection
	 * or floating layer and Shift up, left floats the selection if needed and starts a floating
	 * move, while right defloats and clears it. Otherwise the press defloats, clears the selection
	 * and opens a TextEdit at the mouse, coloured from the pressed button, all in one transaction.
	 */
	@Override
	@SneakyThrows
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
		Workspace workspace = canvasGUI.workspace;
		// Key code 17 is Ctrl, 16 is Shift; mouse button 1 is left, 3 is right
		if (workspace.keyboard.down(17)) {
			dropper.update(canvasGUI, localMouse);
			return;
		}
		workspace.statusBar.cursor(canvasGUI, localMouse);
		boolean lb = workspace.mouse.pressing(1);
		boolean rb = workspace.mouse.pressing(3);
		if (lb || rb) {
			try (CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()) {
				boolean selectionOp = (!canvas.selection.isEmpty() || canvas.hasFloatingLayer())
						&& !workspace.keyboard.down(16);
				if (selectionOp) {
					workspace.cursor = workspace.skin.cursors.move;
					if (lb) {
						if (!canvas.hasFloatingLayer()) {
							t.commit(new FloatEdit(canvas));
						}
						t.commit(new FloatingMoveEdit(canvas, this, localMouse, 1));
					} else if (rb && (!canvas.selection.isEmpty() || canvas.hasFloatingLayer())) {
						if (canvas.hasFloatingLayer()) {
							t.commit(new DefloatEdit(canvas));
						}
						if (!canvas.selection.isEmpty()) {
							t.commit(new ClearSelectionEdit(canvas));
						}
					}
				} else {
					workspace.cursor = workspace.skin.cursors.text;
					if (canvas.hasFloatingLayer()) {
						t.commit(new DefloatEdit(canvas));
					}
					if (!canvas.selection.isEmpty()) {
						t.commit(new ClearSelectionEdit(canvas));
					}
					t.commit(new TextEdit(canvas, this, localMouse, lb ? 1 : 3));
				}
			}
		}
	}
}
