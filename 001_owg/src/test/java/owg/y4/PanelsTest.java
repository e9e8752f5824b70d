/*
 * Drives the Layers panel, the tool box and tool options, the Undo History list, the New Image
 * popup and a blend-mode button through their widgets, then checks the canvas, tool manager and
 * settings they change. Widgets are found by walking each component tree with all() and picking by
 * type and position, description or button text. Private fields such as layerGUI, popup and
 * dropListItems are read with ViewMenuTest.field. Two tests wait for their popups to go so that
 * none is left open for the next test.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;
import static owg.y4.ViewMenuTest.field;
import static owg.y4.ViewMenuTest.frame;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import owg.bastardgui.HButton;
import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HContainer;
import owg.bastardgui.HText;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.LayerDropListItem;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;
import owg.y4.input.Hotkeys;
import owg.y4.input.Keyboard;
import owg.y4.menu.MenuItems;

/** The Layers and Undo History panels, the New Image presets and the status text, driven through their widgets. */
class PanelsTest {
	@Test
	void layerRowsAndButtons() throws Exception {
		// Opaque 4x4 image; after New Layer it has two layers, with layer index 1 in row 0 and
		// index 0 in row 1.
		Canvas c = newImage(4, 4, 0xFF000000);
		action("./Edit/New Layer");
		// Asserted first because the active-layer changes checked below are made with autoselect
		// on.
		assertTrue(canvasManager().layerGUISettings.autoSelect);
		frame();
		// rows list the top layer first: hiding the active top layer selects the visible one below
		gl(() -> component(row(c, 0), HCheckButton.class, 0).trigger());
		assertFalse(c.layers.get(1).settings.visible);
		assertEquals(0, c.getActiveLayerIndex());
		// Showing the layer again makes the top layer, index 1, active once more.
		gl(() -> component(row(c, 0), HCheckButton.class, 0).trigger());
		assertTrue(c.layers.get(1).settings.visible);
		assertEquals(1, c.getActiveLayerIndex());
		// Row 1 holds the bottom layer, index 0; its first text area is the name and its first
		// number editor the opacity.
		gl(() -> {
			component(row(c, 1), HTextArea.class, 0).setText(new String[] {"Sky"});
			component(row(c, 1), HNumberEditor.class, 0).setValue(0.25);
			return null;
		});
		assertEquals("Sky", c.layers.get(0).getName());
		assertEquals(0.25f, c.layers.get(0).settings.opacity);
		// One undo brings the opacity back to 1, and the name is still Sky after the later move.
		action("./Edit/Undo");
		assertEquals(1f, c.layers.get(0).settings.opacity);
		// dragging the bottom row's grabber onto the top row moves that layer up
		gl(() -> {
			LayerDropListItem top = row(c, 0), bottom = row(c, 1);
			((LayerDropListItem.Grabber) field(top, "grabber")).drop((LayerDropListItem.Grabber) field(bottom, "grabber"), bottom.layer);
			return null;
		});
		assertEquals("Sky", c.layers.get(1).getName());
		frame();
		// Delete takes the layer count from two to one, and New brings it back to two.
		gl(() -> button(layerGUI(), "Delete").trigger());
		assertEquals(1, c.layers.size());
		gl(() -> button(layerGUI(), "New").trigger());
		assertEquals(2, c.layers.size());
	}

	@Test
	void rightClickOnANameFieldGivesAnUnusedListedName() throws Exception {
		Canvas c = newImage(4, 4, 0);
		action("./Edit/New Layer");
		frame();
		List<String> oldNames = List.of(c.layers.get(0).getName(), c.layers.get(1).getName());
		for (int i = 0; i < 2; i++) {
			HTextArea name = component(row(c, i), HTextArea.class, 0);
			// press must report that it took the right-button click.
			assertTrue(gl(() -> name.press(layerGUI().bState.rightMouseButton, new Point())));
		}
		// Each new name comes from the canvas manager's layer name list, and the two rows get
		// different names.
		List<String> names = canvasManager().layerNames.list;
		assertTrue(names.contains(c.layers.get(0).getName()), c.layers.get(0).getName());
		assertTrue(names.contains(c.layers.get(1).getName()), c.layers.get(1).getName());
		assertNotEquals(c.layers.get(0).getName(), c.layers.get(1).getName());
		action("./Edit/Undo");
		action("./Edit/Undo");
		assertEquals(oldNames, List.of(c.layers.get(0).getName(), c.layers.get(1).getName()));
	}

