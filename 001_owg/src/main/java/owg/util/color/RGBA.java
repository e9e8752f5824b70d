/*
 * Static helpers build, fill and convert colours held as float arrays of four channels in red,
 * green, blue, alpha order, normally in the range 0 to 1. Factory overloads return a new array on
 * each call, while overloads that take a destination array write into it and return that same
 * array, so callers can reuse storage. Hex parsing and printing both put alpha in the top byte, so
 * fromHex reads back what toHex writes.
 */
package owg.util.color;

import java.util.Arrays;

import owg.util.math.Clamp;

/*
 * Color representation helpers.
 * Stored internally as float[4] in RGB with alpha.
 */
public class RGBA {

	/*
	 * Construct RGBA from RGB hex integer and alpha value
	 */
	public static float[] rgba(final int color, final float alpha) {
		// The top byte of color is masked off and ignored, so 0xFF336699 and 0x336699 both give
		// 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6 before alpha is appended.
		return new float[] { (float) ((color & 0xFF0000) >>> 16) / 255f, (float) ((color & 0x00FF00) >>> 8) / 255f,
				(float) (color & 0x0000FF) / 255f, alpha };
	}

	/*
	 * Construct RGBA from RGB values and alpha
	 */
	public static float[] rgba(final float r, final float g, final float b, final float a) {
		return new float[] { r, g, b, a };
	}

	/*
	 * Construct RGBA from RGBA values in array
	 */
	public static float[] rgba(final float[] src, final int srcOffset) {
		// Arrays.copyOfRange pads with zeros when fewer than four values remain after srcOffset,
		// and throws when srcOffset is past the end of src.
		return Arrays.copyOfRange(src, srcOffset, srcOffset + 4);
	}

	/*
	 * Convert from RGB to RGBA by applying specified alpha value
	 */
	public static float[] rgba(final float[] rgb, final float alpha) {
		return new float[] { rgb[0], rgb[1], rgb[2], alpha };
	}

	public static float[] set(final float[] dest, final int color, final float alpha) {
		dest[0] = (float) ((color & 0xFF0000) >>> 16) / 255f;
		dest[1] = (float) ((color & 0x00FF00) >>> 8) / 255f;
		dest[2] = (float) (color & 0x0000FF) / 255f;
		dest[3] = alpha;
		return dest;
	}

	public static float[] set(final float[] dest, final float r, final float g, final float b, final float a) {
		dest[0] = r;
		dest[1] = g;
		dest[2] = b;
		dest[3] = a;
		return dest;
	}

	/**
	 * Unlike the copying factory, System.arraycopy throws rather than pads when src has fewer than
	 * four values from srcOffset.
	 */
	public static float[] set(final float[] dest, final float[] src, final int srcOffset) {
		System.arraycopy(src, srcOffset, dest, 0, 4);
		return dest;
	}

	/*
	 * Compute premultiplied RGBA constant
	 */
	public static float[] premul(final int color, final float alpha) {
		// Each colour channel is scaled by alpha after unpacking, so 0xFF8000 with alpha 0.5 gives
		// (0.5, about 0.251, 0, 0.5); alpha itself stays unscaled.
		return new float[] { alpha * (float) ((color & 0xFF0000) >>> 16) / 255f,
				alpha * (float) ((color & 0x00FF00) >>> 8) / 255f, alpha * (float) (color & 0x0000FF) / 255f, alpha };
	}

	/*
	 * Compute premultiplied RGBA constant
	 */
	public static float[] premul(final float r, final float g, final float b, final float a) {
		return new float[] { a * r, a * g, a * b, a };
	}

	/*
	 * Get transparent black (0,0,0,0) value
	 */
	public static float[] zero() {
		return new float[] { 0f, 0f, 0f, 0f };
	}

	/*
	 * Get opaque black (0,0,0,1) value
	 */
	public static float[] black() {
		return new float[] { 0f, 0f, 0f, 1f };
	}

