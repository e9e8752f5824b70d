/*
 * Lets an icon supply its own variant for the disabled state.
 */
package owg.util.swing;

import javax.swing.Icon;

public interface DisablableIcon {
	public Icon getDisabledIcon();
}
