/*
 * Base for clickable controls that show an optional left icon, an optional text block and an
 * optional right icon inside skin-supplied insets. validate passes the text, the prototype text
 * and the space taken by icons and insets to the shared HTextState, which then supplies both the
 * preferred size and the wrapped text that paint draws. paint draws the skin background, then the
 * left icon, the text and the right icon. While the primary pointer button holds the button, all
 * of these shift one pixel right and down. A primary press released over the enabled button calls
 * the abstract fire, and so does trigger when the button is enabled.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

public abstract class HButton
extends HComponent
implements HPressable, HDocumented {
    
    
    /**
     * validate measures this icon directly, while paint draws whatever getIcon returns.
     */
    public HIcon prototypeIcon;
    public int iconTextGap;
    /**
     * Right-hand counterpart of prototypeIcon and iconTextGap; its gap counts only when there is
     * text or a left icon to separate it from.
     */
    public HIcon prototypeIconR;
    public int iconTextGapR;
    public HFont font;
    public String prototypeText;
    
    
    public final HTextState textState;
    
    
    /**
     * Colours are looked up from the skin when the button is built; a null bgColor skips the
     * skin's button painting.
     */
    public HColor bgColor = skin().color("CONTROL_BG");
    public HColor fgColor = skin().color("CONTROL_FG");
    
    
    /**
     * When non-null, this replaces the size computed from the text state.
     */
    protected Dimension preferredSize;
    
    
    /**
     * 0 means left-aligned, 0.5 means center-aligned
     * , 1 means right-aligned
     */
    public double xAlign = 0.5;
    /**
     * Vertical counterpart of xAlign, with the same 0 to 1 meaning.
     */
    public double yAlign = 0.51;
    public Insets insets;
    
    
    /**
     * Returned by isSelectableImpl and also passed to the text state's validate.
     */
    public boolean selectable = true;
    
    
    public HButton (
            HRoot root, HIcon prototypeIcon, HFont font, String prototypeText,
            int gap,
            int hInsets, int vInsets) {
        super(root);
        this.textState = new HTextState(root);
        this.prototypeIcon = prototypeIcon;
        this.font = font;
        this.prototypeText = prototypeText;
        
        this.iconTextGap = gap;
        this.iconTextGapR = gap;
        
        this.insets = skin().insets(hInsets, vInsets);
    }
    
    
    /**
     * Leaves font, prototypeText and both gaps unset, so layout counts only the icon and the
     * insets.
     */
    public HButton (HRoot root, HIcon prototypeIcon, int hInsets, int vInsets) {
        super(root);
        this.textState = new HTextState(root);
        this.prototypeIcon = prototypeIcon;
        this.insets = skin().insets(hInsets, vInsets);
    }
    
    
    public HButton (HRoot root, HFont font, String prototypeText) {
        // Defaults to no icon, gap 0 and 4-pixel insets in both directions.
        this(root, null, font, prototypeText, 0, 4, 4);
    }
    
    
    public HButton (HRoot root, String text) {
        this(root, text, 4, 4);
    }
    
    
    public HButton (HRoot root, String prototypeText, int hInsets, int vInsets) {
        this(root, null, prototypeText, 0, hInsets, vInsets);
    }
    
    
    public HButton (
            HRoot root,
            HIcon prototypeIcon, String prototypeText,
            int gap,
            int hInsets, int vInsets) {
        // Takes the font from the skin's "BUTTON" entry.
        this(root, prototypeIcon, root.skin.font("BUTTON"), prototypeText, gap, hInsets, vInsets);
    }
    
    
    /**
     * Adds up the horizontal space that the icons and insets take beside the text: each icon
     * counts its width plus its gap, except that the left gap is dropped when there is no text,
     * and the right gap when there is neither text nor a left icon. For example, a 16-pixel left
     * icon with gap 4, no right icon and 4-pixel insets give 4 + 20 + 0 + 4 = 28 extra pixels. The
     * taller icon's height is passed along as well.
     */
    protected void validate () {
        String text = getText();
        int iconLW = prototypeIcon == null? 0 : prototypeIcon.getIconWidth() + (text == null? 0 : iconTextGap);
        int iconLH = prototypeIcon == null? 0 : prototypeIcon.getIconHeight();
        int iconRW = prototypeIconR == null ? 0 : prototypeIconR.getIconWidth() + (text == null && prototypeIcon == null? 0 : iconTextGapR);
        int iconRH = prototypeIconR == null? 0 : prototypeIconR.getIconHeight();
        textState.validate(
                font, getText(), prototypeText,
                insets.left + iconLW + iconRW + insets.right,
                insets.top + insets.bottom,
                0, Math.max(iconLH, iconRH),
                selectable);
    }
    
    
    @Override
    public void paint (HGraphics g) {
        validate();
        int w = bounds.width, h = bounds.height;
        // The pressed state drives the one-pixel offset p of everything drawn below.
        boolean pressed = root.pressedC.get(PointerButton.PRIMARY_BUTTON) == this && isEnabled();
        
        if (bgColor != null) {
            skin().drawButton(
                    this,
                    g, 0, 0, w, h,
                    bgColor, fgColor,
                    getStateBits());
        }
        // Foreground alpha dims the content when the button is disabled, or during a drag that
        // this button does not accept.
        g.setBlendMode(selectableFGAlpha());
        
        int p = pressed ? 1 : 0,
            /*left*/x0 = p + insets.left, y0 = p + insets.top
            ;
        HIcon iconL = getIcon(), iconR = getIconR();
        
        // Widths are recomputed from the icons actually painted and from textState.brokenText,
        // which can differ from the prototypes measured in validate.
        int iconLW = iconL == null ? 0 : iconL.getIconWidth() + (textState.brokenText == null ? 0 : iconTextGap);
        int iconRW = iconR == null ? 0 : iconR.getIconWidth() + (textState.brokenText == null && iconL == null ? 0 : iconTextGapR);
        
        // xAlign places the left icon in the width left over after insets, both icons and the
        // widest text line. For example, width 100, insets 4+4, a 20-pixel icon plus gap and a
        // 40-pixel line leave 32 pixels; at 0.5 the icon goes at x0 + 16.
        if (iconL != null) {
            iconL.paintIcon(null,
                    g, x0 +
                    (int)(xAlign * (w - insets.left - iconLW - textState.widestLineWidth - iconRW - insets.right)),
                    y0 + (int)(yAlign * (h - insets.top - iconL.getIconHeight() - insets.bottom)));
        }
        if (textState.brokenText != null) {
            textState.drawText(
                    g, x0 + iconLW, y0,
                    w - insets.left - iconLW - iconRW - insets.right, h - insets.top - insets.bottom,
                    xAlign, yAlign,
                    fgColor,
                    getPresentation());
        }
        // Unlike the left icon, the right icon is pinned against the right inset rather than
        // aligned.
        if (iconR != null) {
            iconR.paintIcon(null,
                    g, w + p - insets.right - iconR.getIconWidth(),
                    y0 + (int)(yAlign * (h - insets.top - iconR.getIconHeight() - insets.bottom)));
        }
        // Restores full opacity so that later painting is not dimmed.
        g.setBlendMode(1.0f);
    }
    
    
    @Override
    protected boolean isSelectableImpl () {
        return selectable;
    }
    
    
    @Override
    public Dimension getPreferredSize () {
        // Without an explicit size, this revalidates and returns the layout size that the text
        // state computed.
        if (preferredSize == null) {
            validate();
            return textState.layoutSize;
        } else
            return preferredSize;
    }
    
    
    public void setPreferredSize (Dimension preferredSize) {
        // A new preferred size invalidates the root's layout.
        this.preferredSize = preferredSize;
        root.markLayoutDirty();
    }
    
    
    @Override
    public boolean hover (Point p) {
        return false;
    }
    
    
    @Override
    public boolean drag (PointerButton button, Point p) {
        return false;
    }
    
    
    @Override
    public boolean press (PointerButton button, Point p) {
        // Claims only primary-button presses.
        if (button == PointerButton.PRIMARY_BUTTON)
            return true;
        else
            return false;
    }
    
    
    @Override
    public boolean release (PointerButton button, boolean hover) {
        // Fires only when the button is released while still hovered and enabled; the release is
        // reported as handled in every case.
        if (hover && isEnabled() && button == PointerButton.PRIMARY_BUTTON) {
            fire();
        }
        return true;
    }
    
    
    @Override
    public boolean trigger () {
        if (!isEnabled())
            return false;
        return fire();
    }
    
    
    protected abstract boolean fire ();
    
    
    public String getText () {
        // The prototype text is also the displayed text unless a subclass overrides this.
        return prototypeText;
    }
    
    
    @Override
    public boolean isDocumented () {
        // True only when a subclass supplies a description, since the base returns null.
        if (getDescription() != null)
            return true;
        else
            return false;
    }
    
    
    @Override
    public String getTitle () {
        String text = getText();
        return text == null? "" : text;
    }
    
    
    @Override
    public HIcon getIcon () {
        return prototypeIcon;
    }
    
    
    public HIcon getIconR () {
        return prototypeIconR;
    }
    
    
    @Override
    public String getDescription () {
        return null;
    }
    
    
    public int getPresentation () {
        // Passed through to textState.drawText; the base value is 0.
        return 0;
    }
}
