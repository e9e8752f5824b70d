/*
 * Stores the published pointer state that input subclasses fill in during their updates. Every
 * getter reads under stateLock, so a caller never sees a half-copied update. Buttons are numbered
 * from 1 to LIMIT and map to mbState index button-1, each holding down, pressing and releasing
 * bits.
 */
package owg.y4.input;

import owg.util.math.Vec3D;
import owg.y4.plugins.PluginImpl;

public abstract class Mouse extends PluginImpl {
    public static final int LIMIT = 32;
    protected static final byte MASK_DOWN = 0b1;
    protected static final byte MASK_PRESSING = 0b10;
    protected static final byte MASK_RELEASING = 0b100;
    protected final Object stateLock = new Object();
    /**
     * Flag byte for each button, at index button-1.
     */
    protected final byte[] mbState = new byte[LIMIT];
    /**
     * Bit mask with bit i standing for button i+1; subclasses decide when it is rebuilt.
     */
    protected int buttons = 0;
    /**
     * -1 until a subclass publishes a real position.
     */
    protected double x = -1;
    protected double y = -1;
    protected boolean inside = false;
    protected boolean moved = false;

    protected double pressure = 0.0f;
    protected double rotation = 0.0f;
    protected double sidePressure = 0.0f;
    protected double tiltX = 0.0f;
    protected double tiltY = 0.0f;


    protected int wheel = 0;
    /**
     * Null until a subclass publishes its first update.
     */
    protected Vec3D[] path;

    public boolean down(int button) {
        // Button 0, negative numbers and numbers above 32 all return false, and so does each query
        // below.
        if ((button <= 0) || (button > LIMIT))
            return false;
        synchronized (stateLock) {
            return (mbState[button - 1] & MASK_DOWN) != 0;
        }
    }

    public boolean pressing(int button) {
        if ((button <= 0) || (button > LIMIT))
            return false;
        synchronized (stateLock) {
            return (mbState[button - 1] & MASK_PRESSING) != 0;
        }
    }

    public boolean releasing(int button) {
        if ((button <= 0) || (button > LIMIT))
            return false;
        synchronized (stateLock) {
            return (mbState[button - 1] & MASK_RELEASING) != 0;
        }
    }

    /**
     * True for any set flag, including a button that is only releasing.
     */
    public boolean pressed(int button) {
        if ((button <= 0) || (button > LIMIT))
            return false;
        synchronized (stateLock) {
            return mbState[button - 1] != 0;
        }
    }

    public int buttonMask() {
        synchronized (stateLock) {
            return buttons;
        }
    }

    public double x() {
        synchronized (stateLock) {
            return x;
        }
    }

    public double y() {
        synchronized (stateLock) {
            return y;
        }
    }

    public boolean inside() {
        synchronized (stateLock) {
            return inside;
        }
    }

    public boolean moved() {
        synchronized (stateLock) {
            return moved;
        }
    }

    public int wheel() {
        synchronized (stateLock) {
            return wheel;
        }
    }

    public double pressure() {
        synchronized (stateLock) {
            return pressure;
        }
    }

    public double rotation() {
        synchronized (stateLock) {
            return rotation;
        }
    }

    public double sidePressure() {
        synchronized (stateLock) {
            return sidePressure;
        }
    }

    public double getTiltX() {
        synchronized (stateLock) {
            return tiltX;
        }
    }

    public double getTiltY() {
        synchronized (stateLock) {
            return tiltY;
        }
    }

    public Vec3D[] getPath() {
        synchronized (stateLock) {
            return path;
        }
    }
}
