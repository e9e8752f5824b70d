package owg.util.color;

import owg.util.math.Clamp;

/*
 * Color representation helpers.
 * Stored internally as float[3] in RGB, components in 0..1.
 * HSL arrays hold hue, saturation and lightness, all in 0..1 (hue 1 is a full turn).
 */
public class RGB {

	/*
	 * Construct RGB from RGB hex integer (0xRRGGBB, higher bits ignored)
	 */
	public static float[] rgb(final int color) {
		return new float[] { (float) ((color & 0xFF0000) >>> 16) / 255f, (float) ((color & 0x00FF00) >>> 8) / 255f,
				(float) (color & 0x0000FF) / 255f };
	}

	public static float[] set(final float[] dest, final float[] src, final int srcOffset) {
		System.arraycopy(src, srcOffset, dest, 0, 3);
		return dest;
	}

	/*
	 * Rec. 709 luminance.
	 */
	public static float toLuminance(final float[] rgb) {
		return Clamp.clamp(0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2], 0f, 1f);
	}

	/*
	 * HSL conversion: toHSL(rgbSrc, hslDest) and fromHSL(rgbDest, hslSrc), both return the destination.
	 */
	public static float[] toHSL(final float[] rgb, final float[] hsl) {
		final double r = rgb[0], g = rgb[1], b = rgb[2];
		final double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
		final double c = max - min, l = (max + min) / 2;
		double h = 0, s = 0;
		if (c > 0) {
			// Saturation is the chroma relative to the largest chroma possible at this lightness.
			s = Clamp.clamp(c / (1 - Math.abs(2 * l - 1)), 0, 1);
			if (max == r)
				h = (g - b) / c;
			else if (max == g)
				h = (b - r) / c + 2;
			else
				h = (r - g) / c + 4;
			h /= 6;
			if (h < 0)
				h += 1;
		}
		hsl[0] = (float) h < 1f ? (float) h : 0f;
		hsl[1] = (float) s;
		hsl[2] = (float) l;
		return hsl;
	}
	public static float[] fromHSL(final float[] rgb, final float[] hsl) {
		final double h = hsl[0] - Math.floor(hsl[0]), s = hsl[1], l = hsl[2];
		final double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
		final double p = 2 * l - q;
		rgb[0] = hueToComponent(p, q, h + 1.0 / 3);
		rgb[1] = hueToComponent(p, q, h);
		rgb[2] = hueToComponent(p, q, h - 1.0 / 3);
		return rgb;
	}
	protected static float hueToComponent(final double p, final double q, double t) {
		if (t < 0)
			t += 1;
		else if (t > 1)
			t -= 1;
		final double v;
		if (t < 1.0 / 6)
			v = p + (q - p) * 6 * t;
		else if (t < 0.5)
			v = q;
		else if (t < 2.0 / 3)
			v = p + (q - p) * (2.0 / 3 - t) * 6;
		else
			v = p;
		// Rounding can overshoot slightly, and callers pass the result to java.awt.Color.
		return Clamp.clamp((float) v, 0f, 1f);
	}

	/*
	 * RGB specific hex-representation conversion ("RRGGBB" or "RGB", optionally prefixed by # or 0x).
	 */
	public static float[] fromHex(final float[] rgb, final String hex) throws IllegalArgumentException {
		String ts = hex.trim();
		if (ts.startsWith("#"))
			ts = ts.substring(1);
		else if (ts.startsWith("0x") || ts.startsWith("0X"))
			ts = ts.substring(2);
		if (ts.length() != 6 && ts.length() != 3)
			throw new IllegalArgumentException("RGB Hex color must be 3 or 6 digits, got: " + ts);
		// Non-hex characters throw NumberFormatException, which is an IllegalArgumentException.
		final int c = Integer.parseInt(ts, 16);
		if (ts.length() == 3) {
			rgb[0] = (float) ((c & 0xF00) >>> 8) / (float) 0xF;
			rgb[1] = (float) ((c & 0x0F0) >>> 4) / (float) 0xF;
			rgb[2] = (float) (c & 0x00F) / (float) 0xF;
		} else {
			rgb[0] = (float) ((c & 0xFF0000) >>> 16) / (float) 0xFF;
			rgb[1] = (float) ((c & 0x00FF00) >>> 8) / (float) 0xFF;
			rgb[2] = (float) (c & 0x0000FF) / (float) 0xFF;
		}
		return rgb;
	}
	public static String toHex(final float[] rgb) {
		return toHex(rgb, new StringBuilder(6)).toString();
	}
	/*
	 * Appends six upper case hex digits, each component rounded and clamped to 0..255.
	 */
	public static StringBuilder toHex(final float[] rgb, final StringBuilder out) {
		for (int i = 0; i < 3; i++) {
			final int v = Clamp.clampC((int) Math.round(rgb[i] * 255.0), 0, 255);
			out.append(Character.toUpperCase(Character.forDigit(v >>> 4, 16)))
					.append(Character.toUpperCase(Character.forDigit(v & 0xF, 16)));
		}
		return out;
	}

	/*
	 * Check if value is in valid range (rejects NaN)
	 */
	public static boolean valid(final float[] rgb, final int offset) {
		for (int i = 0; i < 3; i++)
			if (!(rgb[offset + i] >= 0f && rgb[offset + i] <= 1f))
				return false;
		return true;
	}

	protected RGB() {
	}
}
