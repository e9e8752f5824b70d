/*
 * A frame on the desktop that takes desktop-relative hover, update and render calls; its plugin is
 * the plugin of its content.
 */
package owg.y4.gui.workspace.desktop;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.gui.GUI;
import owg.y4.plugins.GUIPlugin;

public interface FloatingFrame extends GUI {

	boolean hover(Vec2D desktopSize, Vec2D desktopMouse);

	GUI getContent();

	@Override
	public default GUIPlugin getPlugin() {
		return getContent().getPlugin();
	}

	@Override
	void update(Transform2D transform, Vec2D desktopSize, Vec2D desktopMouse);

	@Override
	void render(Transform2D transform, Vec2D desktopSize);

}
