/*
 * Runs Edit menu commands by their menu path with Y4Harness.action on small images, then checks
 * the result through helpers that read or change program state inside Y4Harness.gl, which hands
 * back the lambda's result. Pixels are compared as ARGB ints. secondary sets palette colour 3,
 * which Fill, Fill Behind and Fill Cut paint with here. disabled yields the reason a command
 * cannot run, so the tests can compare it with the program's messages.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import owg.bastardgui.HComponent;
import owg.bastardgui.HContainer;
import owg.y4.canvas.Canvas;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.menu.MenuItems;

/** Edit menu: undo/redo, select all/none, delete, fill, cut, paste variants and layer commands. */
class EditMenuTest {
	/** Adds the rectangle to the selection of c. */
	static void select(Canvas c, int x, int y, int w, int h) throws Exception {
		gl(() -> {
			// One byte per pixel; 255 marks a pixel as fully selected.
			byte[] m = new byte[w * h];
			Arrays.fill(m, (byte) 255);
			c.selection.setPixels(new Rectangle(x, y, w, h), ByteBuffer.wrap(m));
			return null;
		});
	}

	static byte[] mask(Canvas c) throws Exception {
		return gl(() -> {
			// Sized for the whole mask at one byte per pixel; copyOf keeps only the bytes up to
			// the buffer's limit.
			ByteBuffer b = ByteBuffer.allocate(c.selection.getWidth() * c.selection.getHeight());
			c.selection.getPixels(null, b);
			return Arrays.copyOf(b.array(), b.limit());
		});
	}

	static List<String> history(Canvas c) throws Exception {
		return gl(() -> {
			List<String> l = new ArrayList<>();
			// Edit names come oldest first, so Delete then Fill read as "Clear", "Fill".
			c.undoMan.visit(e -> l.add(e.edit.toString()));
			return l;
		});
	}

	static List<String> layers(Canvas c) throws Exception {
		return gl(() -> {
			List<String> l = new ArrayList<>();
			c.layers.forEach(x -> l.add(x.getName()));
			return l;
		});
	}

	/** The ARGB value of a pixel of the layer, in the layer's own coordinates (a float may be offset). */
	static int px(Canvas c, int layer, int x, int y) throws Exception {
		return gl(() -> {
			var l = c.layers.get(layer);
			ByteBuffer p = ByteBuffer.allocate(4);
			// The layer's position is added because getPixels takes canvas coordinates while
			// callers pass layer coordinates.
			l.getPixels(new Rectangle(l.getX() + x, l.getY() + y, 1, 1), p);
			// The bytes arrive as R, G, B, A and are packed as ARGB: bytes 0x10 0x20 0x30 0xFF
			// give 0xFF102030.
			return (p.get(3) & 0xFF) << 24 | (p.get(0) & 0xFF) << 16 | (p.get(1) & 0xFF) << 8 | (p.get(2) & 0xFF);
		});
	}

	static void secondary(float r, float g, float b) throws Exception {
		gl(() -> {
			start().plugins.getInstance(Palette.class).setColor(3, new float[] {r, g, b});
			return null;
		});
	}

	static String disabled(String path) throws Exception {
		return gl(() -> {
			MenuItems items = MenuItems.gather(path, false, null);
			// Null when the command can run; otherwise each failed enablement reason, joined by
			// commas.
			return items.isRunnable() ? null : String.join(", ", items.testEnablement());
		});
	}

