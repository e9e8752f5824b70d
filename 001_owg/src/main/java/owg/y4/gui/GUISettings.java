package owg.y4.gui;

import owg.y4.gui.workspace.GUILocation;

/**
 * Storable settings for a {@link FloatableGUI}.
 */
public interface GUISettings {
	/**
	 * @return {@link GUILocation} on the {@link FloatableGUI}
	 */
	GUILocation getLocation();

	/**
	 * Sets the stored {@link GUILocation} for the {@link FloatableGUI}
	 */
	void setLocation(GUILocation newLocation);
}
