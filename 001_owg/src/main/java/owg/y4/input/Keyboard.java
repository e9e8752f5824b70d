/*
 * Holds keyboard state for the program as one flag byte per key code, guarded by stateLock,
 * together with a modifier mask and typed text that subclasses fill in. Its queries read that
 * state, and two static helpers classify modifier masks and characters for text entry.
 */
package owg.y4.input;

import java.awt.event.InputEvent;

import owg.y4.plugins.PluginImpl;

public abstract class Keyboard extends PluginImpl {
    /**
     * Valid key codes run from 0 to 1023. Every query returns false for codes outside that range.
     */
    public static final int LIMIT = 1024;
    protected static final byte MASK_DOWN = 0b1;
    protected static final byte MASK_PRESSING = 0b10;
    protected static final byte MASK_RELEASING = 0b100;
    protected static final byte MASK_REPEATING = 0b1000;
    protected final Object stateLock = new Object();
    protected final byte[] keyState = new byte[LIMIT];
    protected int modifiers = 0;
    protected String typedString = "";
    protected Keyboard() {
    }
    public String typedString() {
        synchronized (stateLock) {
            return typedString;
        }
    }
    public boolean down(int keyCode) {
        if (keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return (keyState[keyCode] & MASK_DOWN) != 0;
        }
    }
    public boolean pressing(int keyCode) {
        if(keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return (keyState[keyCode] & MASK_PRESSING) != 0;
        }
    }
    public boolean repeating(int keyCode) {
        if (keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return (keyState[keyCode] & MASK_REPEATING) != 0;
        }
    }
    public boolean releasing(int keyCode) {
        if (keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return (keyState[keyCode] & MASK_RELEASING) != 0;
        }
    }
    /**
     * True when any flag is set, including a key that is only releasing.
     */
    public boolean pressed(int keyCode) {
        if (keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return keyState[keyCode] != 0;
        }
    }
    public boolean pressingOrRepeating(int keyCode) {
        if (keyCode < 0 || keyCode >= LIMIT)
            return false;
        synchronized (stateLock) {
            return (keyState[keyCode] & (MASK_PRESSING | MASK_REPEATING)) != 0;
        }
    }
    public int modifierMask() {
        synchronized (stateLock) {
            return modifiers;
        }
    }
    /**
     * Accepts exactly four masks: none, shift alone, AltGr alone, or ctrl and alt together. Any
     * other combination, such as ctrl alone, counts as a command rather than typing.
     */
    public static boolean isTypingModifier(int m) {
        return (m == 0 || m == InputEvent.SHIFT_MASK || m == InputEvent.ALT_GRAPH_MASK ||
                m == (InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
    }
    /**
     * Rejects ISO control characters, NUL, characters that belong to no Unicode block, and the
     * Specials block.
     */
    public static boolean isPrintableChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c)) &&
                c != '\0' &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }
}
