/*
 * Drop target protocol: accept maps a source to a value, and drop receives it.
 */
package owg.bastardgui;

public interface HDropTarget<T> {
    T accept(HDragSource source);
    void drop(HDragSource source, T value);
}
