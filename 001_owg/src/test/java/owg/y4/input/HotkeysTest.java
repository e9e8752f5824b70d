/*
 * Hotkey tests feed AWT key and mouse events straight into the keyboard and mouse listeners. They
 * count layers to see whether "./Edit/New Layer" or undo and redo fired. After each event, frame()
 * sleeps and runs an empty GL task so queued input is handled before the assertion. Binding
 * overrides made by a test are removed in a finally block so later tests see the defaults again.
 */
package owg.y4.input;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.junit.jupiter.api.Test;

import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.tool.ToolManager;

/** Keys and extra mouse buttons reach the actions through AWTKeyboard, Hotkeys and MouseUndo. */
class HotkeysTest {
	@Test
	void defaultReassignedAndUnboundKeys() throws Exception {
		// By default Ctrl+Shift+N adds a layer, taking the new image from 1 layer to 2.
		Hotkeys hk = start().plugins.getInstance(Hotkeys.class);
		Canvas c = newImage(4, 4, 0);
		key(CTRL_MASK | SHIFT_MASK, KeyEvent.VK_N);
		assertEquals(2, layers(c));
		try {
			// Rebinding the primary key moves the action: N no longer fires, K does.
			hk.primaryKeyMap.put("./Edit/New Layer", new Keystroke(CTRL_MASK | SHIFT_MASK, KeyEvent.VK_K));
			key(CTRL_MASK | SHIFT_MASK, KeyEvent.VK_N);
			assertEquals(2, layers(c));
			key(CTRL_MASK | SHIFT_MASK, KeyEvent.VK_K);
			assertEquals(3, layers(c));
			// keycode 0 unbinds; the secondary map works beside it
			hk.primaryKeyMap.put("./Edit/New Layer", new Keystroke(0, 0));
			hk.secondaryKeyMap.put("./Edit/New Layer", new Keystroke(SHIFT_MASK, KeyEvent.VK_F9));
			key(CTRL_MASK | SHIFT_MASK, KeyEvent.VK_N);
			assertEquals(3, layers(c));
			key(SHIFT_MASK, KeyEvent.VK_F9);
			assertEquals(4, layers(c));
			// an auto-repeat fires once more, then nothing while the key stays held or on release
			AWTKeyboard kb = (AWTKeyboard) hk.keyboard;
			// Counting on from 4 layers: the first press fires (5), and the second press without a
			// release is an auto-repeat that fires once more (6). The held frames and the release
			// add nothing, so 6 is expected.
			KeyEvent press = new KeyEvent(Y4.y4.canvas, KeyEvent.KEY_PRESSED, 0, SHIFT_MASK, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED);
			kb.keyPressed(press);
			frame();
			kb.keyPressed(press);
			frame();
			frame();
			kb.keyReleased(new KeyEvent(Y4.y4.canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
			frame();
			assertEquals(6, layers(c));
		} finally {
			hk.primaryKeyMap.remove("./Edit/New Layer");
			hk.secondaryKeyMap.remove("./Edit/New Layer");
		}
	}

	@Test
	void typingInAFieldDoesNotFireKeys() throws Exception {
		ToolManager tm = start().plugins.getInstance(ToolManager.class);
		// While the New Image action's field takes the keystroke, "3" does not switch the tool
		// configuration. After Cancel it selects configuration index 2, since the digit keys are
		// one-based.
		action("./View/Tools/Round Brush");
		action("./View/Tools/Tool configuration 1");
		action("./File/New Image");
		key(0, KeyEvent.VK_3);
		assertEquals(0, tm.getConfigIndex());
		action("./View/Navigate/Cancel");
		key(0, KeyEvent.VK_3);
		assertEquals(2, tm.getConfigIndex());
		// Puts configuration 1 back for the tests that follow.
		action("./View/Tools/Tool configuration 1");
	}

	@Test
	void mouseButtonsSixAndSevenUndoAndRedo() throws Exception {
		Canvas c = newImage(4, 4, 0);
		action("./Edit/New Layer");
		MouseListener device = null;
		// Finds the AWT mouse device among the component's listeners so button events can be fed
		// to it directly.
		for (MouseListener l : Y4.y4.canvas.getMouseListeners()) if (l instanceof AWTMouseDevice) device = l;
		for (int button : new int[] {6, 7, 6}) {
			device.mousePressed(new MouseEvent(Y4.y4.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, button));
			frame();
			device.mouseReleased(new MouseEvent(Y4.y4.canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, button));
			frame();
			// Button 6 undoes the new layer (1 layer), 7 redoes it (2) and 6 undoes again (1).
			assertEquals(button == 6 ? 1 : 2, layers(c));
		}
	}

	/** Presses and releases the key as AWT reports it, letting a frame pass after each. */
	private static void key(int modifiers, int keycode) throws Exception {
		// The release carries no modifiers, as AWT reports it once the keys are up.
		AWTKeyboard kb = (AWTKeyboard) start().plugins.getInstance(Hotkeys.class).keyboard;
		kb.keyPressed(new KeyEvent(Y4.y4.canvas, KeyEvent.KEY_PRESSED, 0, modifiers, keycode, KeyEvent.CHAR_UNDEFINED));
		frame();
		kb.keyReleased(new KeyEvent(Y4.y4.canvas, KeyEvent.KEY_RELEASED, 0, 0, keycode, KeyEvent.CHAR_UNDEFINED));
		frame();
	}

	/**
	 * The sleep lets the input be sampled; the empty GL task then waits until a frame has run.
	 */
	private static void frame() throws Exception {
		Thread.sleep(50);
		gl(() -> null);
	}

	private static int layers(Canvas c) throws Exception {
		return gl(() -> c.layers.size());
	}
}
