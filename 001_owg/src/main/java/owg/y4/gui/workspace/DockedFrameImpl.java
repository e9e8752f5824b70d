/*
 * Wraps a DockableGUI as a docked frame. The frame is drawn as an optional drag-handle strip on
 * the left (width getGUIOffset, non-zero only while layout editing), then a background, then the
 * GUI inset by a one-unit border. update and render compute the same geometry through getGUIOffset
 * and getGUISize. update also handles focus on mouse press and runs the handle drag: a press
 * inside the strip sets frameDrag. While the frame keeps the hover, each update then asks the
 * workspace for a layout edit, and a release commits it.
 */
package owg.y4.gui.workspace;

import owg.bastardgui.HColor;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shaderparam.Transform3D;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.DockableGUIContainer;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.bastard.HY4Skin;

public class DockedFrameImpl extends DisposableImpl implements DockedFrame, DockableGUIContainer {

  public final Workspace workspace;

  protected final DockableGUI gui;

  // State
  protected boolean  frameDrag = false;

  /**
   * When null, renderBackground draws nothing; it starts as the skin's CONTROL_BG colour.
   */
  public HColor backgroundColor;


  public DockedFrameImpl(final Workspace workspace, final DockableGUI gui) {
    this.workspace = workspace;

    this.gui = gui;
    this.gui.bindDisposal(this);
    this.backgroundColor =  this.skin().color("CONTROL_BG");
  }

  @Override
  public DockableGUI getContent() {
    return this.gui;
  }

  protected HY4Skin skin() {
    return this.workspace.skin;
  }

  /**
   * A non-resizable axis reports 0 instead of the GUI's dock priority, so the parent pane does not
   * give it extra space for that reason.
   */
  @Override
  public double priorityX() {
    return this.gui.isResizableX() ? this.gui.getDockPriorityX() : 0;
  }

  @Override
  public double priorityY() {
    return this.gui.isResizableY() ? this.gui.getDockPriorityY() : 0;
  }

  @Override
  public void setDockCoordinate(final int[] dockCoordinate) {
    this.gui.getGUISettings().setLocation(new GUILocation(dockCoordinate));
  }

  /**
   * Inside the bounds, the handle strip requests hover for the frame itself and the rest requests
   * it for the GUI. Returning true tells a parent split pane to stop searching.
   */
  @Override
  public boolean hover(final Vec2D size, final Vec2D localMouse) {

    if (localMouse.x >= 0 && localMouse.y >= 0 &&
        localMouse.x < size.x && localMouse.y < size.y) {
      final double guiOffset = this.getGUIOffset();
      if (localMouse.x < guiOffset) {
        this.workspace.requestHover(this);
      }
      else {
        this.workspace.requestHover(this.gui);
      }
      return true;
    }
    return false;
  }

  @Override
  public void update(final Transform2D transform, final Vec2D size, final Vec2D localMouse) {
    // A zero-width or zero-height slot skips focus, layout and drag handling entirely.
    if (size.x > 0 && size.y > 0) {
      final double guiOffset = this.getGUIOffset();

      // Steal focus if we have the hover
      if (this.gui.isDockFocusable() &&
          (this.workspace.hasHover(this.gui) || this.workspace.hasHover(this))) {
        if (this.workspace.mouse.pressing(1) || this.workspace.mouse.pressing(2) ||this.workspace.mouse.pressing(3)) {
          this.workspace.focus(this.gui);
        }
      }

      // Pass down the tree
      final RectangleGUISettings settings = this.gui.getGUISettings();
      // The mouse is shifted past the handle and the border. Example: with offset 12 and border 1,
      // local x 20 becomes 7 and local y 5 becomes 4.
      final Vec2D guiMouse = localMouse.added(-guiOffset - bw(), -bh());
      final Vec2D guiSize = this.getGUISize(guiOffset, size);
      settings.setSize(guiSize);

      // The transform is cloned so the caller's transform is not moved by the translation.
      this.gui.update(transform.clone().translate(guiOffset + bw(), bh()), guiSize, guiMouse);

      // Dragging the handle edits the layout, releasing commits it
      if (this.workspace.hasHover(this)) {
        if (this.frameDrag) {
          this.workspace.generateLayoutEdit(this);
        }
        else if (this.workspace.mouse.pressing(1)) {
          // A drag can only start when the press falls inside the handle strip, not over the GUI
          // area.
          if (localMouse.x >= 0 && localMouse.y >= 0 &&
              localMouse.x < guiOffset && localMouse.y < size.y) {
            this.frameDrag = true;
          }
        }
        if (this.frameDrag && this.workspace.mouse.releasing(1)) {
          this.workspace.commitLayoutEdit();
          this.frameDrag = false;
        }
      }
    }
  }

