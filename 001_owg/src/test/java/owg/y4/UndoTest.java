/*
 * Tests undo and redo from the Edit menu and from mouse buttons, edits still open, a dropped redo
 * branch, undo data written to the canvas's undo folder, the saved flag in the window title, and
 * undoing a paste. until polls a condition through gl, and click sends a press and a release
 * straight to the canvas component.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;
import static owg.y4.EditMenuTest.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.SaveParams;
import owg.y4.imageformats.ImageIOFormats;

/** Undo and redo by mouse and inside open edits, spooled undo data, the history and the saved state. */
class UndoTest {
	static void until(java.util.concurrent.Callable<Boolean> test) throws Exception {
		// Up to 100 tries, 20 ms apart; it returns quietly if the test never passes, and the next
		// assertion then fails.
		for (int i = 0; i < 100 && !gl(test); i++) Thread.sleep(20);
	}

	static void click(int button) throws Exception {
		Component comp = Y4.y4.canvas;
		EventQueue.invokeAndWait(() -> {
			long t = System.currentTimeMillis();
			// Press and release at (5, 5) with the given button number; the tests here use 6 and
			// 7.
			comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, t, 0, 5, 5, 1, false, button));
			comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, t, 0, 5, 5, 1, false, button));
		});
	}

	@Test
	void mouseButtons6And7UndoAndRedo() throws Exception {
		Canvas c = newImage(2, 2, 0xFF0000FF);
		action("./Edit/Delete");
		// Button 6 undoes the Delete and button 7 redoes it.
		click(6);
		until(() -> c.undoMan.canRedo());
		assertEquals(0xFF0000FF, px(c, 0, 1, 1));
		click(7);
		until(() -> c.undoMan.canUndo());
		assertEquals(0, px(c, 0, 1, 1) >>> 24);
	}

	@Test
	void undoInAnOpenEditCancelsOnlyThatEdit() throws Exception {
		Canvas c = newImage(2, 2, 0xFF0000FF);
		action("./Edit/Delete");
		action("./Transform/Canvas Resize");
		assertEquals(List.of("Clear", "Canvas Resize"), history(c));
		// The open resize is cancelled: only Clear is left, no edit is open and the width is still
		// 2.
		action("./Edit/Undo");
		assertEquals(List.of("Clear"), history(c));
		assertNull(c.undoMan.getOpenEdit());
		assertEquals(2, c.getWidth());
		assertEquals(0, px(c, 0, 0, 0) >>> 24);
		action("./Edit/Undo");
		assertEquals(0xFF0000FF, px(c, 0, 0, 0));
	}

	@Test
	void commitAfterUndoDropsTheRedoBranch() throws Exception {
		Canvas c = newImage(1, 1, 0xFF0000FF);
		action("./Edit/Delete");
		action("./Edit/Select All");
		action("./Edit/Undo");
		action("./Edit/New Layer");
		// The undone Select All is gone and New Layer follows Clear, so there is nothing to redo.
		assertEquals(List.of("Clear", "Create layer"), history(c));
		assertFalse(c.undoMan.canRedo());
		action("./Edit/Undo");
		action("./Edit/Undo");
		// Two undos return to the start; the redo applies Clear, not the layer.
		action("./Edit/Redo");
		assertEquals(0, px(c, 0, 0, 0) >>> 24);
		assertEquals(1, c.layers.size());
	}

	@Test
	void editDataIsSpooledToDiskAndRemovedOnClose() throws Exception {
		Canvas c = newImage(64, 64, 0xFF0000FF);
		secondary(1, 0, 0);
		action("./Edit/Delete");
		action("./Edit/Fill");
		action("./Edit/Delete");
		File dir = c.undoMan.dir;
		until(() -> dir.list().length == 2); // the two closed edits
		System.gc();
		action("./Edit/Undo");
		action("./Edit/Undo");
		assertEquals(0, px(c, 0, 5, 5) >>> 24);
		action("./Edit/Undo");
		// Three undos reach the original blue; two redos come back to the fill.
		assertEquals(0xFF0000FF, px(c, 0, 5, 5));
		action("./Edit/Redo");
		action("./Edit/Redo");
		assertEquals(0xFFFF0000, px(c, 0, 5, 5));
		action("./Edit/Undo");
		// Undoing the fill and the first Delete returns to the state the image was created in,
		// which counts as saved.
		action("./Edit/Undo");
		assertTrue(c.isSaved());
		action("./File/Close Image");
		until(() -> dir.list().length == 0);
		assertEquals(0, dir.list().length);
	}

	@Test
	void savedStateFollowsUndoAndRedo() throws Exception {
		Canvas c = newImage(2, 2, 0xFF0000FF);
		assertTrue(c.isSaved());
		action("./Edit/Delete");
		until(() -> Y4.y4.frame.getTitle().startsWith("Y4 - " + c.getName() + "*"));
		assertFalse(c.isSaved());
		File f = new File(Files.createTempDirectory("y4undo").toFile(), "a.png");
		gl(() -> {
			c.saveParams = new SaveParams(start().plugins.getInstance(ImageIOFormats.class).PNG, f);
			return null;
		});
		action("./File/Save");
		until(() -> c.isSaved());
		until(() -> Y4.y4.frame.getTitle().startsWith("Y4 - a.png ("));
		// The first 16 characters are "Y4 - a.png (2x2)"; an unsaved image shows a * after its
		// name.
		assertEquals("Y4 - a.png (2x2)", Y4.y4.frame.getTitle().substring(0, 16));
		action("./Edit/Undo");
		assertFalse(c.isSaved());
		until(() -> Y4.y4.frame.getTitle().startsWith("Y4 - a.png*"));
		assertTrue(Y4.y4.frame.getTitle().startsWith("Y4 - a.png*"));
		action("./Edit/Redo");
		assertTrue(c.isSaved());
	}

	@Test
	void undoOfACanvasSizedPasteLeavesAnEmptyMask() throws Exception {
		Canvas c = newImage(2, 1, 0xFF0000FF);
		action("./Edit/Copy");
		action("./Edit/Paste Floating Selection");
		assertEquals(new java.awt.Point(0, 0), c.getFloatOffset());
		action("./Edit/Undo");
		assertNull(gl(() -> c.selection.getSelectedBounds()));
		// The mask holds one byte per pixel, two zeros for the 2x1 image.
		assertArrayEquals(new byte[2], mask(c));
	}
}
