/*
 * Describes one pending docking move: the container being moved, the action that inserts it, where
 * to draw the preview, and on which side of the target it goes. A split pane's getLayoutEdit
 * builds it, and addAction.run performs it.
 */
package owg.y4.gui.workspace;

import owg.util.math.Vec2D;
import owg.y4.gui.DockableGUIContainer;

public class LayoutEdit {

  public static enum Direction {
    /**
     * dx and dy give the unit step toward that side. bias is added to a child index when
     * inserting, so 1 places the new child after the target and 0 places it before.
     */
    RIGHT(+1,0,1),
    TOP(0,-1,0),
    LEFT(-1,0,0),
    BOTTOM(0,+1,1)
    ;

    public final int dx;
    public final int dy;

    public final int bias;

    private Direction(final int dx, final int dy, final int bias) {
      this.dx = dx;
      this.dy = dy;
      this.bias = bias;
    }

    /**
     * Swaps LEFT with RIGHT and TOP with BOTTOM.
     */
    public Direction opposite() {
      switch (this) {
        case RIGHT : return LEFT;
        case TOP : return BOTTOM;
        case LEFT : return RIGHT;
        case BOTTOM : return TOP;
      }
      throw new RuntimeException();
    }

  }

  public static interface AddAction {
    void run(LayoutEdit edit);
  }

  public final DockableGUIContainer moving;
  public final AddAction addAction;
  public final Vec2D previewPosition;
  public final Direction insertDirection;

  public LayoutEdit(final DockableGUIContainer moving, final AddAction insertAction, final Vec2D previewPosition,
      final Direction insertDirection) {
    this.moving = moving;
    this.addAction = insertAction;
    this.insertDirection = insertDirection;
    this.previewPosition = previewPosition;
  }

}
