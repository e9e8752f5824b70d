/*
 * A split component that can compute where a dragged container would dock inside it.
 */
package owg.y4.gui.workspace;

import owg.util.math.Vec2D;
import owg.y4.gui.DockableGUIContainer;

public interface SplitContainer extends SplitComponent {

  LayoutEdit getLayoutEdit(DockableGUIContainer moving, Vec2D offset, Vec2D size, Vec2D localMouse);

}
