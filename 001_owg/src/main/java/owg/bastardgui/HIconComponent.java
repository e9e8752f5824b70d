/*
 * Draws one icon inside its bounds, placed by alignment fractions. Its preferred size is exactly
 * the prototype icon's size.
 */
package owg.bastardgui;

import java.awt.Dimension;

/**
 * A simple component displaying an image/icon
 */
public class HIconComponent extends HComponent {
    /**
     * Fractions of the spare space placed before the icon: 0 is the left or top edge, 0.5 is
     * centred, 1 is the right or bottom edge.
     */
    public float xAlign = 0.5f, yAlign = 0.5f;
    
    protected HIcon prototypeIcon;

    public HIconComponent(HRoot root, HIcon prototypeIcon) {
        super(root);
        
        this.prototypeIcon = prototypeIcon;
    }

    public HIcon getIcon() {
        return prototypeIcon;
    }
    
    @Override
    public void paint(HGraphics g) {
        HIcon icon = getIcon();
        // Example: bounds width 100, icon width 20, xAlign 0.5 gives x = round(80*0.5) = 40. If
        // the icon is larger than the bounds, the offset goes negative.
        icon.paintIcon(null, g,
                Math.round((bounds.width - icon.getIconWidth()) * xAlign),
                Math.round((bounds.height - icon.getIconHeight()) * yAlign));
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(prototypeIcon.getIconWidth(), prototypeIcon.getIconHeight());
    }
}
