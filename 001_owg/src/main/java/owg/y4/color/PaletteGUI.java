/*
 * Builds a palette panel from an HSL palette view, a slider, a row of mode toggle buttons, a hex
 * preview bar and two brush colour fields with a swap button between them. validateColors rebuilds
 * a cached image, and a matching per-pixel HSL matrix, when the mode, the size or the HSL
 * component that the mode holds fixed changes. previewColor and previewHSL fill previewHSL and set
 * previewCause, and the preview bar reads both when it paints. colorsChanged refreshes both hex
 * fields' text and marks the surface dirty.
 */
package owg.y4.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import owg.bastardgui.HButton;
import owg.bastardgui.HExpandingGrid;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HHBox;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.bastardgui.HVBox;
import owg.bastardgui.PointerButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.color.RGB;
import owg.util.math.Clamp;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.observables.Property;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;

public class PaletteGUI extends BastardGUI {
    
    public final HSLPalettePlugin pal;
    protected float[] previewHSL = new float[3];
    /**
     * Null means no preview: the preview bar then paints nothing and its text is null. Brush
     * fields clear it when hover or selection ends, and render clears it when the plugin itself
     * was the cause.
     */
    protected Object previewCause = null;
    
    /**
     * Indexed [y][x], each entry holding the HSL of that pixel of colors, so a pixel position can
     * be mapped back to a colour.
     */
    protected float[][][] colorMatrix = null;
    protected BufferedImage colors = null;
    /**
     * Holds whichever HSL component the current mode keeps fixed: lightness for CIRCLE, saturation
     * for RECTANGLE, hue otherwise.
     */
    protected float cachedParam = 0;
    protected PaletteMode cachedMode = null;
    
    protected final HSLPalette palette;
    protected final HColorField primaryHex,secondaryHex;
    
    public PaletteGUI(HSLPalettePlugin pal) {
        super(pal,"Palette",pal.settings);
        this.pal = pal;
        
        // Gives the middle button a readable name; press in the brush fields excludes it from the
        // selection copy.
        bState.middleMouseButton = new PointerButton() {
            @Override public String toString() {return "Middle Mouse Button";}
        };
        
        HVBox vbox = new HVBox(root);
        vbox.spacing = 2;
        vbox.insets.set(0,0,0,0);
        root.add(vbox);
        
        palette = new HSLPalette(this);
        vbox.add(palette,1.0);
        HSLSlider slider = new HSLSlider(this);
        vbox.add(slider);
        
        //mode panel
        HExpandingGrid modePanel = new HExpandingGrid(root,PaletteMode.VALUES.size(),PaletteMode.VALUES.size(),1,0,skin().scale(20));
        modePanel.fillCellWidth = true;
        modePanel.fillCellHeight = true;
        modePanel.expandLayoutWidth = true;
        modePanel.setInsets(0);
        // Each toggle reads its checked state from settings.mode; setChecked refuses to uncheck,
        // so clicking the active mode never leaves no mode selected.
        for(final PaletteMode m : PaletteMode.VALUES) {
            HToggleButton butt = new HToggleButton(root,null,skin().font("MONOSPACE"),m.toString(),0,4,4) {
                @Override public boolean setChecked(boolean checked) {
                    if(!checked) return false;
                    pal.settings.mode = m;
                    return true;
                }
                @Override public boolean isChecked() {
                    if(pal.settings.mode == m) return true;
                    return false;
                }
            };
            modePanel.add(butt,-1);
        }
        vbox.add(modePanel);
        
        //preview bar
        HText preview = new HText(root,skin().font("MONOSPACE"),"000000") {
            {fgColor = () -> Color.BLACK;}
            float[] tmp = new float[3];
            @Override public void paint(HGraphics g) {
                if(previewCause != null) {
                    // Text turns white below lightness 0.45 and black above 0.55, and keeps its
                    // previous colour in between, so it does not flip back and forth around a
                    // single threshold.
                    if(previewHSL[2] < 0.45) fgColor = () -> Color.WHITE;
                    else if(previewHSL[2] > 0.55) fgColor = () -> Color.BLACK;
                    // tmp receives the preview converted to RGB, so the background and the hex
                    // text show the same colour.
                    bgColor = () -> new Color(ColorSpace.getInstance(ColorSpace.CS_sRGB),RGB.fromHSL(tmp,previewHSL),1);
                    super.paint(g);
                }
            }
            @Override public String getText() {
                return (previewCause != null)?(RGB.toHex(RGB.fromHSL(tmp,previewHSL))):null;
            }
            @Override public Dimension getPreferredSize() {return new Dimension(0,skin().scale(20));}
        };
        preview.xAlign = 0.5;
        preview.yAlign = 0.5;
        vbox.add(preview);
        
        HHBox brushPanel = new HHBox(root);
        brushPanel.setInsets(0);
        brushPanel.spacing = 0;
        // Button 1 selects the primary colour; newBrushField treats any other value, here 3, as
        // the secondary.
        brushPanel.add(primaryHex = newBrushField(1));
        brushPanel.add(new HButton(root,skin().icon("View.Swap Palette Colours"),4,4) {
            @Override protected boolean fire() {
                pal.swapColors();
                return true;
            }
        });
        brushPanel.add(secondaryHex = newBrushField(3));
        vbox.add(brushPanel);
    }
    
