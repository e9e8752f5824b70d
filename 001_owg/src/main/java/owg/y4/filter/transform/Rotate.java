/*
 * Holds the rotation settings and registers a Ctrl+R Rotate entry in the transform menu, which
 * opens a RotateEdit built from this filter.
 */
package owg.y4.filter.transform;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.KeyEvent.VK_R;

import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.TexSampler;
import owg.gl.texture.Wrap;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.MultiLayerEdit;

public class Rotate extends FilterImpl {

	public static final String NAME = "Rotate";
	/**
	 * Nearest and linear samplers, both clamping to the border outside the texture.
	 */
	protected static final TexSampler
		NEAREST = new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_BORDER, Wrap.CLAMP_TO_BORDER),
		LINEAR = new TexSampler(MinFilter.LINEAR, MagFilter.LINEAR, Wrap.CLAMP_TO_BORDER, Wrap.CLAMP_TO_BORDER);

	public boolean interpolation = true;
	public double angle = 90;
	public boolean counterclockwise = true;
	public MultiLayerEdit.Target target = MultiLayerEdit.Target.ALL_LAYERS;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		// Ctrl+R
		new Action(menu.transform, "Rotate").defaultKeystroke(CTRL_MASK, VK_R).order(2.0)
			.enablement(canvasManager::ensureCanvasEditable)
			.transaction(canvasManager, canvas -> new RotateEdit(canvas, this));
	}

	/**
	 * Signed angle: counterclockwise negates it, so the default of 90 counterclockwise gives -90.
	 */
	public double getAngle() {
		return counterclockwise ? -angle : angle;
	}

}
