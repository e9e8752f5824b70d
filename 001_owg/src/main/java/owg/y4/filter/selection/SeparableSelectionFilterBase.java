package owg.y4.filter.selection;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;

/**
 * A base class for selection filters that use separable kernels.
 */
public abstract class SeparableSelectionFilterBase extends FilterImpl {

    public int xSize = 1;
    public int ySize = 1;
    /**
     * Read when linking to decide which size is copied over the other.
     */
    public boolean dominantX = true;    // If true, then the x-direction size was adjusted last and it takes priority
    public boolean linked = true;

    public abstract String getName();

    /**
     * Returns null when the filter can run, otherwise a message. An empty selection is rejected.
     */
    protected String testEnablement(CanvasManager canvasManager) {
        String err = canvasManager.ensureCanvasEditable();
        if (err != null) {
            return err;
        }

        if (canvasManager.getSelectedCanvas().selection.isEmpty()) {
            return "The selection must not be empty";
        }
        return null;
    }
}