    protected HColorField newBrushField(int button) {
        HColorField brushField = new HColorField(root,workspace,false) {
            @Override protected void validInput(float[] rgb) {
                previewColor(this,rgb);
            }
            @Override protected float[] getValue() {
                return (button == 1)?(pal.settings.primaryRGB):(pal.settings.secondaryRGB);
            }
            @Override protected void setValue(float[] rgb) {
                pal.setColor(button,rgb);
            }
            // Previews the typed value when it validates, otherwise the stored brush colour.
            @Override public boolean hoverStart() {
                if(validation == Validation.VALID) previewColor(this,validatedRGBValue);
                else previewColor(this,getValue());
                return true;
            }
            @Override public boolean hoverEnd() {
                // A selected field keeps its preview after the pointer leaves; deselected clears
                // it later, unless the pointer is still over the field.
                if(root.getSelected() == this) return false;
                previewCause = null;
                return true;
            }
            @Override public boolean press(PointerButton btn,Point p) {
                // The chooser runs later on the Swing event thread, and its result is applied back
                // through workspace.invoke. rgb is the array reference taken at press time.
                if(btn == bState.rightMouseButton) {
                    float[] rgb = (button == 1)?(pal.settings.primaryRGB):(pal.settings.secondaryRGB);
                    SwingUtilities.invokeLater(() -> {
                        Color newColor = pal.showColorChooser(title,new Color(rgb[0],rgb[1],rgb[2]));
                        if(newColor != null) workspace.invoke(() -> {
                            pal.setColor(button,RGB.rgb(newColor.getRGB()));
                        });
                    });
                }
                else if(btn != bState.middleMouseButton) {
                    // Any other button except middle copies the brush HSL into selectedHSL. Hue is
                    // copied only when saturation is above 0, and saturation only when lightness
                    // is strictly between 0 and 1, because otherwise those components have no
                    // effect on the colour. Example: pressing a black brush (l=0) keeps the
                    // selected hue and saturation and sets lightness to 0.
                    float[] src = (button == 1)?(pal.settings.primaryHSL):(pal.settings.secondaryHSL);
                    if(src[1] > 0) pal.settings.selectedHSL[0] = src[0];
                    if(src[2] > 0 && src[2] < 1) pal.settings.selectedHSL[1] = src[1];
                    pal.settings.selectedHSL[2] = src[2];
                }
                return super.press(btn,p);
            }
            @Override public boolean deselected() {
                super.deselected();
                if(root.hover != this) previewCause = null;
                return true;
            }
        };
        return brushField;
    }
    
    public void colorsChanged() {
        primaryHex.invalidateEditText();
        secondaryHex.invalidateEditText();
        root.markSurfaceDirty();
    }
    
    protected int getPreferredRadius() {return skin().scale(96);}
    
