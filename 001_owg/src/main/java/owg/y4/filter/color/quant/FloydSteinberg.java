/*
 * Reduces a region of a 4-byte-per-pixel source to palette colours using Floyd–Steinberg error
 * diffusion, and writes a packed region of width*4 bytes per row into dst. Two short row buffers
 * hold RGB plus accumulated error for the current row and the row below. Before each row is
 * quantised, the next source row is loaded into the second buffer. The row is then walked in a
 * direction that alternates every row, and alpha is copied unchanged.
 */
package owg.y4.filter.color.quant;

import java.awt.Rectangle;

public class FloydSteinberg
{
	public static void process(byte[] dst, byte[] src, int dataWidth, Rectangle subRect, Palette palette)
	{
		 int w = subRect.width;
		 int h = subRect.height;
         // pIndex selects the row being quantised and 1 - pIndex the row below; shorts let values
         // leave 0..255 once error builds up.
         short[][] precision = new short[2][w*3];
         byte pIndex = 0;
         int direction = 1;

       //-- set first row
         int i = ((subRect.y * dataWidth) + subRect.x) * 4;
         for (int dx = 0; dx < w; dx++)
         {
             precision[pIndex][dx * 3 + 0] = (short) (src[i    ] & 0xff);
             precision[pIndex][dx * 3 + 1] = (short) (src[i + 1] & 0xff);
             precision[pIndex][dx * 3 + 2] = (short) (src[i + 2] & 0xff);
             i += 4;
         }

         for (int dy = 0; dy < subRect.height; dy++)
         {
             // Loading overwrites the buffer used two rows ago, and it has to happen before this
             // row diffuses into it, or that error would be lost.
             if (dy + 1 < h)
             {
                 i = (((subRect.y + dy + 1) * dataWidth) + subRect.x) * 4;
                 //-- next row
                 for (int dx = 0; dx < w; dx++)
                 {
                     precision[1 - pIndex][dx * 3 + 0] = (short) (src[i    ] & 0xff);
                     precision[1 - pIndex][dx * 3 + 1] = (short) (src[i + 1] & 0xff);
                     precision[1 - pIndex][dx * 3 + 2] = (short) (src[i + 2] & 0xff);
                     i += 4;
                 }
             }
             
             int j;
             int k;
             // On backward rows all three cursors start at the last pixel: i uses the source
             // stride, j the packed width and k the buffer column.
             if (direction == 1)
             {
                  i = (((subRect.y + dy) * dataWidth) + subRect.x) * 4;
                  j = dy * w * 4;
                  k = 0;
             }
             else
             {
            	  i = (((subRect.y + dy) * dataWidth) + subRect.x + w - 1) * 4;
                  j = (dy * w + w - 1) * 4;
                  k = w - 1;
             }
             for (int dx = 0; dx < w; dx++)
             {
                 palette.getClosest(dst, j, precision[pIndex][k * 3], precision[pIndex][k * 3 + 1], precision[pIndex][k * 3 + 2]);
                 dst[j + 3] = src[i + 3];

                 int errR = precision[pIndex][k * 3] - (dst[j] & 0xff);
                 int errG = precision[pIndex][k * 3 + 1] - (dst[j + 1] & 0xff);
                 int errB = precision[pIndex][k * 3 + 2] - (dst[j + 2] & 0xff);

                 // Neighbours are chosen relative to direction, so the 7/16 share always goes to
                 // the next pixel visited; the guards drop shares at row ends and on the last row.
                 if ((k + direction < w) && (k + direction >= 0))
                 {
                     // The compound assignment truncates the double sum to short: 100 + 4.375
                     // stores 104, and 100 - 4.375 stores 95.
                     precision[pIndex][(k + direction) * 3 + 0] += (errR * 7.0 / 16.0);
                     precision[pIndex][(k + direction) * 3 + 1] += (errG * 7.0 / 16.0);
                     precision[pIndex][(k + direction) * 3 + 2] += (errB * 7.0 / 16.0);
                 }

                 if ((k - direction >= 0) && (k - direction < w) && (dy + 1 < h))
                 {
                     precision[1 - pIndex][(k - direction) * 3 + 0] += (errR * 3.0 / 16.0);
                     precision[1 - pIndex][(k - direction) * 3 + 1] += (errG * 3.0 / 16.0);
                     precision[1 - pIndex][(k - direction) * 3 + 2] += (errB * 3.0 / 16.0);
                 }

                 if (dy + 1 < h)
                 {
                     precision[1 - pIndex][k * 3 + 0] += (errR * 5.0 / 16.0);
                     precision[1 - pIndex][k * 3 + 1] += (errG * 5.0 / 16.0);
                     precision[1 - pIndex][k * 3 + 2] += (errB * 5.0 / 16.0);
                 }

                 if ((k + direction < w) && (k + direction >= 0) && (dy + 1 < h))
                 {
                     precision[1 - pIndex][(k + direction) * 3 + 0] += (errR * 1.0 / 16.0);
                     precision[1 - pIndex][(k + direction) * 3 + 1] += (errG * 1.0 / 16.0);
                     precision[1 - pIndex][(k + direction) * 3 + 2] += (errB * 1.0 / 16.0);
                 }

                 i += direction * 4;
                 j += direction * 4;
                 k += direction;
             }

             pIndex = (byte)(1 - pIndex);
             direction = -direction;
         }
	}
}
