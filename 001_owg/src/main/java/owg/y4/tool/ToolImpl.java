package owg.y4.tool;

import owg.util.observables.DisposableImpl;
import owg.y4.canvas.Canvas;

/**
 * Base class giving tools disposal and the default hover rule. Subclasses only state whether they
 * have a ctrl dropper.
 */
public abstract class ToolImpl extends DisposableImpl implements Tool {

	@Override
	public boolean canUnhover(Canvas canvas) {
		//Bit 2 of the modifier mask is ctrl, which is ignored for tools with a ctrl dropper.
		return hasCtrlDropper() ? (canvas.man.workspace.keyboard.modifierMask() & ~2) == 0 : canvas.man.workspace.keyboard.modifierMask() == 0;
	}
	
	//Whether ctrl may be held while the hover is cleared.
	protected abstract boolean hasCtrlDropper();
	
}