    /**
     * CIRCLE uses a square of the smaller bounds side, the other modes the full bounds. The single
     * cachedParam is shared across modes, but a mode change forces a rebuild anyway.
     */
    protected void validateColors(Rectangle bounds) {
        PaletteMode mode = pal.settings.mode;
        boolean paramChanged;
        int w,h;
        if(mode == PaletteMode.CIRCLE) {
            paramChanged = pal.settings.selectedHSL[2] != cachedParam;
            cachedParam = pal.settings.selectedHSL[2];
            w = h = Math.min(bounds.width,bounds.height);
        }
        else if(mode == PaletteMode.RECTANGLE) {
            paramChanged = pal.settings.selectedHSL[1] != cachedParam;
            cachedParam = pal.settings.selectedHSL[1];
            w = bounds.width;
            h = bounds.height;
        }
        else {
            paramChanged = pal.settings.selectedHSL[0] != cachedParam;
            cachedParam = pal.settings.selectedHSL[0];
            w = bounds.width;
            h = bounds.height;
        }
        // A size change drops the image, so the test below also rebuilds it at the new size.
        if(colors != null) if(colors.getWidth() != w || colors.getHeight() != h) {colors.flush();colors = null;}
        if(paramChanged || mode != cachedMode || colors == null) {
            if(colors == null) colors = new BufferedImage(w,h,BufferedImage.TYPE_4BYTE_ABGR);
            byte[] pixels = new byte[w*h*4];
            colorMatrix = new float[h][w][3];
            // k indexes the first of each pixel's four bytes, which are written as red, green,
            // blue, alpha.
            int k = 0;
            float[] rgb = new float[3];
            if(mode == PaletteMode.CIRCLE) {
                // The centre sits at radius-0.5 so it falls between pixel centres; for w=192 the
                // radius is 96 and the centre is 95.5.
                double radius = w/2d;
                for(int y = 0;y < h;++y) for(int x = 0;x < w;++x) {
                    float[] hsl = colorMatrix[y][x];
                    double dist = Trig.dist(radius-0.5,radius-0.5,x,y);
                    double dir = Trig.dir(radius-0.5,radius-0.5,x,y);
                    // Hue is the direction from the centre divided by 360, and saturation is the
                    // distance over the radius, capped at 1.
                    hsl[0] = (float)(dir/360);
                    hsl[1] = (float)Math.min(1,dist/radius);
                    hsl[2] = pal.settings.selectedHSL[2];
                    RGB.fromHSL(rgb,hsl);
                    pixels[k] = (byte)Math.round(rgb[0]*0xFF);
                    pixels[k+1] = (byte)Math.round(rgb[1]*0xFF);
                    pixels[k+2] = (byte)Math.round(rgb[2]*0xFF);
                    // Alpha is radius minus distance, clamped to 0..1: pixels well inside are
                    // opaque, pixels outside are transparent, and there is a one-pixel soft edge.
                    // For example, a distance of 95.7 with a radius of 96 gives 0.3*255, about 77.
                    pixels[k+3] = (byte)(int)Math.round(Clamp.clamp(radius-dist,0.0,1.0)*0xFF);
                    k += 4;
                }
            }
            else if(mode == PaletteMode.RECTANGLE) {
                for(int y = 0;y < h;++y) for(int x = 0;x < w;++x) {
                    float[] hsl = colorMatrix[y][x];
                    // Hue runs down the rows and lightness across the columns; dividing by h-1 and
                    // w-1 makes the last row and column reach exactly 1.
                    hsl[0] = y/(float)(h-1);
                    hsl[1] = pal.settings.selectedHSL[1];
                    hsl[2] = x/(float)(w-1);
                    RGB.fromHSL(rgb,hsl);
                    pixels[k] = (byte)Math.round(rgb[0]*0xFF);
                    pixels[k+1] = (byte)Math.round(rgb[1]*0xFF);
                    pixels[k+2] = (byte)Math.round(rgb[2]*0xFF);
                    pixels[k+3] = (byte)0xFF;
                    k += 4;
                }
            }
            else {
                for(int y = 0;y < h;++y) for(int x = 0;x < w;++x) {
                    float[] hsl = colorMatrix[y][x];
                    hsl[0] = pal.settings.selectedHSL[0];
                    hsl[1] = x/(float)(w-1);
                    // Saturation runs across and lightness runs from 1 at the top to 0 at the
                    // bottom; with h=101, row 25 gets 0.75.
                    hsl[2] = 1-y/(float)(h-1);
                    RGB.fromHSL(rgb,hsl);
                    pixels[k] = (byte)Math.round(rgb[0]*0xFF);
                    pixels[k+1] = (byte)Math.round(rgb[1]*0xFF);
                    pixels[k+2] = (byte)Math.round(rgb[2]*0xFF);
                    pixels[k+3] = (byte)0xFF;
                    k += 4;
                }
            }
            // cachedMode is updated only after a rebuild, so a mode change always triggers the
            // next rebuild.
            colors.getRaster().setDataElements(0,0,w,h,pixels);
            cachedMode = mode;
        }
    }
    
    /**
     * Converts the property's value from cs to sRGB components through ColorSpace.toRGB.
     */
    protected static Color toColor(Property<float[]> rgb,ColorSpace cs) {
        float[] srgb = cs.toRGB(rgb.get());
        return new Color(srgb[0],srgb[1],srgb[2]);
    }
    
    @Override public void render(Transform2D transform,Vec2D size) {
        super.render(transform,size);
        // A preview set by the plugin lasts only until the next render, which then clears it and
        // requests a repaint.
        if(previewCause == pal) {
            previewCause = null;
            root.markSurfaceDirty();
        }
    }
    
    public void previewColor(Object cause,float[] rgb) {
        previewCause = cause;
        float l = RGB.toLuminance(rgb);
        assert pal.settings.selectedHSL[0] >= 0 && pal.settings.selectedHSL[0] <= 1 : "Invalid pre-selected hue: "+pal.settings.selectedHSL[0];
        // Pure black or white keeps the selected hue with saturation 0, so these colours do not
        // reset the hue.
        if(l == 0 || l == 1) {
            previewHSL[0] = pal.settings.selectedHSL[0];
            previewHSL[1] = 0;
            previewHSL[2] = l;
        }
        else {
            float oldH = previewHSL[0];
            RGB.toHSL(rgb,previewHSL);
            assert RGB.valid(previewHSL,0) : "Invalid preview HSL from RGB: "+Arrays.toString(previewHSL)+", "+Arrays.toString(rgb);
            // A grey result (saturation 0) keeps the previous preview hue instead of the hue
            // produced by the conversion.
            if(previewHSL[1] == 0) previewHSL[0] = oldH;
        }
    }
    public void previewHSL(Object cause,float[] hsl) {
        previewCause = cause;
        // Copies only the first three entries, so the caller's array can be reused afterwards.
        System.arraycopy(hsl,0,previewHSL,0,3);
        assert RGB.valid(hsl,0) : "Invalid preview HSL: "+Arrays.toString(hsl);
    }
    
}
