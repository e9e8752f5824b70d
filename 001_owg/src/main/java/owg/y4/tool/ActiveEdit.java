package owg.y4.tool;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasGUI;
import owg.y4.undo.CanvasEdit;

/**
 * An {@link CanvasEdit edit} that can be
 * open ended. I.e. instead of commited after
 * a one-time use, more uses and updates are
 * possible.
 **/
public interface ActiveEdit extends CanvasEdit {
    /**
     * Updates the edit.
     * @param gui current canvas gui
     * @param tf canvas transform
     * @param canvasPos position of where the update is located <b>on the canvas</b>
     * @return whether the update was successful or not (e.g. out of bounds position)
     **/
    boolean update( CanvasGUI gui, Transform2D tf, Vec2D canvasPos );

    /**
     * Notifies this edit it is being deactivated and won't be updated anymore.
     **/
    void deactivate();


    /**
     * By default an active edit is neither updated automatically nor allowed to unhover.
     */
    default boolean autoUpdate() {  return false;  }
    default boolean canUnhover() {  return false;  }

    /**
     * True only while the canvas undo manager holds this exact instance as its active edit.
     */
    default boolean isActive() {
        if( getCanvas().undoMan.getActiveEdit() == this )  return true;
        else                                               return false;
    }


}
