/*
 * Declares a popup GUI that must implement its own update and render, and is modal unless isModal
 * is overridden.
 */
package owg.y4.gui.workspace;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.gui.GUI;

public interface PopupFrame extends GUI {

  @Override
  public abstract void update(Transform2D transform, Vec2D size, Vec2D localMouse);

  @Override
  public abstract void render(Transform2D transform, Vec2D size);

  public default boolean     isModal() {
    return true;

  }

}
