package owg.y4.gui;

import owg.util.math.Vec2D;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.gui.workspace.desktop.FrameLayer;

/**
 * A {@link FloatableGUI} is a {@link GUI} that can be displayed within a {@link FloatingFrame}.
 */
public interface FloatableGUI extends GUI {
	/**
	 * @return the name of this {@link FloatableGUI}
	 */
	String getName();

	/**
	 * @return the GUI settings
	 */
	GUISettings getGUISettings();

	/**
	 * Show the {@link FloatableGUI}.
	 * @return the {@link FloatingFrame}
	 */
	FloatingFrame createFrame(Vec2D desktopSize, PlacementMode mode, Vec2D alternateLocation);

	/**
	 * @return the preferred placement layer for {@link FloatableGUI}s of this type
	 */
	default FrameLayer getFrameLayer() { return FrameLayer.FRONT; }
}
