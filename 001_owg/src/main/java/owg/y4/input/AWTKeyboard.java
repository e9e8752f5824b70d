/*
 * Collects AWT key events and the modifier state of mouse events into a pending state, then
 * publishes it to the shared Keyboard state once per update. The listener callbacks, registered on
 * both the frame and the GL canvas, edit nextKeyState, nextTypedString and nextModifiers under
 * nextStateLock. updateTrigger reports whether anything is pending, and update copies the pending
 * data into keyState, typedString and modifiers under stateLock. Modifier keys are never pressed
 * directly: their held state follows the modifier mask of each event, applied through
 * updateModifiers.
 */
package owg.y4.input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import owg.y4.Y4;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.UpdatePlugin;

public class AWTKeyboard extends Keyboard implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, WindowFocusListener, UpdatePlugin, GLEventListenerPlugin {

	public AWTKeyboard() {
		Y4.y4.frame.addWindowFocusListener(this);
		Y4.y4.frame.addKeyListener(this);
		Y4.y4.frame.addMouseListener(this);
		Y4.y4.frame.addMouseMotionListener(this);
		Y4.y4.frame.addMouseWheelListener(this);
		Y4.y4.canvas.addKeyListener(this);
		Y4.y4.canvas.addMouseListener(this);
		Y4.y4.canvas.addMouseMotionListener(this);
		Y4.y4.canvas.addMouseWheelListener(this);
	}