	/*
	 * Get opaque white (1,1,1,1) value
	 */
	public static float[] white() {
		return new float[] { 1f, 1f, 1f, 1f };
	}

	/*
	 * Linearly interpolate to RGBA component-wise
	 */
	public static float[] mixed(final float[] rgba0, final float[] rgba1, final float factor) {
		// Factor 0 yields rgba0 and 1 yields rgba1; factor is not clamped, so 1.5 extrapolates
		// past rgba1 and channels may leave the 0..1 range.
		final float iFactor = 1.0f - factor;
		return new float[] { rgba0[0] * iFactor + rgba1[0] * factor, rgba0[1] * iFactor + rgba1[1] * factor,
				rgba0[2] * iFactor + rgba1[2] * factor, rgba0[3] * iFactor + rgba1[3] * factor };
	}

	/*
	 * Create a rgb-modulated color value
	 */
	public static float[] modulatedRGB(final float[] color, final float rgbFactor) {
		return new float[] { color[0] * rgbFactor, color[1] * rgbFactor, color[2] * rgbFactor, color[3] };
	}

	/*
	 * Create a alpha-modulated color value
	 */
	public static float[] modulatedA(final float[] color, final float aFactor) {
		return new float[] { color[0], color[1], color[2], color[3] * aFactor };
	}

	/*
	 * Create a rgb- and alpha-modulated color value
	 */
	public static float[] modulated(final float[] color, final float rgbFactor, final float aFactor) {
		return new float[] { color[0] * rgbFactor, color[1] * rgbFactor, color[2] * rgbFactor, color[3] * aFactor };
	}

	/*
	 * RGBA specific HSL conversion.
	 */
	public static float[] fromHSLA(final float[] hsl, final float a) {
		return fromHSLA(new float[4], hsl, a);
	}
	public static float[] fromHSLA(final float[] rgba, final float[] hsl, final float a) {
		// Alpha is written after RGB.fromHSL so that whatever that call leaves at index 3 is
		// replaced by a.
		RGB.fromHSL(rgba, hsl);
		rgba[3] = a;
		return rgba;
	}

	/*
	 * RGBA specific Luminance Alpha conversion.
	 * Note: Does not alter alpha.
	 */
	public static float[] toLuminanceAlpha(final float[] rgba) {
		return toLuminanceAlpha(rgba, new float[2]);
	}
	public static float[] toLuminanceAlpha(final float[] rgba, final float[] la) {
		la[0] = RGB.toLuminance(rgba);
		la[1] = rgba[3];
		return la;
	}

	/*
	 * RGBA specific Luminance Alpha conversion.
	 */
	public static float[] fromLuminanceAlpha(final float[] la) {
		return fromLuminanceAlpha(la[0], la[1]);
	}
	public static float[] fromLuminanceAlpha(final float luminance, final float alpha) {
		return new float[] { luminance, luminance, luminance, alpha };
	}

	/*
	 * RGBA specific Intensity conversion.
	 * Note: Alpha is equal to Intensity value.
	 * Input array will be updated
	 */
	public static float[] fromIntensity(final float intensity) {
		return new float[] { intensity, intensity, intensity, intensity };
	}
	public static float[] fromIntensity(final float[] rgba, final float intensity) {
		rgba[0] = intensity;
		rgba[1] = intensity;
		rgba[2] = intensity;
		rgba[3] = intensity;
		return rgba;
	}