	@Test
	void toolBoxAndToolOptionsTabs() throws Exception {
		owg.y4.tool.ToolManager tm = start().plugins.getInstance(owg.y4.tool.ToolManager.class);
		gl(() -> all(((BastardGUI) field(tm, "toolBox")).root).stream().filter(b -> b instanceof HButton && "Shape Select".equals(((HButton) b).getDescription()))
				.map(b -> (HButton) b).findFirst().get().trigger());
		assertEquals("Shape Select", tm.getActiveTool().toString());
		action("./View/Tools/Tool configuration 1");
		// With configuration 1 selected, the options button labelled 3 acts and sets the
		// zero-based index 2.
		assertTrue(gl(() -> button(field(tm, "toolOptions"), "3").trigger()));
		assertEquals(2, tm.getConfigIndex());
		action("./View/Tools/Hand Tool");
		frame();
		// With Hand Tool active the button labelled 3 does not act, and the index is 0.
		assertFalse(gl(() -> button(field(tm, "toolOptions"), "3").trigger()));
		assertEquals(0, tm.getConfigIndex());
		action("./View/Tools/Round Brush");
	}

	@Test
	void undoHistoryListsEditsAndMarksTheCurrentOne() throws Exception {
		if (!checked("./View/Show Undo History")) action("./View/Show Undo History");
		Canvas c = newImage(4, 4, 0);
		action("./Edit/New Layer");
		action("./Edit/New Layer");
		// Merging and then undoing it leaves three edits, with the merge undone.
		action("./Edit/Merge Visible Layers");
		action("./Edit/Undo");
		Object gui = gl(() -> ((List<?>) field(start().plugins.getInstance(Workspace.class), "guis")).stream()
				.filter(g -> g.getClass().getSimpleName().equals("HistoryGUI")).findFirst().get());
		List<HText> rows = null;
		// The list is rebuilt on a later frame; under load that may take more than one.
		for (int i = 0; i < 40 && (rows == null || rows.size() < 3); i++) {
			frame();
			rows = gl(() -> all((HComponent) field(gui, "list")).stream().filter(t -> t instanceof HText).map(t -> (HText) t).collect(Collectors.toList()));
		}
		assertEquals(List.of("Create layer", "Create layer", "Merge Layers"), rows.stream().map(HText::getText).collect(Collectors.toList()));
		// Presentation 2 is on the second Create layer, the edit the undo returned to.
		assertEquals(List.of(0, 2, 0), rows.stream().map(HText::getPresentation).collect(Collectors.toList()));
		action("./View/Show Undo History");
		// Three layers show that the merge is still undone.
		assertEquals(3, c.layers.size());
	}

	@Test
	void newImagePresets() throws Exception {
		canvasManager().newImageSettings.lastUsed = new Dimension(33, 17);
		action("./File/New Image");
		frame();
		gl(() -> button(popup(), "+").trigger());
		action("./View/Navigate/Confirm");
		// The preset added with + becomes the first recent size, and confirming opens an image
		// that is 33 pixels wide.
		assertEquals(new Dimension(33, 17), canvasManager().newImageSettings.recentSizes.get(0));
		assertEquals(33, canvasManager().getSelectedCanvas().getWidth());
		// removing a preset counts only when the popup is confirmed
		action("./File/New Image");
		frame();
		gl(() -> button(popup(), "-").trigger());
		action("./View/Navigate/Cancel");
		assertTrue(canvasManager().newImageSettings.recentSizes.contains(new Dimension(33, 17)));
		action("./File/New Image");
		frame();
		gl(() -> button(popup(), "-").trigger());
		action("./View/Navigate/Confirm");
		assertFalse(canvasManager().newImageSettings.recentSizes.contains(new Dimension(33, 17)));
		// The popup closes, and its image opens, on a later frame; the next test must not meet them.
		for (int i = 0; i < 40 && field(start().plugins.getInstance(Workspace.class), "popup") != null; i++) frame();
		frame();
	}

