/*
 * Describes a fixed-function blend setup as plain data: source and destination factors and an
 * equation, kept separately for color and alpha, plus a per-channel write mask. Three constructors
 * lead into one. The four-argument one reuses one factor pair for color and alpha. The
 * six-argument one shares one equation and sets the mask to -1. Equality and hashing cover every
 * value but the name, so instances work as value keys, and a mask of 0 counts as -1.
 */
package owg.y4.bc.yy;

import java.io.Serializable;

public class BlendMode implements Serializable
{
	private static final long serialVersionUID = -7205702810024747661L;
	//blend factors and equations are raw OpenGL enum values
	public final static BlendMode NORMAL = new BlendMode(770, 771, 
			1, 771,
			32774, "Normal");
	/**
	 * Four-argument form: the same factor pair serves color and alpha, with one equation and no
	 * mask given.
	 */
	public final static BlendMode PREMULTIPLIED = new BlendMode(1, 771,
			32774, "Premultiplied");
	public final static BlendMode ADD_RGB = new BlendMode(770, 1, 
			0, 1,
			32774, "Add");
	public final static BlendMode ADD_ALL = new BlendMode(770, 1,
			32774, null);
	public final static BlendMode SUBTRACT_RGB = new BlendMode(770, 1, 
			0, 1,
			32779, "Subtract");
	public final static BlendMode SUBTRACT_ALL = new BlendMode(770, 1,
			32779, null);
	public final static BlendMode SUBTRACT_ALPHA_KEEP_RGB = new BlendMode(0, 1,
			770, 1, 
			32779, null);
	public final static BlendMode MULTIPLY_RGB = new BlendMode(774, 771, 
			0, 1,
			32774, "Multiply");
	public final static BlendMode MULTIPLY_REVERSE_RGB = new BlendMode(0, 769, 
			0, 1,
			32774, "Mult 1-Color");
	public final static BlendMode MAX_ALL = new BlendMode(1, 1,
			32776, null);
	/**
	 * Eight-argument form, where the color equation comes third and the alpha one sixth, unlike
	 * the six-argument order above.
	 */
	public final static BlendMode MAX_RGB = new BlendMode(1, 1, 
			32776, 
			0, 1,
			32774, "Max", (byte) -1);
	public final static BlendMode MIN_ALL = new BlendMode(1, 1,
			32775, null);
	public final static BlendMode MIN_RGB = new BlendMode(1, 1, 
			32775, 
			0, 1,
			32774, "Min", (byte) -1);
	public final static BlendMode INVERT = new BlendMode(775, 769, 
			0, 1,
			32774, "Invert");
	public final static BlendMode DST_OVER = new BlendMode(773, 772, 
			1, 772,
			32774, "Dst over Src");
	public final static BlendMode ADD_RGB_BEHIND = new BlendMode(773, 1, 
			0, 1,
			32774, null);
	public final static BlendMode DST_OVER_PREMULTIPLIED = new BlendMode(773, 1,
			32774, "Dst over premul");
    public final static BlendMode REPLACE = new BlendMode(1, 0,
    		32774, "Replace");
    /**
     * The mask byte here sets only bit 3 (0b1000), and the two sibling constants below set bit 2
     * and bit 1.
     */
    public final static BlendMode REPLACE_RED = new BlendMode(1, 0, 
    		32774, 
    		0, 0,
    		32774, "Replace Red", (byte) (0b1000));
    public final static BlendMode REPLACE_GREEN = new BlendMode(1, 0, 
    		32774, 
    		0, 0,
    		32774, "Replace Green", (byte) (0b0100));
    public final static BlendMode REPLACE_BLUE = new BlendMode(1, 0, 
    		32774, 
    		0, 0,
    		32774, "Replace Blue", (byte) (0b0010));
	/**
	 * 0b1111 sets only the low four bits, so this mask is not -1 and the mode does not equal an
	 * all-bits-mask mode with the same factors.
	 */
	public final static BlendMode SET_ALPHA = new BlendMode(0, 770, 
			32774, 
			1, 0,
			32774, "Set Alpha", (byte) (0b1111));
    public final static BlendMode REPLACE_RGB_BLEND_ALPHA = new BlendMode(1, 0, 
    		1, 771,
    		32774, null);
    public final static BlendMode KEEP = new BlendMode(0, 1,
    		32774, null);
	public final static BlendMode MULTIPLY = new BlendMode(0, 768, 
			32774, "Multiply All");
	public final static BlendMode MULTIPLY_ALPHA_ALL = new BlendMode(0, 770, 
			32774, "(dRGBA)*(sA)");
	public final static BlendMode MULTIPLY_ALPHA_KEEP_RGB = new BlendMode(0, 1, 
			0, 770,
			32774, "Mult Alpha");
	public final static BlendMode MULTIPLY_REVERSE_ALPHA_KEEP_RGB = new BlendMode(0, 1, 
			0, 771,
			32774, "Mult 1-Alpha");
	public final static BlendMode MULTIPLY_REVERSE_ALPHA_ALL = new BlendMode(0, 771, 
			32774, "(dRGBA)*(1-sA)");
	public final static BlendMode BRIGHTEN_RGB = new BlendMode(774, 1, 
			0, 1,
			32774, "Brighten");
	
