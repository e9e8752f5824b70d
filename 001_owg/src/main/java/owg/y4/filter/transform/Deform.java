package owg.y4.filter.transform;

import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.KeyEvent.VK_D;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.FloatEdit;
import owg.y4.canvas.SelectAllEdit;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

/**
 * A deformation of the selection using translation, scale, rotation, and perspective. It operates on the floating
 * selection, if it exists, and it creates a floating selection if one does not exist.
 */
public class Deform extends FilterImpl {

    public static final String NAME = "Deform";
    public DeformEdit.Filtering filtering = DeformEdit.Filtering.NEAREST;

    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.transform, NAME)
                .description("Deform the selection with translation, rotation, scaling and/or perspective transformation")
                .defaultKeystroke(ALT_MASK, VK_D)
                .order(600)
                .enablement(canvasManager::ensureCanvasEditable)
                .action(() -> {
                    // The transaction is closed even when one of the commits throws.
                    try (CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                        Canvas canvas = t.getCanvas();
                        if (!canvas.hasFloatingLayer()) {
                            // Need a floating layer
                            if (canvas.selection.isEmpty()) {
                                // If nothing is selected, select everything
                                t.commit(new SelectAllEdit(canvas));
                            }
                            t.commit(new FloatEdit(canvas));
                        }
                        DeformEdit e = new DeformEdit(canvas, this);
                        t.commit(e);
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                });
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
