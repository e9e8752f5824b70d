/*
 * Checks the Selection menu on small images of one colour: floating a selection, moving and
 * defloating it, filling or emptying a float, growing, shrinking and feathering the mask,
 * inverting it and building it from a channel. After each action the test reads pixels, the mask
 * bytes, the selected bounds and the undo history names.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;
import static owg.y4.EditMenuTest.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.HNumberEditor;

/** Selection menu: float, fill float, empty float, defloat, expand, contract, feather, invert, from channel. */
class SelectionMenuTest {
	/**
	 * Mask bytes are stored row by row at the selection's width and read unsigned, 0 to 255; on an
	 * 8-wide mask, (2, 3) is byte 26.
	 */
	static int m(Canvas c, int x, int y) throws Exception {
		return mask(c)[y * c.selection.getWidth() + x] & 0xFF;
	}

	static Rectangle bounds(Canvas c) throws Exception {
		return gl(() -> c.selection.getSelectedBounds());
	}

	@Test
	void floatMoveAndDefloat() throws Exception {
		Canvas c = newImage(4, 1, 0xFF00FF00);
		assertEquals("The selection must not be empty", disabled("./Selection/Float"));
		assertEquals("There must be a floating selection", disabled("./Selection/Defloat"));
		select(c, 0, 0, 2, 1);
		action("./Selection/Float");
		assertEquals(List.of("Layer 0", "FLOATING"), layers(c));
		assertEquals("Must defloat the selection first", disabled("./Edit/New Layer"));
		// An offset of 2 moves the floating pixels 0 and 1 onto x = 2 and 3.
		gl(() -> { c.setFloatOffset(new Point(2, 0)); return null; });
		action("./Selection/Defloat");
		assertEquals(List.of("Layer 0"), layers(c));
		// The floated pixels were cut from layer 0, so pixel 1 is transparent while pixel 2 now
		// holds the green.
		assertEquals(0, px(c, 0, 1, 0) >>> 24);
		assertEquals(0xFF00FF00, px(c, 0, 2, 0));
		assertEquals(new Rectangle(2, 0, 2, 1), bounds(c));
		// Undoing the defloat brings back the floating layer at index 1, together with its offset.
		action("./Edit/Undo");
		assertEquals(new Point(2, 0), c.getFloatOffset());
		assertEquals(0xFF00FF00, px(c, 1, 0, 0));
	}

	@Test
	void fillFloatEmptyFloatAndPromote() throws Exception {
		Canvas c = newImage(2, 1, 0xFF00FF00);
		secondary(1, 1, 0);
		select(c, 0, 0, 1, 1);
		action("./Selection/Fill Float");
		// Only the selected pixel 0 takes the colour set by secondary; pixel 1 stays green.
		assertEquals(0xFFFFFF00, px(c, 0, 0, 0));
		assertEquals(0xFF00FF00, px(c, 1, 0, 0));
		action("./Edit/Promote to Layer");
		assertFalse(c.hasFloatingLayer());
		assertEquals(List.of("Layer 0", "Layer 1"), layers(c));
		assertEquals(0xFF00FF00, px(c, 1, 0, 0));
		assertEquals(0, px(c, 1, 1, 0) >>> 24);
		select(c, 1, 0, 1, 1);
		action("./Selection/Empty Float");
		assertEquals(List.of("Layer 0", "Layer 1", "FLOATING"), layers(c));
		assertEquals(0, px(c, 2, 0, 0));
		assertEquals(0xFF00FF00, px(c, 1, 0, 0));
	}

	@Test
	void expandContractFeather() throws Exception {
		Canvas c = newImage(8, 8, 0xFF000000);
		assertEquals("The selection must not be empty", disabled("./Selection/Expand"));
		select(c, 3, 3, 2, 2);
		action("./Selection/Expand");
		// Expanding by 1 turns the 2x2 square at (3, 3) into the 4x4 square at (2, 2).
		assertEquals(new Rectangle(2, 2, 4, 4), bounds(c));
		assertEquals(255, m(c, 2, 2));
		// The width in the Edit Options panel (linked to the height) redraws the open expansion
		HNumberEditor width = gl(() -> {
			c.man.getEditOptionsGUI().getPreferredFrameSize();
			return find(c.man.getEditOptionsGUI().root, HNumberEditor.class);
		});
		gl(() -> { width.setValue(2); return null; });
		// With a width of 2, the bounds grow by 2 on each side of the 2x2 square.
		assertEquals(new Rectangle(1, 1, 6, 6), bounds(c));
		gl(() -> { width.setValue(1); return null; }); // also the filter's remembered setting
		assertEquals(new Rectangle(2, 2, 4, 4), bounds(c));
		action("./Selection/Contract");
		assertEquals(new Rectangle(3, 3, 2, 2), bounds(c));
		assertEquals(0, m(c, 2, 2));
		action("./Selection/Feather");
		int edge = m(c, 2, 3), inner = m(c, 3, 3);
		// Feathering fades the edge: the new outer ring is partly selected, its inside more so,
		// and neither reaches 255.
		assertTrue(edge > 0 && edge < inner && inner < 255, edge + " " + inner);
		assertEquals(0, m(c, 1, 3));
		assertEquals(List.of("Expand", "Contract", "Feather"), history(c));
	}

	@Test
	void contractKeepsTheCanvasBorder() throws Exception {
		Canvas c = newImage(4, 4, 0xFF000000);
		select(c, 0, 0, 3, 3);
		action("./Selection/Contract"); // without "Eat Borders" the canvas edge does not erode
		// Only the inner edges move in by 1, so the 3x3 square becomes 2x2 at the same corner.
		assertEquals(new Rectangle(0, 0, 2, 2), bounds(c));
	}

	@Test
	void invertAndFromChannel() throws Exception {
		Canvas c = newImage(2, 2, 0xFF000000);
		select(c, 0, 0, 1, 1);
		action("./Selection/Invert");
		assertEquals(0, m(c, 0, 0));
		assertEquals(255, m(c, 1, 1));
		gl(() -> {
			// Four pixels of four bytes each, with alpha 0, 64, 128 and 255 in the last byte; the
			// 9 in pixel 0 is not alpha, and its mask byte stays 0.
			c.getActiveLayer().setPixels(null, ByteBuffer.wrap(new byte[] {9, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, (byte) 128, 0, 0, 0, (byte) 255}));
			return null;
		});
		action("./Selection/From Channel"); // alpha by default
		assertArrayEquals(new byte[] {0, 64, (byte) 128, (byte) 255}, mask(c));
		assertEquals(List.of("Invert", "From Channel"), history(c));
	}
}
