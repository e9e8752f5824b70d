/*
 * Pairs an AWT key code with a modifier mask, building a readable label such as "ctrl-shift-" plus
 * the key text once, in the constructor. Equality and hashing use only these two numbers.
 */
package owg.y4.input;

import java.awt.Event;
import java.awt.event.KeyEvent;

public class Keystroke {
    public final int modifierMask;
    public final int keycode;
    public final String repr;

    public Keystroke(int modifierMask, int keycode) {
        this.modifierMask = modifierMask;
        this.keycode = keycode;
        // An undefined key code is labelled "N/A" whatever its modifiers are.
        if (keycode == KeyEvent.VK_UNDEFINED) {
            repr = "N/A";
        } else {
            StringBuilder sb = new StringBuilder();
            // Prefixes always appear in the same order (ctrl, shift, alt, meta), whatever order
            // the bits were set in.
            if ((modifierMask & Event.CTRL_MASK) != 0)
                sb.append("ctrl-");
            if ((modifierMask & Event.SHIFT_MASK) != 0)
                sb.append("shift-");
            if ((modifierMask & Event.ALT_MASK) != 0)
                sb.append("alt-");
            if ((modifierMask & Event.META_MASK) != 0)
                sb.append("meta-");
            sb.append(KeyEvent.getKeyText(keycode));
            repr = sb.toString();
        }
    }

    /**
     * The label is derived from the two numbers, so leaving it out of hashing and equality keeps
     * both consistent.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + keycode;
        result = prime * result + modifierMask;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Keystroke other = (Keystroke) obj;
        if (keycode != other.keycode)
            return false;
        if (modifierMask != other.modifierMask)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return repr;
    }
}
