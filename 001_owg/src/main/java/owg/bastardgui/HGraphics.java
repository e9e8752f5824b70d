/*
 * An abstract drawing surface that components paint through: setters for colour, blend mode and
 * clip, a push/pop pair taking a rectangle, and line, rectangle and polyline primitives.
 * HRoot.paint brackets each frame with begin and end, and calls end even if painting throws.
 */
package owg.bastardgui;

public interface HGraphics {
    public void setColor(HColor color);
    public void setBlendMode(float blendMode);
    public void push(int x, int y, int width, int height);
    public void pop();
    public void setClip(int x, int y, int width, int height);
    
    public void drawLine(int x1, int y1, int x2, int y2);
    public void fillRect(int x, int y, int width, int height);
    public void drawRect(int x, int y, int width, int height);
    public void draw3DRect(int x, int y, int width, int height, boolean raised);
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints);

    public void setXORMode();
    
    public void begin();
    public void end();
}