	/**
	 * Translates the extended *_DOWN_MASK bits of mouse events into the older *_MASK bits, so
	 * mouse and key events reach updateModifiers in the same form; for example
	 * CTRL_DOWN_MASK|SHIFT_DOWN_MASK becomes CTRL_MASK|SHIFT_MASK.
	 */
	protected static int modExToMod(int modifiersEx) { // TODO: Support numpad
		int modifiers = 0;
		if ((modifiersEx & KeyEvent.CTRL_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.CTRL_MASK;
		}
		if ((modifiersEx & KeyEvent.ALT_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.ALT_MASK;
		}
		if ((modifiersEx & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.ALT_GRAPH_MASK;
		}
		if ((modifiersEx & KeyEvent.SHIFT_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.SHIFT_MASK;
		}
		if ((modifiersEx & KeyEvent.META_DOWN_MASK) != 0) {
			modifiers |= KeyEvent.META_MASK;
		}
		return modifiers;
	}

	protected final Object nextStateLock = new Object();
	protected boolean stateChanged = false;
	// Key state bits: 1 = held, 2 = newly pressed, 4 = newly released, 8 = pressed again while held
	protected final byte[] nextKeyState = new byte[LIMIT];
	protected final StringBuilder nextTypedString = new StringBuilder();
	protected int nextModifiers;

	public static final int ALL_MODIFIERS_MASK = KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.META_MASK | KeyEvent.ALT_MASK | KeyEvent.ALT_GRAPH_MASK;
	/**
	 * Pairs of modifier mask and key code, read two at a time. ALT_GRAPH has a bit in
	 * ALL_MODIFIERS_MASK but no key entry here, so it is tracked only in nextModifiers.
	 */
	protected final int[] mod2key = new int[]{
		KeyEvent.CTRL_MASK, KeyEvent.VK_CONTROL,
		KeyEvent.SHIFT_MASK, KeyEvent.VK_SHIFT,
		KeyEvent.META_MASK, KeyEvent.VK_META,
		KeyEvent.ALT_MASK, KeyEvent.VK_ALT
	};

	@Override
	public void windowGainedFocus(WindowEvent event) {
	}

	@Override
	public void windowLostFocus(WindowEvent event) {
		// Release every key that is still held when the window loses focus.
		synchronized (nextStateLock) {
			updateModifiers(0);
			for (int i = 0; i < LIMIT; i++) {
				if ((nextKeyState[i] & 1) != 0) {
					nextKeyState[i] &= ~1;
					nextKeyState[i] |= 4;
					stateChanged = true;
				}
			}
		}
	}

	@Override
	public void keyTyped(KeyEvent event) {
		char c = event.getKeyChar();
		int mod = event.getModifiers() & ALL_MODIFIERS_MASK;
		// Undefined characters, and characters typed with a modifier combination that
		// isTypingModifier rejects, add no text.
		if (c == KeyEvent.CHAR_UNDEFINED || !isTypingModifier(mod)) {
			return;
		}
		synchronized (nextStateLock) {
			// Carriage returns are stored as newlines so the typed text always uses '\n'.
			if (c == '\r') {
				nextTypedString.append('\n');
			} else {
				nextTypedString.append(c);
			}
			stateChanged = true;
		}
	}

	@Override
	public void keyPressed(KeyEvent event) {
		int mod = event.getModifiers() & ALL_MODIFIERS_MASK;
		int key = event.getKeyCode();
		// Ctrl+Enter starts the animator; this runs before the LIMIT check, whether or not the key
		// is recorded.
		if (mod == KeyEvent.CTRL_MASK && key == KeyEvent.VK_ENTER) {
			Y4.y4.animator.start();
		}
		// Key codes of LIMIT or more are ignored because the state array has LIMIT slots.
		if (key >= LIMIT) {
			return;
		}
		synchronized (nextStateLock) {
			// The modifier bits press or release the matching modifier keys, so a modifier key
			// returns early here instead of going through press.
			updateModifiers(mod);
			if (isModifierKey(key)) {
				return;
			}
			press(key);
		}
	}

	protected boolean isModifierKey(int key) {
		for (int n = 0; n < mod2key.length; n += 2) {
			if (key == mod2key[n + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A first press sets held and newly pressed (value 3); a press on a key that is already held,
	 * such as an auto-repeat, adds bit 8 instead.
	 */
	protected void press(int key) {
		if ((nextKeyState[key] & 1) == 0) {
			nextKeyState[key] |= 1 | 2;
		} else {
			nextKeyState[key] |= 8;
		}
		stateChanged = true;
	}

	@Override
	public void keyReleased(KeyEvent event) {
		int key = event.getKeyCode();
		if (key >= LIMIT) {
			return;
		}
		synchronized (nextStateLock) {
			updateModifiers(event.getModifiers());
			if (isModifierKey(key)) {
				return;
			}
			release(key);
		}
	}

	protected void release(int key) {
		// Releasing a key that is not held changes nothing and requests no update.
		if ((nextKeyState[key] & 1) != 0) {
			nextKeyState[key] &= ~1;
			nextKeyState[key] |= 4;
			stateChanged = true;
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Mouse events also refresh the modifier state, so it follows the modifier mask of each
		// mouse event as well as of key events.
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		updateModifiers(modExToMod(e.getModifiersEx()));
	}

	protected void updateModifiers(int modifiers) {
		synchronized (nextStateLock) {
			// Each pair is pressed or released to match the mask; because press on a held key sets
			// bit 8, repeated calls while Shift stays down mark VK_SHIFT as pressed again on each
			// call.
			nextModifiers = modifiers & ALL_MODIFIERS_MASK;
			for (int n = 0; n < mod2key.length; n += 2) {
				int key = mod2key[n + 1];
				if ((modifiers & mod2key[n]) != 0) {
					press(key);
				} else {
					release(key);
				}
			}
		}
	}

	@Override
	public void render() {
	}

	@Override
	public void reshape(int width, int height) {
	}

	@Override
	public double getUpdateOrder() {
		return 0;
	}

	@Override
	public boolean updateTrigger() {
		synchronized (nextStateLock) {
			return stateChanged;
		}
	}

	@Override
	public double getGLEventListenerOrder() {
		return 0;
	}

	@Override
	public void update() {
		synchronized (nextStateLock) {
			if (stateChanged) {
				// Holding stateLock inside nextStateLock publishes keys, text and modifiers as one
				// snapshot for readers that hold stateLock.
				synchronized (stateLock) {
					// Cleared first, then set again below whenever this publish holds transient
					// data that the next update must clear.
					stateChanged = false;
					if (nextTypedString.length() == 0) {
						typedString = "";
					} else {
						typedString = nextTypedString.toString();
						stateChanged = true; // When we reset the typed
						// string you have to be notified
					}
					// Once the buffer is emptied, the follow-up update publishes "" unless new
					// text arrives, so typed text is visible for a single update.
					nextTypedString.setLength(0);
					for (int k = 0; k < LIMIT; k++) {
						keyState[k] = nextKeyState[k];
						if ((keyState[k] & (2 | 4 | 8)) != 0) {
							// Once bit 2, 4 or 8 has been published, the next state keeps only the
							// held bit. For example, 3 is published, the next state becomes 1, and
							// stateChanged forces a second update that publishes 1.
							nextKeyState[k] &= 1;
							stateChanged = true; // Only notify reset if previously pressed or released
						}
					}
					modifiers = nextModifiers;
				}
			}
		}
	}

}
