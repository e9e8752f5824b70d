/*
 * Plain mutable holder whose location starts null and whose size starts at Vec2D.ZERO until set;
 * the accessors store and return the given references.
 */
package owg.y4.gui;

import owg.util.math.Vec2D;
import owg.y4.gui.workspace.GUILocation;

public class RectangleGUISettingsImpl implements RectangleGUISettings {
	public GUILocation location = null;
	public Vec2D size = Vec2D.ZERO;

	@Override
	public GUILocation getLocation() { return location; }
	@Override
	public void setLocation(final GUILocation location) { this.location = location; }

	@Override
	public Vec2D getSize() { return size; }
	@Override
	public void setSize(final Vec2D size) { this.size = size; }
}
