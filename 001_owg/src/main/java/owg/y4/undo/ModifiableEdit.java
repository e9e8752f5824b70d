package owg.y4.undo;

import owg.bastardgui.HComponent;
import owg.y4.gui.bastard.BastardGUI;

/**
 * An interface for edits that can show their own options.
 */
public interface ModifiableEdit extends CanvasEdit {
    /**
     * Check whether a 'close' button should always be shown, letting the user deactivate this edit manually.
     *
     * Defaults to returning false.
     *
     * @return Whether a 'close' button should always be shown.
     */
    default boolean alwaysShowCloseButton() {
        // Edits must opt in to an always-visible close button.
        return false;
    }
    
    /**
     * Ask the edit whether its options should be shown.
     *
     * @return Whether the edit options should be shown.
     */
    boolean showEditOptions();
    
    /**
     * Create the edit options in a gui.
     *
     * @param gui The builder to use for creating the components.
     *
     * @return The component representing this edit's options.
     */
    HComponent createEditOptions(BastardGUI gui);
}
