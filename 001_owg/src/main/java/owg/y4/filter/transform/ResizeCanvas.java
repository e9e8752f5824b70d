package owg.y4.filter.transform;

import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.KeyEvent.VK_R;

import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

/**
 * Resize the canvas.
 */
public class ResizeCanvas extends FilterImpl {

    public static final String NAME = "Canvas Resize";

    public boolean dominantX = true;    // If true, then the x dimension was altered last
    public boolean scale = true;        // If true, the sizeOrScale variable stores a scale multiplier; if false, it stores a new width and height
    /**
     * With scale true, (1,1) means the canvas keeps its current size.
     */
    public Vec2D sizeOrScale = new Vec2D(1,1);

    /**
     * Off by default, so width and height can be changed independently.
     */
    public boolean keepAspectRatio = false;

    public double fracX = 0.5;
    public double fracY = 0.5;
    public int shiftX = 0;
    public int shiftY = 0;

    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.transform, NAME)
                .defaultKeystroke(ALT_MASK, VK_R)
                .order(0)
                .enablement(canvasManager::ensureCanvasEditable)
                .transaction(canvasManager, canvas -> new ResizeCanvasEdit(canvas, this));
    }
}
