/*
 * Icon type returned by brush getIcon methods; adds nothing to HIcon.
 */
package owg.y4.paintbrush;

import owg.bastardgui.HIcon;

public interface HBrushIcon extends HIcon {

}
