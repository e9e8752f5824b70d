/*
 * Registers the content-aware fill filter as a filter menu action and holds its two settings, seed
 * and radius. The action is enabled only for an editable canvas with a non-empty selection that is
 * not floating, and it opens a PatchMatchEdit transaction with this instance.
 */
package owg.y4.filter.patchmatch;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

public class PatchMatch extends FilterImpl{
    public static final String NAME = "Content Aware Fill";
    public long seed = 0;
    public int radius = 2;

    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu){
        new Action(menu.filter, NAME)
        .order(10)
        .enablement(() -> {
            String err = canvasManager.ensureCanvasEditable();
            if (err != null) return err;
            if (canvasManager.getSelectedCanvas().selection.isEmpty()) return "The selection must not be empty";
            if (canvasManager.getSelectedCanvas().hasFloatingLayer()) return "The selection must not be floating";

            return null;
        })
        .transaction(canvasManager, c->new PatchMatchEdit(c, this));
    }
}
