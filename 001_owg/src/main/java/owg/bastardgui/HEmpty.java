/*
 * Blank component that reports a settable preferred size and, when it has a color, fills its
 * bounds with that color.
 */
package owg.bastardgui;

import java.awt.Dimension;

public class HEmpty extends HComponent {
    
    protected Dimension preferredSize;
    public HColor backgroundColor;
    
    public HEmpty(HRoot root) {
        // Defaults to a zero-by-zero size and no color, which paints nothing.
        this(root, new Dimension(), null);
    }
    
    public HEmpty(HRoot root, HColor backgroundColor) {
        this(root, new Dimension(), backgroundColor);
    }
    
    public HEmpty(HRoot root, Dimension preferredSize) {
        this(root, preferredSize, null);
    }
    
    public HEmpty(HRoot root, Dimension preferredSize, HColor backgroundColor) {
        super(root);
        this.preferredSize = preferredSize;
        this.backgroundColor = backgroundColor;
    }
    
    @Override
    public void paint(HGraphics g) {
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
        }
    }
    
    /**
     * Marks the layout dirty so the next layout uses the new size; getPreferredSize returns this
     * same object.
     */
    public void setPreferredSize(Dimension preferredSize) {
        this.preferredSize = preferredSize;
        root.markLayoutDirty();
    }
    
    @Override
    public Dimension getPreferredSize() {
        return preferredSize;
    }
    
}
