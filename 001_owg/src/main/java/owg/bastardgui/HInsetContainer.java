/*
 * A container with an Insets margin that subclasses subtract before placing children. The setters
 * convert unscaled values through the skin.
 */
package owg.bastardgui;

import java.awt.Insets;

import owg.util.observables.Disposable;

public abstract class HInsetContainer extends HSetContainer implements Disposable {
    public Insets insets;

    public HInsetContainer(HRoot root, Insets insets) {
        super(root);
        this.insets = insets;
    }
    
    /**
     * Writes into the existing Insets object instead of replacing it, so every reference to that
     * object sees the new values.
     */
    public void setInsets(int insets) {
        this.insets.left = skin().scale(insets);
        this.insets.right = this.insets.left;
        this.insets.top = this.insets.left;
        this.insets.bottom = this.insets.left;
    }
    
    public void setInsets(int hInsets, int vInsets) {
        insets.left = skin().scale(hInsets);
        insets.right = insets.left;
        insets.top = skin().scale(vInsets);
        insets.bottom = insets.top;
    }
}