	static <T> T find(HComponent c, Class<T> type) {
		// Depth-first search that returns the first match; null children are skipped.
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof HContainer) for (HComponent ch : ((HContainer) c).toArray()) {
			T t = ch == null ? null : find(ch, type);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	void deleteAndFillWorkInTheSelectionAndUndoRedo() throws Exception {
		Canvas c = newImage(4, 4, 0xFF102030);
		select(c, 1, 1, 2, 2);
		action("./Edit/Delete");
		// The pixel outside the 2x2 selection keeps its colour; inside it Delete leaves alpha 0.
		assertEquals(0xFF102030, px(c, 0, 0, 0));
		assertEquals(0, px(c, 0, 1, 1) >>> 24);
		secondary(1, 0, 0);
		action("./Edit/Fill");
		assertEquals(0xFFFF0000, px(c, 0, 2, 2));
		assertEquals(0xFF102030, px(c, 0, 3, 3));
		// Delete is recorded under the name "Clear".
		assertEquals(List.of("Clear", "Fill"), history(c));
		action("./Edit/Undo");
		assertEquals(0, px(c, 0, 1, 1) >>> 24);
		action("./Edit/Undo");
		assertEquals(0xFF102030, px(c, 0, 1, 1));
		// After two undos the history has nothing left to undo, so the menu item reports why it is
		// off.
		assertEquals("No undoable edit available", disabled("./Edit/Undo"));
		action("./Edit/Redo");
		action("./Edit/Redo");
		assertEquals(0xFFFF0000, px(c, 0, 1, 1));
		assertEquals("No redoable edit available", disabled("./Edit/Redo"));
	}

	@Test
	void fillBehindAndFillOptions() throws Exception {
		Canvas c = newImage(2, 1, 0xFF102030);
		select(c, 0, 0, 1, 1);
		action("./Edit/Delete");
		action("./Edit/Select None");
		secondary(0, 0, 1);
		action("./Edit/Fill Behind");
		// Fill Behind paints only under the transparent pixel: the cleared one turns blue, the
		// opaque one keeps its colour.
		assertEquals(0xFF0000FF, px(c, 0, 0, 0));
		assertEquals(0xFF102030, px(c, 0, 1, 0));
		// The opacity in the Edit Options panel redraws the open fill
		secondary(1, 1, 1);
		action("./Edit/Fill");
		HNumberEditor opacity = fillOpacityEditor(c);
		gl(() -> { opacity.setValue(0.5); return null; });
		// White at half opacity over blue gives 0x00 + 0xFF * 0.5 = 0x80 for red and green, and
		// blue stays 0xFF: 0xFF8080FF.
		assertEquals(0xFF8080FF, px(c, 0, 0, 0), Integer.toHexString(px(c, 0, 0, 0)));
	}

	/** The opacity editor of the open fill, as the Edit Options panel shows it. */
	private static HNumberEditor fillOpacityEditor(Canvas c) throws Exception {
		return gl(() -> {
			c.man.getEditOptionsGUI().getPreferredFrameSize(); // validates the panel for the open edit
			return find(c.man.getEditOptionsGUI().root, HNumberEditor.class);
		});
	}

	@Test
	void selectAllPutsTheFloatDownAndSelectNoneClears() throws Exception {
		Canvas c = newImage(3, 2, 0xFF000000);
		// A new image has no selection, so Select None is off.
		assertEquals("Nothing is selected", disabled("./Edit/Select None"));
		select(c, 0, 0, 1, 1);
		action("./Selection/Float");
		action("./Edit/Select All");
		assertFalse(c.hasFloatingLayer());
		for (byte b : mask(c)) assertEquals(-1, b);
		// Select All on a float first records a Defloat before its own entry.
		assertEquals(List.of("Float Selection", "Defloat Selection", "Select All"), history(c));
		action("./Edit/Undo"); // the defloat and the select all are one transaction
		assertTrue(c.hasFloatingLayer());
		action("./Edit/Redo");
		action("./Edit/Select None");
		assertTrue(gl(() -> c.selection.isEmpty()));
		for (byte b : mask(c)) assertEquals(0, b);
		action("./Edit/Undo");
		// Undoing Select None brings back the full 3x2 selection.
		assertEquals(new Rectangle(0, 0, 3, 2), gl(() -> c.selection.getSelectedBounds()));
	}

	@Test
	void cutClearsAndFillCutFills() throws Exception {
		Canvas c = newImage(3, 1, 0xFF00FF00);
		select(c, 0, 0, 1, 1);
		action("./Edit/Cut");
		// Cut leaves the selected pixel transparent and the rest unchanged.
		assertEquals(0, px(c, 0, 0, 0) >>> 24);
		assertEquals(0xFF00FF00, px(c, 0, 1, 0));
		secondary(1, 0, 0);
		select(c, 1, 0, 1, 1);
		action("./Edit/Fill Cut");
		assertEquals(0xFFFF0000, px(c, 0, 1, 0));
		assertEquals(0xFF00FF00, px(c, 0, 2, 0));
		// Cut is recorded as Clear and Fill Cut as Fill; selections made through setPixels add no
		// entries.
		assertEquals(List.of("Clear", "Fill"), history(c));
	}

	@Test
	void pasteFloatingAndPasteIntoSelection() throws Exception {
		Canvas c = newImage(4, 1, 0x00000000);
		gl(() -> {
			// RGBA bytes: pixel 0 is green with alpha 0, pixel 1 is opaque green.
			c.getActiveLayer().setPixels(new Rectangle(0, 0, 2, 1), ByteBuffer.wrap(new byte[] {0, (byte) 255, 0, 0, 0, (byte) 255, 0, (byte) 255}));
			return null;
		});
		select(c, 0, 0, 2, 1);
		action("./Edit/Copy");
		action("./Edit/Paste"); // as a new image
		Canvas pasted = gl(() -> c.man.getSelectedCanvas());
		assertNotSame(c, pasted);
		assertEquals(new Rectangle(0, 0, 2, 1), pasted.getBounds());
		// The new image has the copied 2x1 size and keeps pixel 1 opaque green.
		assertEquals(0xFF00FF00, px(pasted, 0, 1, 0));
		action("./File/Close Image");
		assertSame(c, gl(() -> c.man.getSelectedCanvas()));
		action("./Edit/Paste Floating Selection"); // cropped to the opaque pixel, centred on the canvas
		assertTrue(c.hasFloatingLayer());
		assertEquals(new java.awt.Point(2, 0), c.getFloatOffset());
		action("./Selection/Defloat");
		assertEquals(0xFF00FF00, px(c, 0, 2, 0));
		// Only the defloated pixel became opaque; x 3 is still transparent.
		assertEquals(0, px(c, 0, 3, 0) >>> 24);
		// Stretched into 4 pixels: straight green with the alpha rising to the right
		action("./Edit/Select All");
		action("./Edit/Paste Into Selection");
		int a = px(c, 0, 1, 0), b = px(c, 0, 2, 0);
		assertEquals(0x00FF00, a & 0xFFFFFF, Integer.toHexString(a));
		// Alpha strictly between 0 and 255 and rising from x 1 to x 2 shows interpolated values,
		// not a copy of either source pixel.
		assertTrue((a >>> 24) > 0 && (a >>> 24) < (b >>> 24) && (b >>> 24) < 255, Integer.toHexString(b));
		// The paste is the newest entry in the history.
		assertEquals("Paste Into Selection", history(c).get(history(c).size() - 1));
	}

	@Test
	void layerCommands() throws Exception {
		Canvas c = newImage(2, 1, 0xFF0000FF);
		// With one layer, deleting or merging cannot run.
		assertEquals("Cannot delete the last layer", disabled("./Edit/Delete Layer"));
		assertEquals("Requires at least 2 visible layers", disabled("./Edit/Merge Visible Layers"));
		action("./Edit/New Layer");
		assertEquals(List.of("Layer 0", "Layer 1"), layers(c));
		assertEquals(1, c.getActiveLayerIndex());
		// The new layer becomes active at index 1 and starts fully transparent.
		assertEquals(0, px(c, 1, 0, 0));
		secondary(1, 0, 0);
		action("./Edit/Fill");
		action("./Edit/Copy Layer");
		assertEquals(List.of("Layer 0", "Layer 1", "Layer 2"), layers(c));
		// Copy Layer adds a third layer carrying Layer 1's red fill.
		assertEquals(0xFFFF0000, px(c, 2, 1, 0));
		action("./Edit/Delete Layer");
		assertEquals(List.of("Layer 0", "Layer 1"), layers(c));
		// Half opacity on the red layer is what the merge below has to blend.
		gl(() -> { c.layers.get(1).settings.opacity = 0.5f; return null; });
		select(c, 1, 0, 1, 1);
		action("./Edit/Merge Visible Layers");
		assertEquals(1, c.layers.size());
		// Red at 0.5 over blue gives 0x80 red and 0x80 blue; x 0 lies outside the 1-pixel
		// selection yet is merged, so the merge covers the whole layer.
		assertEquals(0xFF800080, px(c, 0, 0, 0));
		action("./Edit/Undo"); // the selection is kept
		assertEquals(List.of("Layer 0", "Layer 1"), layers(c));
		assertEquals(0xFF0000FF, px(c, 0, 0, 0));
		// The selection made before the merge is still there after the undo.
		assertEquals(new Rectangle(1, 0, 1, 1), gl(() -> c.selection.getSelectedBounds()));
	}
}
