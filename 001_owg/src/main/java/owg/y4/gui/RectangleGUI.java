package owg.y4.gui;

import owg.util.math.Vec2D;

/**
 * Any {@link GUI} that can be displayed in a {@link Frame} has its settings saved between uses as a {@link GUILocation}.
 */
public interface RectangleGUI extends FloatableGUI {
	/**
	 * Narrows the settings type so a size can be stored with the location.
	 */
	RectangleGUISettings getGUISettings();

	/**
	 * @return the preferred size of the GUI element in pixels
	 */
	Vec2D getPreferredFrameSize();

	/**
	 * @return {@code true} if this is horizontally resizable
	 */
	boolean isResizableX();

	/**
	 * @return {@code true} if this is vertically resizable
	 */
	boolean isResizableY();

	/**
	 * @return {@code true} if this can gain focus
	 */
	boolean isFrameFocusable();
}
