/*
 * Holds per-channel RGBA offsets and an Add/Blend mode for a multi-layer color filter, and
 * registers a Color menu action on Shift+R that runs an AdjustRGBAEdit inside a canvas
 * transaction.
 */
package owg.y4.filter.color;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_R;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

public class AdjustRGBA extends MultiLayerFilterImpl {
	public static final String NAME = "Adjust RGBA";
	public static enum Mode {
		Add, Blend
	}
	/**
	 * Cached array of the enum constants.
	 */
	protected static final Mode[] MODES = Mode.values();

	public Mode mode = Mode.Add;
	public float red = 0;
	public float green = 0;
	public float blue = 0;
	public float alpha = 0;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		new Action(menu.color, NAME).order(10).defaultKeystroke(SHIFT_MASK, VK_R).enablement(canvasManager::ensureCanvasEditable).transaction(canvasManager, canvas -> {
			return new AdjustRGBAEdit(canvas, this);
		});
	}
}
