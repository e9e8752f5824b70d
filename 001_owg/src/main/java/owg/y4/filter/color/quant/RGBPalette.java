/*
 * Maps each colour channel to the nearest of evenly spaced levels from 0 to 255.
 */
package owg.y4.filter.color.quant;

import owg.util.math.Clamp;

public class RGBPalette implements Palette {
	public int rVals, gVals, bVals;

	public RGBPalette(int rVals, int gVals, int bVals) {
		// Stores step counts, one less than levels. For example, 4 levels gives 3 steps, so r=100
		// becomes (100*3+128)/255 = 1, and then 1*255/3 = 85.
		this.rVals = Math.max(1, rVals - 1);
		this.gVals = Math.max(1, gVals - 1);
		this.bVals = Math.max(1, bVals - 1);
	}

	@Override
	public void getClosest(byte[] out, int outOff, int r, int g, int b) {
		out[outOff] = (byte) (((Clamp.clampC(r, 0, 255) * rVals + 128) / 255) * 255 / rVals);
		out[outOff + 1] = (byte) (((Clamp.clampC(g, 0, 255) * gVals + 128) / 255) * 255 / gVals);
		out[outOff + 2] = (byte) (((Clamp.clampC(b, 0, 255) * bVals + 128) / 255) * 255 / bVals);
	}
}
