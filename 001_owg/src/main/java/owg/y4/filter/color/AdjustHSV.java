/*
 * Holds the hue, saturation and value settings for a multi-layer color filter and registers a
 * Color menu action on Shift+H that opens a canvas transaction and commits an AdjustHSVEdit built
 * from them. The edit copies its changes back here, so the last values are kept for the next run.
 */
package owg.y4.filter.color;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_H;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

public class AdjustHSV extends MultiLayerFilterImpl {
	public static final String NAME = "Adjust HSV";

	public boolean gammaCorrected = false;
	public float hueOrigin = 0;
	public float hueScale = 1;
	public float hueShift = 0;
	public float satFactor = 0;
	public boolean satBlend = true;
	public float valFactor = 0;
	public boolean valBlend = true;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		new Action(menu.color, NAME).order(10).defaultKeystroke(SHIFT_MASK, VK_H).enablement(canvasManager::ensureCanvasEditable).action(() -> {
			try (var trans = canvasManager.openTransaction()) {
				trans.commit(new AdjustHSVEdit(trans.getCanvas(), this));
			} catch (Throwable e) {
				// The lambda cannot declare checked exceptions, so any Throwable from opening,
				// committing or closing the transaction is passed on unchanged.
				throw sneakyThrow(e);
			}
		});
	}

	// Rethrows any exception from the transaction unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
