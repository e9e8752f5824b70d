/*
 * Runs View and Options menu actions and reads the canvas GUI, tool manager, palette and workspace
 * panel list, partly through private fields. panels() counts the workspace's panels by simple
 * class name, and checked() reads a menu item's checkbox. Toggle checks record the starting state
 * and toggle twice to leave it as it was. frame() and field() are also used by other test classes.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.NewImagePopup;
import owg.y4.color.HSLPalettePlugin;
import owg.y4.gui.workspace.Workspace;
import owg.y4.input.HotkeyEditor;
import owg.y4.menu.MenuItems;
import owg.y4.tool.ToolManager;

/** The View and Options menus: canvas view, panel toggles, layout, tools, palette, navigation. */
class ViewMenuTest {
	@Test
	void zoomRotationAndLocation() throws Exception {
		Canvas c = newImage(512, 384, 0xFF000000);
		CanvasGUI g = gl(() -> canvasManager().getSelectedCanvasGUI());
		assertSame(c, g.canvas);
		action("./View/Zoom In");
		action("./View/Zoom In");
		frame();
		assertEquals(2, g.getZoom());
		// At zoom 2 the title gives the image number, the size 512x384 and a scale of 3x.
		assertTrue(Y4.y4.frame.getTitle().matches("Y4 - Image \\d+ \\(512x384\\) 3x 0.*"), Y4.y4.frame.getTitle());
		for (int i = 0; i < 4; i++) action("./View/Zoom Out");
		frame();
		// the title shows the scale the canvas is drawn at
		assertEquals(0.25, g.getScale());
		assertTrue(Y4.y4.frame.getTitle().contains("(512x384) 1/4x"), Y4.y4.frame.getTitle());
		action("./View/Reset Canvas Zoom");
		assertEquals(0, g.getZoom());
		// Sets the angle straight in the view settings so that the reset has something to undo.
		g.getGUISettings().angle = 1;
		action("./View/Reset Canvas Rotation");
		assertEquals(0, g.getAngle());
		action("./View/Reset Canvas Location");
		Workspace ws = start().plugins.getInstance(Workspace.class);
		// The location is reset to the middle of the desktop, half its size.
		assertEquals(ws.desktop.size.multd(0.5), g.getGUISettings().getLocation().position);
	}

	@Test
	void panelsHideAndShow() throws Exception {
		String[][] panels = {{"./View/Show Layers", "LayerGUI"}, {"./View/Show Minimap", "MinimapGUI"}, {"./View/Show Palette", "PaletteGUI"},
				{"./View/Show Undo History", "HistoryGUI"}, {"./View/Show Tool Options", "ToolOptionsGUI"}, {"./View/Tool Box/Show", "ToolBoxGUI"},
				{"./View/Toolbar/Show", "ToolBarGUI"}};
		for (String[] p : panels) {
			// Counts are expected to be 0 or 1, so 1 - shown is the other state.
			int shown = panels(p[1]);
			assertEquals(shown != 0, checked(p[0]), p[0]);
			action(p[0]);
			frame();
			assertEquals(1 - shown, panels(p[1]), p[0]);
			assertEquals(shown == 0, checked(p[0]), p[0]);
			action(p[0]);
			assertEquals(shown, panels(p[1]), p[0]);
		}
		// Edit Options shows itself on the next update when turned on
		if (checked("./View/Show Edit Options")) action("./View/Show Edit Options");
		frame();
		int shown = panels("EditOptionsGUI");
		action("./View/Show Edit Options");
		frame();
		frame();
		assertEquals(1 - shown, panels("EditOptionsGUI"));
		action("./View/Show Edit Options");
		// hidden, it still comes up while a filter edit is open
		frame();
		assertEquals(0, panels("EditOptionsGUI"));
		newImage(2, 2, 0);
		action("./Colour/Negative");
		frame();
		assertEquals(1, panels("EditOptionsGUI"));
		// Pressing OK in Edit Options ends the filter edit, and the hidden panel goes away again.
		gl(() -> PanelsTest.button(field(canvasManager(), "editOptionsGUI"), "OK").trigger());
		frame();
		assertEquals(0, panels("EditOptionsGUI"));
	}

	@Test
	void layoutResetAndSpacers() throws Exception {
		int spacers = panels("Spacer");
		action("./View/Layout/Add Spacer");
		assertEquals(spacers + 1, panels("Spacer"));
		// Hide Layers and show History, the opposite of what the reset is then expected to give.
		if (panels("LayerGUI") != 0) action("./View/Show Layers");
		if (panels("HistoryGUI") == 0) action("./View/Show Undo History");
		action("./View/Layout/Editing");
		assertTrue(checked("./View/Layout/Editing"));
		action("./View/Layout/Editing");
		action("./View/Layout/Reset");
		frame();
		// After Reset there are exactly two spacers, Layers is shown and History is hidden.
		assertEquals(2, panels("Spacer"));
		assertEquals(1, panels("LayerGUI"));
		assertEquals(0, panels("HistoryGUI"));
		assertTrue(checked("./View/Show Layers"));
		assertFalse(checked("./View/Show Undo History"));
	}

