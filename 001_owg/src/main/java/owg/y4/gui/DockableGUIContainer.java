package owg.y4.gui;

import owg.util.observables.Disposable;

/**
 * A non-interactive {@link Disposable} object that references a {@link DockableGUI}.
 */
public interface DockableGUIContainer extends Disposable {
    /**
     * @return the content of this {@link DockableGUIContainer}
     */
    DockableGUI getContent();
}
