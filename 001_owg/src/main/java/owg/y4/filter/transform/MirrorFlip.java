/*
 * Adds two transform-menu actions, Mirror and Flip, and each one opens a transaction around a
 * MirrorFlipEdit that is horizontal for Mirror and vertical for Flip. Each action keeps its own
 * layer target in a field. The edit starts from that target, and the anonymous subclass's
 * settingsChanged writes the edit's chosen target back, so the next use starts from the last
 * choice.
 */
package owg.y4.filter.transform;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.KeyEvent.VK_F;
import static java.awt.event.KeyEvent.VK_M;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.MultiLayerEdit;

/**
 * Mirror/flip the layer and the selection.
 */
public class MirrorFlip extends FilterImpl {

    public static final String MIRROR_NAME = "Mirror";
    public static final String FLIP_NAME = "Flip";

    /**
     * Both targets start at every layer until an edit's settingsChanged stores another choice.
     */
    public MultiLayerEdit.Target mirrorTarget = MultiLayerEdit.Target.ALL_LAYERS;
    public MultiLayerEdit.Target flipTarget = MultiLayerEdit.Target.ALL_LAYERS;

    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.transform, MIRROR_NAME)
                .defaultKeystroke(CTRL_MASK, VK_M)
                .order(3)
                .enablement(canvasManager::ensureCanvasEditable)
                .transaction(canvasManager, canvas -> new MirrorFlipEdit(canvas, true, MIRROR_NAME, mirrorTarget) {
                    // Saves the chosen target and commits at once, so changing the target in the
                    // options redraws the edit right away.
                    @Override
                    public void settingsChanged() {
                        mirrorTarget = target;
                        commit();
                    }
                });
        new Action(menu.transform, FLIP_NAME)
                .defaultKeystroke(CTRL_MASK, VK_F)
                .order(4)
                .enablement(canvasManager::ensureCanvasEditable)
                .transaction(canvasManager, canvas -> new MirrorFlipEdit(canvas, false, FLIP_NAME, flipTarget) {
                    @Override
                    public void settingsChanged() {
                        flipTarget = target;
                        commit();
                    }
                });
    }
}
