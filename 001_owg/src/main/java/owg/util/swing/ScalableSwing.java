package owg.util.swing;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Scales the fonts of the Swing look and feel, so dialogs match a scaled GUI. Components made
 * afterwards use the scaled fonts.
 */
public class ScalableSwing {
	static volatile double uiScale = 1;
	
	/** Sets every look-and-feel font to its original size times scale. */
	public void setUIScale(double scale) {
		UIDefaults laf = UIManager.getLookAndFeelDefaults();
		for (Object key : new ArrayList<>(laf.keySet())) {
			Object v = laf.get(key);
			if (v instanceof Font) UIManager.put(key, new FontUIResource(((Font) v).deriveFont((float) (((Font) v).getSize2D() * scale))));
		}
		uiScale = scale;
	}
}
