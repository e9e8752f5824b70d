/*
 * Pressable component that also handles standard menu actions, used here as the base of
 * HNumberEditor's drag handle.
 */
package owg.y4.gui.bastard;

import owg.bastardgui.HPressableComponent;
import owg.bastardgui.HRoot;
import owg.y4.menu.StandardActionHandler;

public abstract class HPressableStdActionComponent  extends HPressableComponent implements StandardActionHandler {
	public HPressableStdActionComponent(HRoot root) {
		super(root);
	}
}
