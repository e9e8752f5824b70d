package owg.y4.filter.transform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import owg.util.math.Vec2D;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

/**
 * The Wrapping Shift applies a transformation in which pixels shifted beyond the edge of the layer "wrap around" to the other edge.
 */
public class WrappingShift extends MultiLayerFilterImpl
{

	/**
	 * Shift settings read by the edit; both start at zero.
	 */
	public Vec2D pixelShift = Vec2D.ZERO;
	public Vec2D fractShift = Vec2D.ZERO;
	public boolean fractDominant = true;
	
	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu)
	{
		// Alt+W, enabled only while the canvas is editable; each run creates a WrappingShiftEdit
		// for the canvas.
		new Action(menu.transform, this.toString())
			.order(10)
			.defaultKeystroke(InputEvent.ALT_MASK, KeyEvent.VK_W)
			.enablement(canvasManager::ensureCanvasEditable)
			.transaction(canvasManager, c -> new WrappingShiftEdit(c, this));
	}

	@Override
	public String toString()
	{
		return "Wrapping Shift";
	}

}
