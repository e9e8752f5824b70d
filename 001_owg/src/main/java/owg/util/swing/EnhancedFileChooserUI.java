package owg.util.swing;

import javax.swing.JFileChooser;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * The file chooser UI of {@link EnhancedFileChooser}.
 */
public class EnhancedFileChooserUI extends MetalFileChooserUI {
	
	public EnhancedFileChooserUI(JFileChooser chooser) {
		super(chooser);
	}
	
	/** The scale last set by {@link ScalableSwing#setUIScale(double)}, 1 before that. */
	public static double getUIScale() {
		return ScalableSwing.uiScale;
	}
	
	/** Whether a cancel should approve the selection instead; this UI never asks for that. */
	public boolean isCancelActuallyApprove() {
		return false;
	}
}
