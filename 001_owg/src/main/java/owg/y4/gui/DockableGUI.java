package owg.y4.gui;

import owg.util.math.Vec2D;
import owg.y4.gui.workspace.DockedFrame;

/**
 * A {@link DockableGUI} is a {@link RectangleGUI} that can be docked by instantiating any number of
 * {@link DockedFrame}s referring to itself.
 */
public interface DockableGUI extends RectangleGUI {
	/**
	 * @return the preferred docking size
	 */
	default Vec2D getPreferredDockSize() { return getPreferredFrameSize(); }

	/**
	 * @return {@code true} if this can gain focus from within the dock
	 */
	default boolean isDockFocusable() { return isFrameFocusable(); }

    /**
     * @return the {@link DockedFrame} for this {@link DockableGUI}
     */
	DockedFrame createDockedFrame();

	/**
	 * Both axes default to priority 100 unless overridden.
	 */
	default double getDockPriorityX() { return 100; }
	default double getDockPriorityY() { return 100; }
}
