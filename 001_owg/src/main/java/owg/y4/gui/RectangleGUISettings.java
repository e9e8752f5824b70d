/*
 * Extends stored GUI settings with a frame size that can be read and replaced.
 */
package owg.y4.gui;

import owg.util.math.Vec2D;

public interface RectangleGUISettings extends GUISettings {
	Vec2D getSize();
	void setSize(Vec2D size);
}