  /**
   * A resizable axis fills whatever is left after the handle and both borders; a fixed axis keeps
   * the preferred size. Example: a 200x100 slot with offset 12 gives 186x98.
   */
  public Vec2D getGUISize(final double guiOffset, final Vec2D size) {
    final Vec2D guiSize = this.gui.getPreferredDockSize();
    double sx = guiSize.x;
    double sy = guiSize.y;
    if (this.gui.isResizableX()) {
      sx = size.x - guiOffset - 2 * bw();
    }
    if (this.gui.isResizableY()) {
      sy = size.y - 2 * bh();
    }
    return new Vec2D(sx, sy);
  }

  /**
   * With layout editing off, the offset is 0, so there is no handle and hover always goes to the
   * GUI.
   */
  public double getGUIOffset() {
    if (this.workspace.settings.layoutEditing == false) {
      return 0;
    }
    return skin().scale(12);
  }

  /**
   * Border thickness on each side; bh does the same for the vertical axis.
   */
  public double bw() {
    return 1;
  }

  public double bh() {
    return 1;
  }

  /**
   * The transform is scaled to the handle size so the unit rectangle covers it. The texture matrix
   * then scales texture coordinates by handle size over dot image size. Example: a 12x60 handle
   * with a 4x4 dot gives a 3 by 15 scale.
   */
  protected void renderHandle(final Transform2D transform, final Vec2D size) {
    transform.scale(size.x, size.y);
    this.workspace.rect.render(this.workspace.colorTex2DArray, transform,
        VertexAttribute.COLOR.float4(this.skin().color("CONTROL_BG").toFloat(),0),
        ShaderSampler.COLOR.binding(this.workspace.textures.noneTexture));

    // draw dots
    final Transform3D tm = new Transform3D(ShaderUniform.TEXTURE_MATRIX0);
    tm.scale(size.x / this.skin().grabberDot.width, size.y / this.skin().grabberDot.height, 1);
    this.workspace.rect.render(this.workspace.colorTex2DArrayTM, transform, tm,
        VertexAttribute.COLOR.float4(this.skin().color("CONTROL_FG").toFloat(),0),
        ShaderSampler.COLOR.binding(this.skin().grabberDot));
  }

  protected void renderBackground(final Transform2D transform, final Vec2D size) {
    if (this.backgroundColor != null) {
      transform.scale(size.x, size.y);
      this.workspace.rect.render(this.workspace.colorTex2DArray, transform,
          VertexAttribute.COLOR.float4(this.backgroundColor.toFloat(),0),
          ShaderSampler.COLOR.binding(this.workspace.textures.noneTexture));
    }
  }

  /**
   * Uses the same order as update: handle, then shift by the offset, then background across the
   * remaining width, then the GUI inside the border.
   */
  @Override
  public void render(final Transform2D transform, final Vec2D size) {
    final double guiOffset = this.getGUIOffset();
    if (guiOffset > 0) {
      this.renderHandle(transform.clone(), new Vec2D(guiOffset, size.y));
    }

    transform.translate(guiOffset, 0);

    this.renderBackground(transform.clone(), size.added(-guiOffset, 0));

    final Vec2D guiSize = this.getGUISize(guiOffset, size);
    this.gui.getGUISettings().setSize(guiSize);
    this.gui.render(transform.clone().translate(bw(), bh()), guiSize);
  }

  /**
   * The preferred GUI size plus the handle and two borders. Example: a GUI of 100x50 with offset
   * 12 gives 114x52.
   */
  @Override
  public Vec2D getPreferredSize() {
    return this.gui.getPreferredDockSize().added(getGUIOffset() + bw() * 2, bh() * 2);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "(" + this.gui.getName() + ")";
  }

}
