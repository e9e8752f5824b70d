/*
 * Offers a value and an icon for dragging, and counts as draggable while getValue is non-null.
 */
package owg.bastardgui;

public interface HDragSource {
    default boolean isDraggable() {
        return getValue() != null;
    }

    Object getValue();
    void takeValue();

    HIcon getDragIcon();

    boolean isDescendantOf(HComponent parent);
}
