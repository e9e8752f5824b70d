/*
 * Defines the look that components query for colors, fonts, icons, drawing routines and a UI
 * scale, using the string keys declared here as lookup names. The abstract methods supply
 * everything skin-specific. The default methods only derive sizes from getScale, rounding up, so
 * different skins can share the same sizing rules.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;

public interface HSkin {
    
    /**
     * Keys passed to color, icon and font; components use these constants instead of literal
     * strings.
     */
    public static final String
        COLOR_CONTROL_BG = "CONTROL_BG", COLOR_CONTROL_FG= "CONTROL_FG",
        COLOR_WINDOW_BG = "WINDOW_BG", COLOR_WINDOW_FG= "WINDOW_FG";
    
    public static final String ICON_CHECKED = "CHECKED", ICON_UNCHECKED = "UNCHECKED";
    
    public static final String ICON_EXPANSION_SLOT = "EXPANSION_SLOT";
    
    public static final String ICON_SCROLL_UP = "SCROLL_UP", ICON_SCROLL_DOWN = "SCROLL_DOWN",
        ICON_SCROLL_LEFT = "SCROLL_LEFT", ICON_SCROLL_RIGHT = "SCROLL_RIGHT";
    
    public static final String FONT_BUTTON = "BUTTON", FONT_TEXT = "TEXT";
    
    /** ONLY USE WHILE DRAWING A COMPONENT! */
    public void prepare(HGraphics g);
    
    public boolean autoSelect();
    
    public boolean clearHoverOnNavigation();
    
    public HColor color(String key);
    
    public HFont font(String key);
    
    public HIcon icon(String key);
    
    public HColor disabled(HColor color);
    
    public HColor bgColor(HColor fgColor, int hover);
    
    public void drawButton(HComponent c, HGraphics g, int x, int y, int width, int height, HColor bgColor, HColor fgColor, int stateBits);
    
    public void drawSoftBox(HComponent c, HGraphics g, int x, int y, int width, int height, int roundnessPx, HColor bgColor, HColor fgColor, int stateBits);
    
    /** Draws a rectangle filled with bgColor and bordered with fgColor. */
    public void drawBox(HComponent c, HGraphics g, int x, int y, int width, int height, HColor bgColor, HColor fgColor, int stateBits);
    
    /** Draws a rectangle filled with bgColor and bordered with fgColor. */
    public void drawRectangle(HComponent c, HGraphics g, int x, int y, int width, int height, HColor bgColor, HColor fgColor, int stateBits);
    
    /** Draws an ellipse/rectangle filled with bgColor and bordered with fgColor. */
    public void drawPlaceholder(HComponent c, HGraphics g, int x, int y, int width, int height, HColor bgColor, HColor fgColor, int stateBits);
    
    public double getScale();
    
    /**
     * Rounds up, so scale 1.25 and size 8 give ceil(10.0) = 10, and scale 1.5 and size 5 give 8;
     * any positive size at a positive scale yields at least 1 pixel.
     */
    public default int scale(int size) {
        return (int) Math.ceil(getScale() * size);
    }
    
    public default Dimension dimension(int width, int height) {
        return new Dimension((int) Math.ceil(getScale() * width), (int) Math.ceil(getScale() * height));
    }
    
    public default Dimension dimension(int size) {
        int s = (int) Math.ceil(getScale() * size);
        return new Dimension(s, s);
    }
    
    /**
     * Unlike the size helpers, the insets helpers apply no scaling. They only reorder their
     * arguments into the (top, left, bottom, right) order of the java.awt.Insets constructor.
     */
    public default Insets insets(int left, int top, int right, int bottom) {
        return new Insets(top, left, bottom, right);
    }
    
    public default Insets insets(int hInsets, int vInsets) {
        return new Insets(vInsets, hInsets, vInsets, hInsets);
    }
    
    public default Insets insets(int border) {
        return new Insets(border, border, border, border);
    }
}