	/*
	 * RGBA specific hex-representation conversion.
	 */
	public static float[] fromHex(final String hex) {
		return fromHex(new float[4], hex);
	}
	public static float[] fromHex(final float[] rgba, final String hex) throws IllegalArgumentException {
		final int hexOffset;
		// A leading '#' or '0x'/'0X' is skipped; trimming happens only after that, so whitespace
		// before '#' is kept as part of the digits and fails parsing.
		if (hex.length() > 0 && hex.charAt(0) == '#')
			hexOffset = 1;
		else if (hex.length() > 1 && hex.charAt(0) == '0' && (hex.charAt(1) == 'x' || hex.charAt(1) == 'X'))
			hexOffset = 2;
		else
			hexOffset = 0;
		final String ts = hex.subSequence(hexOffset, hex.length()).toString().trim();
		if (ts.length() != 6 && ts.length() != 8 && ts.length() != 3 && ts.length() != 4)
			throw new IllegalArgumentException("ARGB Hex color must be 3, 4, 6 or 8 digits, got: " + ts);
		// parseUnsignedInt accepts eight digits with the top bit set, such as FF000000; any
		// non-hex character throws NumberFormatException, itself an IllegalArgumentException.
		final int hexColor = Integer.parseUnsignedInt(ts, 16);
		// Short forms hold one digit per channel divided by 15, the same as repeating the digit:
		// '#F80' gives red 1, green 8/15 (equal to 0x88/255, about 0.533), blue 0 and alpha 1. The
		// four-digit form reads alpha from the leading digit.
		if (ts.length() <= 4) {
			rgba[0] = (float) ((hexColor & 0xF00) >>> 8) / (float) 0xF;
			rgba[1] = (float) ((hexColor & 0x0F0) >>> 4) / (float) 0xF;
			rgba[2] = (float) ((hexColor & 0x00F)) / (float) 0xF;
			if (ts.length() == 4)
				rgba[3] = (float) ((hexColor & 0xF000) >>> 12) / (float) 0xF;
			else
				rgba[3] = 1.0f;
		} else {
			// Eight digits are read as AARRGGBB, so '80FF0000' gives alpha 0x80/255 (about 0.502)
			// with full red.
			rgba[0] = (float) ((hexColor & 0xFF0000) >>> 16) / (float) 0xFF;
			rgba[1] = (float) ((hexColor & 0x00FF00) >>> 8) / (float) 0xFF;
			rgba[2] = (float) ((hexColor & 0x0000FF)) / (float) 0xFF;
			if (ts.length() == 8)
				rgba[3] = (float) ((hexColor & 0xFF000000) >>> 24) / (float) 0xFF;
			else
				rgba[3] = 1.0f;
		}
		return rgba;
	}
	public static String toHex(final float[] src) {
		// Each channel is scaled to 0..255, rounded and bounded by Clamp.clampC with 0 and 255
		// before packing as ARGB; (1, 0, 0, 0.5) gives alpha round(127.5) = 128 and packs to
		// 0x80FF0000.
		int argb = (Clamp.clampC((int) Math.round(src[3] * 255.0), 0, 255) << 24) | (Clamp.clampC((int) Math.round(src[0] * 255.0), 0, 255) << 16)
				| (Clamp.clampC((int) Math.round(src[1] * 255.0), 0, 255) << 8) | Clamp.clampC((int) Math.round(src[2] * 255.0), 0, 255);
		String str = Integer.toHexString(argb).toUpperCase();
		// Integer.toHexString drops leading zeros, so the result is left-padded to eight digits:
		// packed 0x000000FF prints as 'FF' and is returned as '000000FF'.
		final int pad = 8 - str.length();
		if (pad > 0) {
			final char[] padStr = new char[8];
			Arrays.fill(padStr, 0, pad, '0');
			str.getChars(0, str.length(), padStr, pad);
			return new String(padStr);
		} else {
			assert pad == 0 : str;
			return str;
		}
	}

	/*
	 * Check if value is in valid range
	 */
	public static boolean valid(final float[] rgb, final int offset) {
		// Every comparison is false for NaN, so NaN in any of the four entries from offset makes
		// the result false.
		if (!(rgb[offset + 0] >= 0f && rgb[offset + 0] <= 1f))
			return false;
		if (!(rgb[offset + 1] >= 0f && rgb[offset + 1] <= 1f))
			return false;
		if (!(rgb[offset + 2] >= 0f && rgb[offset + 2] <= 1f))
			return false;
		if (!(rgb[offset + 3] >= 0f && rgb[offset + 3] <= 1f))
			return false;
		return true;
	}

	protected RGBA() {
	}
}
