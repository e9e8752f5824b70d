package owg.y4.gui;

/**
 * Chooses where FloatableGUI.createFrame places a new frame.
 */
public enum PlacementMode {
    /**
     * {@link GUI}s will be placed at the last-known location of the user's cursor.
     */
    USER_CURSOR,
    /**
     * {@link GUI}s will automatically be placed in a sensible cascading order.
     */
    AUTO_CASCADE,
    /**
     * {@link GUI}s are placed at the location recorded in their {@link GUILocation}.
     */
    GUI_LOCATION
}
