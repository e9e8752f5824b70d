/*
 * Shows a text label drawn through an HTextState and sizes it from prototypeText unless a fixed
 * preferred size has been set. validate passes the font, text, insets and size limits to the text
 * state before both painting and measuring, so both use the same layout. Subclasses change what is
 * shown by overriding getText, getPresentation, getMaxWidth and getMinHeight.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;

public class HText extends HComponent {
    
    public HFont font;
    
    public String prototypeText;
    
    protected final HTextState textState;
    
    protected Dimension preferredSize = null;
    
    public double xAlign = 0, yAlign = 0.5;
    
    public Insets insets;
    
    public HColor bgColor = null;
    
    public HColor fgColor = skin().color(HSkin.COLOR_CONTROL_FG);
    
    public HText(HRoot root, HColor bgColor, HColor fgColor, int hInsets, int vInsets, HFont font, String prototypeText) {
        this(root, font, prototypeText);
        // Replaces the zero insets set by the chained constructor; these values are not scaled,
        // unlike those set by setInsets.
        insets = skin().insets(hInsets, vInsets);
        this.bgColor = bgColor;
        this.fgColor = fgColor;
    }
    
    public HText(HRoot root, String prototypeText) {
        this(root, root.skin.font(HSkin.FONT_TEXT), prototypeText);
    }
    
    public HText(HRoot root, HFont font, String prototypeText) {
        super(root);
        insets = skin().insets(0);
        this.font = font;
        this.prototypeText = prototypeText;
        textState = new HTextState(root);
    }
    
    @Override
    public void paint(HGraphics g) {
        paintBackground(g);
        
        // The text state is validated just before drawing so a changed text or font is measured
        // first. The blend mode is reset to 1.0 afterwards so later drawing isn't faded.
        validate();
        g.setBlendMode(selectableFGAlpha());
        textState.drawText(g, insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom, xAlign, yAlign, fgColor, getPresentation());
        g.setBlendMode(1.0f);
    }
    
    protected void paintBackground(HGraphics g) {
        if (bgColor != null) {
            g.setColor(bgColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
        }
    }
    
    public void setPreferredSize(Dimension preferredSize) {
        this.preferredSize = preferredSize;
        root.markLayoutDirty();
    }
    
    protected void validate() {
        // The final flag is true only when no fixed preferred size is set.
        textState.validate(font, getText(), prototypeText, insets.left + insets.right, insets.top + insets.bottom, getMaxWidth(), getMinHeight(), preferredSize == null);
    }
    
    protected int getMaxWidth() {
        return 0;
    }
    
    protected int getMinHeight() {
        return 0;
    }
    
    @Override
    public Dimension getPreferredSize() {
        if (preferredSize == null) {
            validate();
            // Returns the text state's layoutSize object itself.
            return textState.layoutSize;
        }
        return preferredSize;
    }
    
    public String getText() {
        return prototypeText;
    }
    
    public int getPresentation() {
        return 0;
    }
    
    /**
     * Scales the value through the skin and writes it into the existing Insets object; with no
     * size set, the next validate picks up the change.
     */
    public void setInsets(int insets) {
        this.insets.left = skin().scale(insets);
        this.insets.right = this.insets.left;
        this.insets.top = this.insets.left;
        this.insets.bottom = this.insets.left;
    }
    
    public void setInsets(int hInsets, int vInsets) {
        this.insets.left = skin().scale(hInsets);
        this.insets.right = this.insets.left;
        this.insets.top = skin().scale(vInsets);
        this.insets.bottom = this.insets.top;
    }
}
