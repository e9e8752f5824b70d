/*
 * A fixed-size image that paints itself onto an HGraphics at a given position.
 */
package owg.bastardgui;

public interface HIcon {
    public int getIconWidth();
    public int getIconHeight();

    public void paintIcon(Object component, HGraphics g, int x, int y);
}
