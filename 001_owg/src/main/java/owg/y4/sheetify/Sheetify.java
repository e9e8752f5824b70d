/*
 * Holds the sprite-sheet settings and, through the Automation modes, turns them into a frame
 * count, a frame size and each frame's top-left offset on the source image. NONE takes the count
 * and cell size as entered, FRAMES derives the count from how many cells fit, and SIZE derives the
 * cell size from the count and frames per line. Frames are laid out row by row from the x/y
 * offset, with the spacing between neighbours. getActions registers the menu entries, each of
 * which opens an edit given this instance.
 */
package owg.y4.sheetify;

import java.awt.Dimension;
import java.awt.Point;

import owg.util.math.IntDiv;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

public class Sheetify extends FilterImpl {
	public enum Automation {
		NONE {
			@Override public int getFrameCount(Sheetify s, int imageWidth, int imageHeight) {
				return s.frames;
			}
			
			@Override public Dimension getFrameSize(Sheetify s, int imageWidth, int imageHeight) {
				return new Dimension(s.cellWidth, s.cellHeight);
			}
			
			@Override public Point getFrameOffset(Sheetify s, int imageWidth, int imageHeight, int index) {
				int xFrames = s.framesPerLine;
				if(xFrames == 0) {
					// Adding one spacing accounts for the last cell having no trailing gap. For
					// example, a 100-pixel image with 32-pixel cells, spacing 2 and no offset
					// gives (100 + 2) / 34 = 3 columns, exactly 3*32 + 2*2 = 100 pixels.
					xFrames = (imageWidth + s.xSpacing - s.xOffset) / (s.cellWidth + s.xSpacing);
				}
				
				// The index runs across each row first. With 3 per line, 32-pixel cells and
				// spacing 2, index 4 is column 1, row 1, placed at (34, 34) plus the offsets.
				int x = index % xFrames;
				int y = index / xFrames;
				return new Point(s.xOffset + x * (s.cellWidth + s.xSpacing),
						s.yOffset + y * (s.cellHeight + s.ySpacing));
			}
			
			@Override public String toString() { return "Manual"; }
			
		},
		FRAMES {
			@Override public int getFrameCount(Sheetify s, int imageWidth, int imageHeight) {
				int xFrames = (imageWidth + s.xSpacing - s.xOffset) / (s.cellWidth + s.xSpacing);
				int yFrames = (imageHeight + s.ySpacing - s.yOffset) / (s.cellHeight + s.ySpacing);
				// For a 100x68 image with 32-pixel cells and spacing 2, this is 3 columns by (68 +
				// 2) / 34 = 2 rows, giving 6 frames.
				return xFrames * yFrames;
			}
			
			@Override public Dimension getFrameSize(Sheetify s, int imageWidth, int imageHeight) {
				return new Dimension(s.cellWidth, s.cellHeight);
			}
			
			@Override public Point getFrameOffset(Sheetify s, int imageWidth, int imageHeight, int index) {
				int xFrames = (imageWidth + s.xSpacing - s.xOffset) / (s.cellWidth + s.xSpacing);
				
				int x = index % xFrames;
				int y = index / xFrames;
				return new Point(s.xOffset + x * (s.cellWidth + s.xSpacing),
						s.yOffset + y * (s.cellHeight + s.ySpacing));
			}
			
			@Override public String toString() { return "Auto Frame Count"; }
		},
		SIZE {
			@Override public int getFrameCount(Sheetify s, int imageWidth, int imageHeight) {
				return s.frames;
			}
			
			@Override public Dimension getFrameSize(Sheetify s, int imageWidth, int imageHeight) {
				int xFrames = s.framesPerLine;
				if(xFrames == 0) {
					xFrames = (imageWidth + s.xSpacing - s.xOffset) / (s.cellWidth + s.xSpacing);
				}
				
				// Rows are rounded up, so 7 frames at 3 per line take 3 rows.
				int yFrames = IntDiv.ceilDiv(s.frames, xFrames);
				
				// The available span is shared equally among the columns or rows, minus one
				// spacing each, and integer division drops the remainder. For 6 frames at 3 per
				// line on a 100x68 image with spacing 2, the width is 102 / 3 - 2 = 32 and the
				// height is 70 / 2 - 2 = 33.
				int width = (imageWidth + s.xSpacing - s.xOffset) / xFrames - s.xSpacing;
				int height = (imageHeight + s.ySpacing - s.yOffset) / yFrames - s.ySpacing;
				
				return new Dimension(width, height);
			}
			
			@Override public Point getFrameOffset(Sheetify s, int imageWidth, int imageHeight, int index) {
				int xFrames = s.framesPerLine;
				if(xFrames == 0) {
					xFrames = (imageWidth + s.xSpacing - s.xOffset) / (s.cellWidth + s.xSpacing);
				}
				
				int x = index % xFrames;
				int y = index / xFrames;
				
				// The stride here uses the derived frame size, not cellWidth and cellHeight.
				Dimension size = getFrameSize(s, imageWidth, imageHeight);
				return new Point(s.xOffset + x * (size.width + s.xSpacing), s.yOffset + y * (size.height + s.ySpacing));
			}
			
			@Override public String toString() { return "Auto Frame Size"; }
		}
		;
		
		public abstract int getFrameCount(Sheetify s, int imageWidth, int imageHeight);
		public abstract Dimension getFrameSize(Sheetify s, int imageWidth, int imageHeight);
		public abstract Point getFrameOffset(Sheetify s, int imageWidth, int imageHeight, int index);
	}
	
	public Automation automation = Automation.FRAMES;
	
	public int frames = 1;
	public int framesPerLine = 0; // Zero means "auto" (whatever fits across the width of the image)
	
	public int cellWidth = 32;
	public int cellHeight = 32;
	
	public int xOffset = 0;
	public int yOffset = 0;
	
	public int xSpacing = 0;
	public int ySpacing = 0;
	
	
	public int rows = 1;
	
	public int tileCols = 2;
	public int tileRows = 2;
	
	
	/**
	 * Each action builds its edit around this instance. SheetToLayers clones it and copies option
	 * changes back, so the values persist between runs.
	 */
	@Override public void getActions(CanvasManager canvasManager, RootMenu menu) {
		Menu subMenu = new Menu(menu.transform, "Sprite Sheet", 'p', 700.0);
		
		new Action(subMenu, "Tile Image").order(0.0)
				.enablement(canvasManager::ensureCanvasEditable)
				.transaction(canvasManager, canvas -> new TileImage(canvas, this));
		
		new Action(subMenu, "From Layers").order(1.0)
				.enablement(canvasManager::ensureCanvasEditable)
				.transaction(canvasManager, canvas -> new LayersToSheet(canvas, this));
		
		new Action(subMenu, "To Layers").order(2.0)
				.enablement(canvasManager::ensureCanvasEditable)
				.transaction(canvasManager, canvas -> new SheetToLayers(canvas, this));
	}
}
