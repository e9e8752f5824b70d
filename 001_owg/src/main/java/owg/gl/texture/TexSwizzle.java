package owg.gl.texture;

import com.jogamp.common.util.IntObjectHashMap;

import java.awt.image.BufferedImage;

/** Immutable texture swizzle (GL_TEXTURE_SWIZZLE_RGBA): the source of each component a shader reads. */
public class TexSwizzle
{
	/** Swizzle sources. */
	public enum SMC
	{
		RED(6403),
		GREEN(6404),
		BLUE(6405),
		ALPHA(6406),
		ZERO(0),
		ONE(1);

		protected static final IntObjectHashMap map;
		static
		{
			map = new IntObjectHashMap();
			for(SMC v: values())
				map.put(v.value, v);
		}
		/** Reverse lookup from a GL enum. Throws on any value not listed above. */
		public static SMC of(int glValue) throws IllegalArgumentException
		{
			final SMC r = (SMC) map.get(glValue);
			if(r == null)
				throw new IllegalArgumentException("Unrecognized swizzle enum: " + glValue + " (" + Integer.toHexString(glValue) + ")");
			return r;
		}

		public final int value;

		SMC(int value) { this.value = value; }
	}

	/** (R,G,B,A) */
	public static final TexSwizzle DEFAULT = new TexSwizzle(SMC.RED, SMC.GREEN, SMC.BLUE, SMC.ALPHA);
	/** (R,R,R,R): a one-channel texture read as premultiplied white of that intensity. */
	public static final TexSwizzle INTENSITY = new TexSwizzle(SMC.RED, SMC.RED, SMC.RED, SMC.RED);
	/** (1,1,1,R): a one-channel texture read as the alpha of white. */
	public static final TexSwizzle ALPHA = new TexSwizzle(SMC.ONE, SMC.ONE, SMC.ONE, SMC.RED);

	public final SMC r, g, b, a;
	/** The GL values, for glTexParameteriv. */
	protected final int[] values;

	public TexSwizzle(SMC r, SMC g, SMC b, SMC a)
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		values = new int[] {r.value, g.value, b.value, a.value};
	}

	/** The swizzle that shows an image uploaded in DataFormat.get's layout as it looks: gray, gray+alpha, RGB or RGBA. */
	public static TexSwizzle getSwizzle(BufferedImage img)
	{
		switch(img.getColorModel().getNumComponents())
		{
			case 1: return new TexSwizzle(SMC.RED, SMC.RED, SMC.RED, SMC.ONE);
			case 2: return new TexSwizzle(SMC.RED, SMC.RED, SMC.RED, SMC.GREEN);
			case 3: return new TexSwizzle(SMC.RED, SMC.GREEN, SMC.BLUE, SMC.ONE);
			default: return DEFAULT;
		}
	}
}
