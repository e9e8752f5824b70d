/*
 * Colour source that is evaluated on each call: every derived colour is a lambda that rereads its
 * sources on each get, so brighter, darker and mixed colours follow changes in the colours they
 * come from. rgb instead captures one fixed Color.
 */
package owg.bastardgui;

import java.awt.Color;

public interface HColor {
    
    
    public static HColor rgb (int rgb) {
        // new Color(int) ignores the high byte, so the resulting colour is opaque.
        Color c = new Color(rgb);
        return () -> c;
    }
    
    
    public abstract Color get ();
    
    
    
    public default HColor brighter () {
        return () -> {
            return get().brighter();
        };
    }
    
    
    public default HColor darker () {
        return () -> {
            return get().darker();
        };
    }
    
    
    /**
     * Blends each channel, alpha included, linearly and scales it to 0 to 1 for the float Color
     * constructor; factor 0 yields this colour and 1 yields other. A factor outside 0 to 1 can
     * push a channel past that range, and the constructor then throws.
     */
    public default HColor mix (HColor other, float factor) {
        return () -> {
            Color a = get(), b = other.get();
            float iFactor = 1 - factor;
            return new Color(
                    a.getRed() * iFactor/255 + b.getRed() * factor/255,
                    a.getGreen() * iFactor/255 + b.getGreen() * factor/255,
                    a.getBlue() * iFactor/255 + b.getBlue() * factor/255,
                    a.getAlpha() * iFactor/255 + b.getAlpha() * factor/255);
        };
    }
    
    
    public default float[] toFloat () {
        float[] f = new float[4];
        toFloat(f, 0);
        return f;
    }
    
    
    /**
     * Writes red, green, blue and alpha as 0 to 1 floats into four consecutive slots starting at
     * offset.
     */
    public default void toFloat (float[] output, int offset) {
        Color c = get();
        output[offset  ] = c.getRed  ()/255f;
        output[offset+1] = c.getGreen()/255f;
        output[offset+2] = c.getBlue ()/255f;
        output[offset+3] = c.getAlpha()/255f;
    }
}
