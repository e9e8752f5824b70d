/*
 * A floating frame that holds dockable content; dragging its edge asks the workspace to build a
 * layout edit that can dock it.
 */
package owg.y4.gui.workspace.desktop;

import owg.util.math.Vec2D;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.DockableGUIContainer;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.workspace.Workspace;

public class DockableFloatingFrame extends FloatingFrameImpl implements DockableGUIContainer {
	public final DockableGUI dockableGui;

	public DockableFloatingFrame(Workspace workspace, DockableGUI gui, Vec2D position, PlacementMode mode) {
		super(workspace, gui, position, mode);
		this.dockableGui = gui;
	}

	@Override
	public DockableGUI getContent() {
		return dockableGui;
	}

	@Override
	protected void edgeDrag() {
		workspace.generateLayoutEdit(this);
	}
}
