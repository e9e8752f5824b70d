/*
 * Measures text width and vertical metrics, and draws strings at a position.
 */
package owg.bastardgui;

public interface HFont {
    
    int stringWidth(String text);
    int getHeight();
    int getBaseline();
    int getMidline();
    
    void draw(HGraphics g, String text, int x, int y);
    
}
