package owg.y4.filter.color;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class HistogramMatching extends FilterImpl {

	public static final String NAME = "Histogram Matching";

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		// Enablement returns null when the action is allowed, or otherwise a message giving the
		// reason.
		new Action(menu.color, NAME).order(13).enablement(() -> {
			// Return reason that canvas can't be edited, if it can't be
			String err = canvasManager.ensureCanvasEditable();
			// If it can, also check that there is a layer below the active one
			if (err==null && canvasManager.getSelectedCanvas().getActiveLayerIndex()==0) {
				return "There must be a layer below the active layer";
			}
			return err;
		}).action(() -> { try (
			CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction();
		) {
			t.commit(new HistogramMatchingEdit(t.getCanvas(), this));
		}});
	}

}
