/*
 * Maps each pixel of a region in a 4-byte-per-pixel source to its nearest palette colour without
 * dithering, writing a packed region to dst and copying alpha.
 */
package owg.y4.filter.color.quant;

import java.awt.Rectangle;

public class NearestColor
{
	public static void process(byte[] dst, byte[] src, int dataWidth, Rectangle subRect, Palette palette)
	{
		int dstIndex = 0;
		for (int dy = 0; dy < subRect.height; dy++)
        {
			int srcIndex = ((subRect.y + dy) * dataWidth + subRect.x) * 4;
            for (int dx = 0; dx < subRect.width; dx++)
            {
                palette.getClosest(dst, dstIndex, (src[srcIndex    ] & 0xff), (src[srcIndex + 1] & 0xff), (src[srcIndex + 2] & 0xff));
                dst[dstIndex + 3] = src[srcIndex + 3];
                dstIndex += 4;
                srcIndex += 4;
            }
        }
	}
}
