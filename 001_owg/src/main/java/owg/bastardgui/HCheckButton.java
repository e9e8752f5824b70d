/*
 * Button that toggles an abstract checked state, left-aligned, with a right icon that shows the
 * state. Firing flips isChecked through setChecked, and getIconR picks the skin's "CHECKED" or
 * "UNCHECKED" icon each time it is asked.
 */
package owg.bastardgui;

public abstract class HCheckButton
extends HButton {
    
    
    public HCheckButton (HRoot root, String prototypeText) {
        this(root, prototypeText, 6, 4);
    }
    
    
    public HCheckButton (HRoot root, String prototypeText, int hInsets, int vInsets) {
        this(root, null, prototypeText, 4, hInsets, vInsets);
    }
    
    
    public HCheckButton (HRoot root, HIcon prototypeIcon, String prototypeText, int gap, int hInsets, int vInsets) {
        this(root, prototypeIcon, root.skin.font("BUTTON"), prototypeText, gap, hInsets, vInsets);
    }
    
    
    public HCheckButton (HRoot root, HIcon prototypeIcon, HFont font, String prototypeText, int gap, int hInsets, int vInsets) {
        super(root, prototypeIcon, font, prototypeText, gap, hInsets, vInsets);
        xAlign = 0;
        // Setting the right prototype makes validate reserve the check icon's width in the layout.
        this.prototypeIconR = skin().icon("CHECKED");
    }
    
    
    public abstract boolean isChecked ();
    public abstract boolean setChecked (boolean checked);
    
    
    @Override
    public HIcon getIconR () {
        return skin().icon(isChecked() ? "CHECKED" : "UNCHECKED");
    }
    
    
    @Override
    protected boolean fire () {
        // The result of setChecked becomes the result of fire.
        return setChecked(!isChecked());
    }
}
