/*
 * Finds the smallest rectangle inside a test region (default the whole cw by ch image) holding
 * every non-empty pixel of a row-major image cw pixels wide. crop1 treats each byte as a pixel;
 * crop4 reads 4-byte pixels and tests only the fourth byte. Both shrink from the top and bottom
 * until a non-empty row is found, with checkA recording that row's span, then run checkB over the
 * rows between to widen it. xRange holds the inclusive left and exclusive right column relative to
 * test.x, and null means nothing was found.
 */
package owg.y4.misc;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

public class AutoCrop{
	
	public static Rectangle crop1(int cw, int ch, ByteBuffer data, Rectangle test){
		if(test == null) test = new Rectangle(cw, ch);
		// The slice leaves the caller's buffer position untouched and makes offsets relative to
		// it.
		ByteBuffer rowB = data.slice();
		// Starts inverted (left at the width, right at 0) so the first non-empty row sets both
		// ends.
		int[] xRange = new int[]{test.width, 0};
		int yS = test.y, yE = test.y + test.height;
		byte[] rowA = new byte[test.width];
		while(yS < yE){
			rowB.position(yS * cw + test.x);
			rowB.get(rowA);
			if(checkA1(rowA, xRange)) break;
			yS++;
		}
		while(yE > yS){
			rowB.position((yE - 1) * cw + test.x);
			rowB.get(rowA);
			if(checkA1(rowA, xRange)) break;
			yE--;
		}
		if(yE == yS) return null;
		for(int i = yS; i < yE; i++){
			rowB.position(i * cw + test.x);
			rowB.get(rowA);
			checkB1(rowA, xRange);
		}
		rowB.rewind();
		// Example: a region at x 10 whose rows have non-zero bytes only in columns 2 and 5 gives
		// xRange {2, 6}, so x 12 and width 4.
		return new Rectangle(test.x + xRange[0], yS, xRange[1] - xRange[0], yE - yS);
	}
	
	protected static boolean checkA1(byte[] row, int[] xRange){
		for(int i = 0; i < row.length; i++){
			if(row[i] != 0){
				xRange[0] = Math.min(xRange[0], i);
				// Scans back from the row end for the last non-zero byte, stopping early once
				// inside the span already recorded, so the right edge only grows.
				int e = row.length;
				while(row[e - 1] == 0 && e > xRange[1]) e--;
				xRange[1] = e;
				return true;
			}
		}
		return false;
	}
	
	protected static void checkB1(byte[] row, int[] xRange){
		// Only columns outside the current span are tested; each loop stops at the first non-zero
		// byte from its end, because the bound moves onto that byte.
		for(int i = 0; i < xRange[0]; i++) if(row[i] != 0) xRange[0] = i;
		for(int i = row.length; i > xRange[1]; i--) if(row[i - 1] != 0) xRange[1] = i;
	}
	
	public static Rectangle crop4(int cw, int ch, ByteBuffer data, Rectangle test){
		if(test == null) test = new Rectangle(cw, ch);
		ByteBuffer rowB = data.slice();
		int[] xRange = new int[]{test.width, 0};
		int yS = test.y, yE = test.y + test.height;
		byte[] rowA = new byte[test.width * 4];
		while(yS < yE){
			rowB.position((yS * cw + test.x) * 4);
			rowB.get(rowA);
			if(checkA4(rowA, xRange)) break;
			yS++;
		}
		while(yE > yS){
			rowB.position(((yE - 1) * cw + test.x) * 4);
			rowB.get(rowA);
			if(checkA4(rowA, xRange)) break;
			yE--;
		}
		if(yE == yS) return null;
		for(int i = yS; i < yE; i++){
			rowB.position((i * cw + test.x) * 4);
			rowB.get(rowA);
			checkB4(rowA, xRange);
		}
		return new Rectangle(test.x + xRange[0], yS, xRange[1] - xRange[0], yE - yS);
	}
	
	protected static boolean checkA4(byte[] row, int[] xRange){
		for(int i = 0; i < row.length / 4; i++){
			if(row[i * 4 + 3] != 0){
				xRange[0] = Math.min(xRange[0], i);
				int e = row.length / 4;
				while(row[e * 4 - 1] == 0 && e > xRange[1]) e--;
				xRange[1] = e;
				return true;
			}
		}
		return false;
	}
	
	protected static void checkB4(byte[] row, int[] xRange){
		for(int i = 0; i < xRange[0]; i++) if(row[i * 4 + 3] != 0) xRange[0] = i;
		// Same scan as checkB1 on alpha bytes; i * 4 - 1 is the fourth byte of pixel i - 1.
		for(int i = row.length / 4; i > xRange[1]; i--) if(row[i * 4 - 1] != 0) xRange[1] = i;
	}
	
}