	@Test
	void toolsAndConfigurations() throws Exception {
		ToolManager tm = start().plugins.getInstance(ToolManager.class);
		action("./View/Tools/Shape Select");
		action("./View/Tools/Tool configuration 3");
		assertEquals("Shape Select", tm.getActiveTool().toString());
		// Menu configuration 3 is the zero-based index 2.
		assertEquals(2, tm.getConfigIndex());
		assertTrue(checked("./View/Tools/Tool configuration 3"));
		action("./View/Tools/Hand Tool");
		assertEquals(0, tm.getConfigIndex());
		// testEnablement puts the reason for the disabled item first.
		assertEquals("Tool configuration 2 not available for selected tool", gl(() -> MenuItems.gather("./View/Tools/Tool configuration 2", false, null).testEnablement())[0]);
		// the box is rebuilt for each layout: 16 tools in 6 groups of 3, or in one row
		boolean vertical = tm.settings.toolBoxRotated;
		action("./View/Tool Box/Linear");
		action("./View/Tool Box/Vertical");
		frame();
		Object grid = field(field(tm, "toolBox"), "grid");
		// gridWidth depends on toolBoxRotated: 16 or 1 for one line of tools, and 3 or 6 for the
		// grouped layout.
		assertEquals(vertical ? 16 : 1, field(grid, "gridWidth"));
		action("./View/Tool Box/Vertical");
		action("./View/Tool Box/Linear");
		frame();
		grid = field(field(tm, "toolBox"), "grid");
		assertEquals(vertical ? 3 : 6, field(grid, "gridWidth"));
		action("./View/Tools/Round Brush");
	}

	@Test
	void swapPaletteColours() throws Exception {
		HSLPalettePlugin pal = start().plugins.getInstance(HSLPalettePlugin.class);
		gl(() -> {
			pal.setColor(1, new float[] {1, 0, 0});
			pal.setColor(2, new float[] {0, 0, 1});
			return null;
		});
		action("./View/Swap Palette Colours");
		// Entries 1 and 2 swap, compared with a tolerance of 1e-6.
		assertArrayEquals(new float[] {0, 0, 1}, pal.getColor(1, new float[3]), 1e-6f);
		assertArrayEquals(new float[] {1, 0, 0}, pal.getColor(2, new float[3]), 1e-6f);
	}

	@Test
	void newImagePopupConfirmAndCancel() throws Exception {
		int count = canvases();
		action("./File/New Image");
		frame();
		assertTrue(popup() instanceof NewImagePopup);
		action("./View/Navigate/Cancel");
		assertNull(popup());
		assertEquals(count, canvases());
		action("./File/New Image");
		frame();
		action("./View/Navigate/Confirm");
		assertNull(popup());
		assertEquals(count + 1, canvases());
		// Confirming creates an image with the last-used width.
		assertEquals(canvasManager().newImageSettings.lastUsed.width, canvasManager().getSelectedCanvas().getWidth());
		// nothing to confirm without a popup or an edit
		assertFalse(gl(() -> MenuItems.gather("./View/Navigate/Confirm", false, null).isRunnable()));
	}

	@Test
	void optionsMenu() throws Exception {
		boolean auto = canvasManager().layerGUISettings.autoSelect;
		action("./Options/Layer Autoselect");
		assertEquals(!auto, canvasManager().layerGUISettings.autoSelect);
		action("./Options/Layer Autoselect");
		action("./Options/Hotkeys");
		frame();
		assertTrue(popup() instanceof HotkeyEditor);
		action("./View/Navigate/Cancel");
		assertNull(popup());
		action("./Options/Run GC");
		action("./Options/Reload Shaders");
		Canvas c = newImage(2, 2, 0xFF102030);
		action("./Colour/Negative");
		// A filter still inverts the red byte after the shaders are reloaded.
		assertEquals(255 - 0x10, pixels(c, 0)[0] & 0xFF);
	}

	/** Lets the program draw a frame, so that what the last action opened is seen by the next update. */
	static void frame() throws Exception {
		Thread.sleep(50);
		gl(() -> null);
	}

	private static int canvases() throws Exception {
		return gl(() -> ((List<?>) field(canvasManager(), "canvases")).size());
	}

	private static Object popup() throws Exception {
		return gl(() -> field(start().plugins.getInstance(Workspace.class), "popup"));
	}

	private static boolean checked(String path) throws Exception {
		return gl(() -> MenuItems.gather(path, false, null).checkbox.getAsBoolean());
	}

	/** How many panels of the class (simple name) the workspace holds. */
	private static int panels(String simpleName) throws Exception {
		return gl(() -> (int) ((List<?>) field(start().plugins.getInstance(Workspace.class), "guis")).stream()
				.filter(g -> g.getClass().getSimpleName().equals(simpleName)).count());
	}

	static Object field(Object o, String name) throws Exception {
		// Searches the class and then each superclass for a declared field with the name, so
		// inherited private fields are found too.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// When the top of the chain is reached without a match, the last
				// NoSuchFieldException is thrown.
				if (c.getSuperclass() == null) throw e;
			}
		}
	}
}
