/*
 * Adds an Invert command to the selection menu (Shift+I), enabled while
 * canvasManager.ensureCanvasEditable passes. It opens one canvas transaction, commits a
 * DefloatEdit first when a floating layer exists, then commits an InvertSelectionEdit, so both
 * changes fall in the same transaction.
 */
package owg.y4.filter.selection;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_I;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.DefloatEdit;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class InvertSelection extends FilterImpl {
    
    public static final String NAME = "Invert";
    
    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.selection, NAME)
        .order(5)
        .defaultKeystroke(SHIFT_MASK, VK_I)
        .enablement(canvasManager::ensureCanvasEditable)
        .action(() -> {
            try (final CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                final Canvas canvas = t.getCanvas();
                if (canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
                
                t.commit(new InvertSelectionEdit(canvas));
            }
        });
    }

}
