/*
 * Adapts an AWT Font to the HFont interface by measuring text with metrics from the default
 * toolkit and drawing it onto the Graphics2D held by an AWTGraphics. Every public method first
 * calls validate, which rebuilds the cached metrics only when the font returned by get differs
 * from the one they were built for, so a subclass can change what get returns and the cache
 * follows.
 */
package owg.bastardgui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.util.Objects;

public class AWTFont implements HFont {

    
    protected Font cachedFont = null;
    protected FontMetrics cachedMetrics = null;
    protected Font font;
    
    
    public AWTFont (Font font) {
        this.font = font;
    }
    
    
    public Font get () {
        return font;
    } 
    
    
    /**
     * Because the cache starts null, the first call with a non-null font fetches metrics; later
     * calls reuse them until get returns a different font.
     */
    protected void validate () {
        if (!Objects.equals(cachedFont, get())) {
            cachedFont = get();
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(cachedFont);
            cachedMetrics = metrics;
        }
    }
    
    
    
    @Override
    public int stringWidth (String text) {
        validate();
        return cachedMetrics.stringWidth(text);
    }
    
    
    @Override
    public int getHeight () {
        validate();
        return cachedMetrics.getHeight();
    }
    
    
    @Override
    public int getBaseline () {
        validate();
        return cachedMetrics.getLeading() + cachedMetrics.getAscent();
    }
    
    
    @Override
    public int getMidline () {
        validate();
        // The midline sits two thirds of the ascent below the leading, with integer truncation;
        // for example, leading 2 and ascent 12 give 2 + 8 = 10.
        return cachedMetrics.getLeading() + 2*cachedMetrics.getAscent()/3;
    }
    
    
    @Override
    public void draw (HGraphics g, String text, int x, int y) {
        validate();
        Graphics2D g2 = ((AWTGraphics)g).g;
        g2.setFont(cachedFont);
        g2.drawString(text, x, y + cachedMetrics.getLeading() + cachedMetrics.getAscent());
    }
}
