/*
 * Runs canvas undo and redo from mouse buttons 6 and 7 on each GL update. Because pressing lasts
 * only one published update, one click triggers one action.
 */
package owg.y4.input;

import java.util.concurrent.atomic.AtomicBoolean;

import owg.y4.canvas.CanvasManager;
import owg.y4.menu.StandardAction;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class MouseUndo extends PluginImpl implements GLEventListenerPlugin {
    protected CanvasManager canvasManager = require(CanvasManager.class);
    protected Mouse mouse = require(Mouse.class);
    protected final AtomicBoolean changed = new AtomicBoolean();

    public MouseUndo() {
    }

    public void update() {
        // The action runs only when testEnablement returns null for it.
        if (mouse.pressing(6) && canvasManager.testEnablement(StandardAction.UNDO) == null)
            canvasManager.handle(StandardAction.UNDO);
        if (mouse.pressing(7) && canvasManager.testEnablement(StandardAction.REDO) == null)
            canvasManager.handle(StandardAction.REDO);
    }

    public void render() {
    }

    public void reshape(int width, int height) {
    }

    /**
     * Fixed ordering value among GL event listener plugins.
     */
    public double getGLEventListenerOrder() {
        return 501;
    }
}
