/*
 * Base pressable component where every handler returns false, meaning nothing changed and no
 * repaint is needed. Subclasses override only the events they use.
 */
package owg.bastardgui;

import java.awt.Point;

public abstract class HPressableComponent extends HComponent implements HPressable {
    public HPressableComponent(HRoot root) {
        super(root);
    }

    @Override
    public boolean hover(Point p) {
        return false;
    }

    @Override
    public boolean drag(PointerButton button, Point p) {
        return false;
    }

    @Override
    public boolean press(PointerButton button, Point p) {
        return false;
    }

    @Override
    public boolean release(PointerButton button, boolean hover) {
        return false;
    }

    @Override
    public boolean trigger() {
        return false;
    }
}
