/*
 * A split-layout element that reports per-axis resize priority and preferred size, receives its
 * dock coordinate, and answers hover tests.
 */
package owg.y4.gui.workspace;

import owg.util.math.Vec2D;
import owg.y4.gui.GUI;

public interface SplitComponent extends GUI {

  public abstract double priorityX();

  public abstract double priorityY();

  public abstract void setDockCoordinate(int[] dockCoordinate);

  abstract boolean hover(Vec2D size, Vec2D localMouse);

  public abstract Vec2D getPreferredSize();

}
