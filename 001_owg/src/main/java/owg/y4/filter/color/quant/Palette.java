/*
 * Writes the palette colour chosen for r, g, b into out at outOff.
 */
package owg.y4.filter.color.quant;

public interface Palette
{
	void getClosest(byte[] out, int outOff, int r, int g, int b);
}
