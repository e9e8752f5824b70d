/*
 * Contract for components that take pointer presses, drags, hovers and keyboard triggers. Points
 * arrive in local space, and a true result makes HRoot mark the surface dirty.
 */
package owg.bastardgui;

import java.awt.Point;

import owg.util.observables.Disposable;

public interface HPressable extends Disposable {
    public Point toLocalSpace(Point p);
    public boolean hover(Point p);
    public boolean drag(PointerButton button, Point p);
    public boolean press(PointerButton button, Point p);
    public boolean release(PointerButton button, boolean hover);
    public boolean trigger();

    /** Returns true if the secondary action was handled. */
    public default boolean secondary() {
        return false;
    }
}
