/*
 * Holds brightness and contrast settings for a multi-layer filter and registers a Color menu
 * action at order 0 on Shift+B that runs a BrightnessContrastEdit in a canvas transaction.
 */
package owg.y4.filter.color;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_B;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

public class BrightnessContrast extends MultiLayerFilterImpl {
	public float brightness = 0;
	public float contrast = 0;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		new Action(menu.color, "Brightness/Contrast").order(0).defaultKeystroke(SHIFT_MASK, VK_B).enablement(canvasManager::ensureCanvasEditable).transaction(canvasManager, (canvas) -> {
			return new BrightnessContrastEdit(canvas, this);
		});
	}
}
