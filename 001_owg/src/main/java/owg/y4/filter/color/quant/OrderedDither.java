/*
 * Quantises a region to palette colours after adding a tiled Bayer matrix offset and bias to each
 * pixel, writing a packed region to dst and copying alpha unchanged.
 */
package owg.y4.filter.color.quant;

import java.awt.Rectangle;

public class OrderedDither
{
	public static void process(byte[] dst, byte[] src, int dataWidth, Rectangle subRect, Palette palette, Quantization.BayerMatrix matrix)
	{
		int mapW = matrix.map[0].length;
        int mapH = matrix.map.length;

        int dstIndex = 0;
		for (int dy = 0; dy < subRect.height; dy++)
        {
			 int srcIndex = ((subRect.y + dy) * dataWidth + subRect.x) * 4;
			 for (int dx = 0; dx < subRect.width; dx++)
             {
                 // All three channels get the same offset, tiled from the region's top-left; sums
                 // may fall outside 0..255 and are passed on as they are.
                 palette.getClosest(dst, dstIndex, (src[srcIndex    ] & 0xff) + matrix.map[dy % mapH][dx % mapW] + matrix.bias,
                                                   (src[srcIndex + 1] & 0xff) + matrix.map[dy % mapH][dx % mapW] + matrix.bias,
                                                   (src[srcIndex + 2] & 0xff) + matrix.map[dy % mapH][dx % mapW] + matrix.bias);

                 dst[dstIndex + 3] = src[srcIndex + 3];
                 dstIndex += 4;
                 srcIndex += 4;
             }
        }
	}
}