	/**
	 * Display label, null for several constants; it takes no part in equals or hashCode.
	 */
	public final String name;
	
	public final int srcRGB, srcAlpha;
	public final int dstRGB, dstAlpha;
	public final int equationRGB, equationAlpha;
	public final byte colorMask;
	
	/**
	 * Both factor pairs come first and one equation follows, used for color and alpha alike, with
	 * mask -1.
	 */
	public BlendMode(int srcRGB, int dstRGB, 
			int srcAlpha, int dstAlpha, 
			int equation, String name)
	{
		this(srcRGB, dstRGB, equation, 
				srcAlpha, dstAlpha, equation, name, (byte) -1);
	}
	
	public BlendMode(int srcRGB, int dstRGB, int equationRGB, 
			int srcAlpha, int dstAlpha, int equationAlpha,
			String name, byte colorMask)
	{
		this.name = name;
		
		this.srcAlpha = srcAlpha;
		this.srcRGB = srcRGB;
		this.dstAlpha = dstAlpha;
		this.dstRGB = dstRGB;
		this.equationRGB = equationRGB;
		this.equationAlpha = equationAlpha;
		this.colorMask = colorMask;
	}
	
	public BlendMode(int srcFactor, int dstFactor,
			int equation, 
			String name)
	{
		this(srcFactor, dstFactor,
				srcFactor, dstFactor,
				equation, name);
	}
	
	/**
	 * Treats 0 and -1 as one value, so modes differing only in that way compare equal and hash
	 * alike.
	 */
	public byte getColorMask() {return colorMask == 0 ? (byte) -1 : colorMask;}
	
	@Override
	public int hashCode() 
	{
		// Weighted sum with wrapping int arithmetic; e.g. KEEP gives 7 + 32774*23 + 67 + 32774*79
		// - 97 = 3342925.
		return srcRGB + dstRGB * 7 + equationRGB * 23 + 
				srcAlpha * 41 + dstAlpha * 67 + equationAlpha * 79 + getColorMask() * 97;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if(!(obj instanceof BlendMode)) return false;
		BlendMode other = (BlendMode) obj;
		// The name is left out, so a deserialized copy, or an instance with another label but the
		// same values, matches a constant as a HashMap key.
		if( other.srcRGB == srcRGB && other.dstRGB == dstRGB &&
				other.equationRGB == equationRGB && 
				other.srcAlpha == srcAlpha && other.dstAlpha == dstAlpha && 
				other.equationAlpha == equationAlpha &&
				getColorMask() == other.getColorMask()) 
			return true;
		return false;
	}
	
	@Override
	public String toString() 
	{
		// Prints the raw mask field, so two equal modes with masks 0 and -1 give different
		// strings.
		return srcRGB + " " + dstRGB + " " + equationRGB + " " +
				srcAlpha + " " + dstAlpha + " " + equationAlpha + " " + colorMask;
	}
}
