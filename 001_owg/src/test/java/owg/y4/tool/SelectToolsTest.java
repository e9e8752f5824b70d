/*
 * Selection tool tests that reuse the static helpers and shared mods state of ToolsTest on 64x64
 * images, then read the selection mask back from the GL thread. Their key helper presses or
 * releases a modifier separately and records it in mods, so mouse drags made while it is held
 * carry the same mask. selected() assumes a row width of 64 and treats mask values above 127 as
 * selected.
 */
package owg.y4.tool;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;
import static owg.y4.tool.ToolsTest.*;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.tool.select.LassoSelect;
import owg.y4.tool.select.MagicWand;
import owg.y4.tool.select.MagneticLasso;
import owg.y4.tool.select.ShapeSelect;

/** The selection tools, driven by AWT mouse and key events; results read from the selection mask. */
class SelectToolsTest {
	static byte[] selection(Canvas c) throws Exception {
		return gl(() -> {
			ByteBuffer b = ByteBuffer.allocate(c.getWidth() * c.getHeight());
			c.selection.getPixels(null, b);
			byte[] a = new byte[b.remaining()];
			b.get(a);
			return a;
		});
	}

	static boolean selected(byte[] s, int x, int y) {
		// Fixed stride of 64, so this is only valid for the 64-pixel-wide images used here.
		return (s[y * 64 + x] & 0xFF) > 127;
	}

	/** Holds (or lets go of) Shift/Ctrl as AWT key events on the GL component. */
	static void key(int keyCode, int mask, boolean down) throws Exception {
		var comp = Y4.y4.canvas;
		// Sets the shared modifier state that ToolsTest.mouse attaches to every mouse event until
		// the key is released.
		mods = down ? mask : 0;
		EventQueue.invokeAndWait(() -> comp.dispatchEvent(new KeyEvent(comp, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), down ? mask : 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
		// Three empty GL tasks let the key event reach the tools before the next step.
		for (int i = 0; i < 3; i++) gl(() -> null);
	}

	@Test
	void shapeSelectSelectsAddsAndMovesTheFloat() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		rect(c, 10, 10, 10, 10, 0xFF000000);
		tool(ShapeSelect.class);
		// The black square covers 10..19 on both axes; the rectangle dragged from (10,10) to
		// (20,20) contains it.
		drag(1, 10, 10, 15, 15, 20, 20);
		byte[] s = selection(c);
		assertTrue(selected(s, 15, 15));
		assertFalse(selected(s, 25, 15));
		// Holding Shift makes the second rectangle add to the selection instead of replacing it.
		key(KeyEvent.VK_SHIFT, KeyEvent.SHIFT_DOWN_MASK, true);
		drag(1, 40, 40, 50, 50);
		key(KeyEvent.VK_SHIFT, 0, false);
		s = selection(c);
		assertTrue(selected(s, 15, 15));
		assertTrue(selected(s, 45, 45));
		// Dragging from inside moves the floating pixels 10 px right, so the black square now
		// spans x 20..29. Pixel 28 is black, and pixel 12, left behind, is fully transparent (0).
		drag(1, 15, 15, 20, 15, 25, 15);
		action("./Selection/Defloat");
		byte[] p = pixels(c, 0);
		assertEquals(0xFF000000, argb(p, 64, 28, 15));
		assertEquals(0, argb(p, 64, 12, 15));
		// A right click clears the selection.
		drag(3, 5, 5);
		assertTrue(gl(() -> c.selection.isEmpty()));
	}

	@Test
	void lassoSelectsThePolygonOfItsPoints() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		tool(LassoSelect.class);
		// Each left click adds a corner. The right click closes the triangle (10,10), (50,10),
		// (10,50): (15,15) lies inside, (45,45) outside since 45+45 > 60.
		drag(1, 10, 10);
		drag(1, 50, 10);
		drag(1, 10, 50);
		drag(3, 10, 50);
		byte[] s = selection(c);
		assertTrue(selected(s, 15, 15));
		assertFalse(selected(s, 45, 45));
	}

	@Test
	void magicWandSelectsTheContiguousRegion() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		// A black band fills rows 32 and 33 across the whole width and splits the white image into
		// two regions.
		rect(c, 0, 32, 64, 2, 0xFF000000);
		tool(MagicWand.class, t -> t.settings.globalFill = false);
		drag(1, 10, 10);
		byte[] s = selection(c);
		assertTrue(selected(s, 60, 0));
		assertFalse(selected(s, 5, 33));
		assertFalse(selected(s, 5, 40));
		MagicWand w = tool(MagicWand.class, t -> { t.settings.limitEnabled = true; t.settings.limit = 5; });
		try {
			gl(() -> { // a click beside the image, farther than the limit, selects nothing
				try (var t = c.undoMan.openTransaction()) { t.commit(new owg.y4.tool.select.MagicWandEdit(c, w, new owg.util.math.Vec2D(-20, 10), owg.y4.tool.select.SelectionBlendMode.REPLACE)); }
				return null;
			});
			key(KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK, true);
			gl(() -> { // the cursor is off the canvas: no limit square, no crash
				var m = gui().localMouse;
				gui().localMouse = null;
				try { w.render(gui(), new owg.gl.shaderparam.Transform2D()); } finally { gui().localMouse = m; }
				return null;
			});
		} finally {
			key(KeyEvent.VK_CONTROL, 0, false);
			// The tool instance keeps its settings, so the limit is switched off again for later
			// tests.
			w.settings.limitEnabled = false;
		}
	}

	@Test
	void magneticLassoSnapsToTheEdge() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		gl(() -> {
			ByteBuffer b = ByteBuffer.allocate(64 * 64 * 4);
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++) {
					// A black disc of radius 20 centred at (32,32) on white, measured from pixel
					// centres.
					int v = Math.hypot(x + 0.5 - 32, y + 0.5 - 32) < 20 ? 0 : 255;
					b.put((byte) v).put((byte) v).put((byte) v).put((byte) 255);
				}
			c.getActiveLayer().setPixels(null, b.flip());
			return null;
		});
		tool(MagneticLasso.class);
		// The four seeds lie on the disc edge. The fifth, at (62,62), is added and then undone
		// before the right click closes the loop.
		drag(1, 32, 12);
		drag(1, 52, 32);
		drag(1, 32, 52);
		drag(1, 12, 32);
		drag(1, 62, 62);
		action("./Edit/Undo");
		drag(3, 12, 32);
		byte[] s = selection(c);
		assertTrue(selected(s, 32, 32));
		// (44,44) is about 17.7 px from the centre, inside the disc, but 24 > 20 in |dx|+|dy|,
		// outside the diamond the straight seed lines would form.
		assertTrue(selected(s, 44, 44), "follows the circle, not the straight line between the seeds");
		assertFalse(selected(s, 50, 50), "the undone seed is gone");
	}
}