	@Test
	void typingTwoLettersInABlendModeListWithoutTheCurrentMode() throws Exception {
		Canvas c = newImage(4, 4, 0);
		frame();
		HBlendModeButton b = component(row(c, 0), HBlendModeButton.class, 0);
		List<BlendModeID> faves = new ArrayList<>(b.config.favorites);
		Field typed = Keyboard.class.getDeclaredField("typedString");
		typed.setAccessible(true);
		Workspace ws = start().plugins.getInstance(Workspace.class);
		gl(() -> {
			// Without the layer's mode among the favourites the popup opens with index -1.
			b.config.favorites.remove(c.layers.get(0).settings.blendMode);
			b.trigger();
			try {
				// Two letters are made to look typed, and a single popup update over an 800x600
				// view handles them; the test passes if that update throws nothing.
				typed.set(ws.keyboard, "qj");
				b.popup.update(new Transform2D(), new Vec2D(800, 600), new Vec2D(0, 0));
			} finally {
				typed.set(ws.keyboard, "");
				b.popup.destroy();
				b.config.favorites.clear();
				b.config.favorites.addAll(faves);
			}
			return null;
		});
		for (int i = 0; i < 40 && field(ws, "popup") != null; i++) frame();
	}

	@Test
	void actionsStayDisabledWhileAPanelHasFocus() throws Exception {
		newImage(4, 4, 0);
		Hotkeys hk = start().plugins.getInstance(Hotkeys.class);
		gl(() -> {
			start().plugins.getInstance(Workspace.class).focus(layerGUI());
			return null;
		});
		// A status gives the name, the hotkey in parentheses and then the reason the action cannot
		// run.
		assertEquals("Delete Layer (ctrl-shift-Delete): Cannot delete the last layer", gl(() -> MenuItems.gather("./Edit/Delete Layer", false, null).getStatus(hk)));
		assertEquals("Undo (ctrl-Z): No undoable edit available", gl(() -> MenuItems.gather("./Edit/Undo", false, null).getStatus(hk)));
		action("./Edit/New Layer");
		// After New Layer there is an edit to undo, so Undo can run while the panel still has
		// focus.
		assertTrue(gl(() -> MenuItems.gather("./Edit/Undo", false, null).isRunnable()));
	}

	private static boolean checked(String path) throws Exception {
		return gl(() -> MenuItems.gather(path, false, null).checkbox.getAsBoolean());
	}

	private static BastardGUI layerGUI() throws Exception {
		return (BastardGUI) field(canvasManager(), "layerGUI");
	}

	private static HComponent popup() throws Exception {
		return ((BastardPopup) field(start().plugins.getInstance(Workspace.class), "popup")).root;
	}

	/** The Layers panel row at the index (0 = top row). */
	private static LayerDropListItem row(Canvas c, int index) throws Exception {
		// A row's number is reverse(0) minus the index of its layer, and only rows whose layer
		// belongs to c are counted; the first test shows that row 0 holds layer index 1 of two.
		return gl(() -> ((List<?>) field(layerGUI(), "dropListItems")).stream().map(i -> (LayerDropListItem) i)
				.filter(i -> i.layer.canvas == c && i.reverse(0) - c.layers.indexOf(i.layer) == index).findFirst().get());
	}

	private static <T> T component(HComponent parent, Class<T> type, int n) throws Exception {
		// Returns the n-th match of the type in parent-first order; get() throws
		// NoSuchElementException when there are fewer matches.
		return gl(() -> all(parent).stream().filter(type::isInstance).map(type::cast).skip(n).findFirst().get());
	}

	static HButton button(Object gui, String text) {
		HComponent root = gui instanceof HComponent ? (HComponent) gui : ((BastardGUI) gui).root;
		// Returns the first button, in parent-first order, whose text equals text exactly; throws
		// when none matches.
		return all(root).stream().filter(b -> b instanceof HButton && text.equals(((HButton) b).getText())).map(b -> (HButton) b).findFirst().get();
	}

	private static List<HComponent> all(HComponent c) {
		List<HComponent> list = new ArrayList<>();
		list.add(c);
		// Each container comes before its children, depth first, so the indexes given to
		// component() follow this order.
		if (c instanceof HContainer) for (HComponent child : ((HContainer) c).toArray()) list.addAll(all(child));
		return list;
	}
}
