/*
 * Lays out child components on a fixed grid of cells, where each child covers a rectangular cell
 * range that is recorded in gridBounds and written into every slot of grid it covers. getSizes
 * turns the children's preferred sizes into column widths and row heights: single-cell children
 * set the minimums first, and multi-cell children then spread any shortfall over the cells they
 * span. computePreferredSize adds those sizes up. doLayout takes the same sizes, shares leftover
 * or missing space by xWeights and yWeights, writes cell boundaries into gridX and gridY, and fits
 * each child's bounds to its cells. The four directional navigation methods read gridX and gridY,
 * so they depend on a prior layout; each scans the cursor's row or column first, then zig-zags
 * outward.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;

import owg.util.asserter.Asserter;

/**
 * A grid that makes cells large enough to fit the contained components unless there normally isn't enough space for them.
 * If there is extra space (or not enough), the space is allocated to cell columns and rows according to their weights
 * (default 0).
 */
public class HSizedGrid extends HInsetContainer {
    
    /**
     * Column count; it fixes the second index of grid and the lengths of xWeights and gridX.
     */
    public final int gridWidth;
    
    public final int gridHeight;
    
    /**
     * Occupancy indexed as grid[row][column]; a spanning child is stored in every cell it covers,
     * and null marks an empty cell.
     */
    public final HComponent[][] grid;
    
    /**
     * Per-column share of spare space; when every weight is 0, spare space is split evenly across
     * all columns instead.
     */
    public final double[] xWeights;
    
    public final double[] yWeights;
    
    /** Grid X dimension in layout space: gridX[0]=left (inset included), gridX[gridX.length-1]=right (inset included). */
    protected int[] gridX;
    
    /** Grid Y dimension in layout space: gridY[0]=top (inset included), gridY[gridY.length-1]=bottom (inset included). */
    protected int[] gridY;
    
    /**
     * Column widths and row heights from getSizes, before any spare space from doLayout is added.
     */
    protected class Sizes {
        
        public final int[] rowHeights;
        
        public final int[] colWidths;
        
        public Sizes(int[] colWidths, int[] rowHeights) {
            this.colWidths = colWidths;
            this.rowHeights = rowHeights;
        }
    }
    
    /**
     * Gap between adjacent columns, scaled by the skin; a grid of n columns contains n - 1 of
     * these gaps.
     */
    public int xSpacing = skin().scale(8);
    
    public int ySpacing = skin().scale(8);
    
    /** Cell range occupied by each child, in grid units. */
    protected HashMap<HComponent, Rectangle> gridBounds = new HashMap<>();
    
    /**
     * The boundary arrays get one more entry than there are cells, because entry i is the left or
     * top edge of cell i and the last entry closes the final cell. The insets come from
     * root.skin.insets(8), which applies no scaling.
     */
    public HSizedGrid(HRoot root, int gridWidth, int gridHeight) {
        super(root, root.skin.insets(8));
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        grid = new HComponent[gridHeight][gridWidth];
        xWeights = new double[gridWidth];
        yWeights = new double[gridHeight];
        gridX = new int[gridWidth + 1];
        gridY = new int[gridHeight + 1];
    }
    
    /** Adds the child to the given grid cell (single cell, span 1 x 1). */
    public void add(HComponent child, int gridX, int gridY) {
        add(child, gridX, gridY, 1, 1);
    }
    
    /**
     * Adds the child to the given grid cell range.
     * 
     * @param child
     *            child added
     * @param gridX
     *            left cell position
     * @param gridY
     *            top cell position
     * @param gridWidth
     *            cell span width
     * @param gridHeight
     *            cell span height
     */
    public void add(HComponent child, int gridX, int gridY, int gridWidth, int gridHeight) {
        // Positive spans and a parentless child are only checked when assertions are enabled.
        assert gridWidth > 0;
        assert gridHeight > 0;
        assert child.parent == null;
        child.parent = this;
        Asserter.check(children.add(child));
        gridBounds.put(child, new Rectangle(gridX, gridY, gridWidth, gridHeight));
        // Claims each covered cell in row order. On an overlap, IllegalStateException is thrown
        // after the child has already been parented, added to children and given gridBounds, and
        // after earlier cells of its range have been written. A range outside the grid throws
        // ArrayIndexOutOfBoundsException at the same point.
        for (int j = gridY; j < gridY + gridHeight; j++)
            for (int i = gridX; i < gridX + gridWidth; i++) {
                if (grid[j][i] != null)
                    throw new IllegalStateException(child + " overlaps with " + grid[j][i] + " at " + i + ", " + j);
                grid[j][i] = child;
            }
        // Registers remover with the child's dispose listeners, keyed by this grid, then marks
        // layout dirty so the next layout pass includes the new cells.
        child.disposeListeners().add(this, remover);
        root.markLayoutDirty();
    }
    
    @Override
    public void remove(HComponent child) {
        // After the superclass removal, clears every cell of the recorded range; the assertions
        // check that a range existed and that each cell still held this child.
        super.remove(child);
        Rectangle gb = gridBounds.remove(child);
        assert gb != null;
        for (int j = gb.y; j < gb.y + gb.height; j++)
            for (int i = gb.x; i < gb.x + gb.width; i++) {
                assert grid[j][i] == child;
                grid[j][i] = null;
            }
    }
    
    @Override
    protected void doLayout() {
        // Example: width 200, insets 8 and 8, three columns of 30, 40 and 50, and spacing 8 give
        // spareWidth = 200 - 16 - 16 - 120 = 48. With zero weights, alloc is 16, 32 and 48, so
        // gridX becomes 8, 62, 126, 200. Each entry includes the trailing gap, so column 2 ends at
        // 200 - 8 = 192, which is the right inset edge.
        Sizes sizes = getSizes();
        // distribute horizontal size
        double xWeightDivisor = 0;
        for (double w : xWeights)
            xWeightDivisor += w;
        // Negative when the grid is smaller than its preferred size; columns are then shrunk using
        // the same proportions that would have grown them.
        int spareWidth = bounds.width - insets.left - insets.right - (gridWidth - 1) * xSpacing;
        for (int i = 0; i < gridWidth; i++)
            spareWidth -= sizes.colWidths[i];
        gridX[0] = insets.left;
        int lastAlloc = 0;
        if (xWeightDivisor == 0)
            for (int i = 1; i <= gridWidth; i++) {
                // The running total is differenced rather than each column's share being rounded,
                // so rounding remainders never build up, and the final alloc is gridWidth *
                // spareWidth / gridWidth, which is exactly spareWidth.
                int alloc = i * spareWidth / gridWidth;
                gridX[i] = gridX[i - 1] + sizes.colWidths[i - 1] + (alloc - lastAlloc) + xSpacing;
                lastAlloc = alloc;
            }
        else {
            double accumXWeight = 0;
            for (int i = 1; i <= gridWidth; i++) {
                accumXWeight += xWeights[i - 1];
                // Example: weights 1, 0, 1 with spareWidth 48 give alloc 24, 24, 48, so the
                // columns gain 24, 0 and 24.
                int alloc = (int) (accumXWeight * spareWidth / xWeightDivisor);
                gridX[i] = gridX[i - 1] + sizes.colWidths[i - 1] + (alloc - lastAlloc) + xSpacing;
                lastAlloc = alloc;
            }
        }
        // distribute vertical size
        double yWeightDivisor = 0;
        for (double w : yWeights)
            yWeightDivisor += w;
        // Same distribution for rows, using insets.top and insets.bottom, ySpacing and yWeights.
        int spareHeight = bounds.height - insets.top - insets.bottom - (gridHeight - 1) * ySpacing;
        for (int j = 0; j < gridHeight; j++)
            spareHeight -= sizes.rowHeights[j];
        gridY[0] = insets.top;
        lastAlloc = 0;
        if (yWeightDivisor == 0)
            for (int j = 1; j <= gridHeight; j++) {
                int alloc = j * spareHeight / gridHeight;
                gridY[j] = gridY[j - 1] + sizes.rowHeights[j - 1] + (alloc - lastAlloc) + ySpacing;
                lastAlloc = alloc;
            }
        else {
            double accumYWeight = 0;
            for (int j = 1; j <= gridHeight; j++) {
                accumYWeight += yWeights[j - 1];
                int alloc = (int) (accumYWeight * spareHeight / yWeightDivisor);
                gridY[j] = gridY[j - 1] + sizes.rowHeights[j - 1] + (alloc - lastAlloc) + ySpacing;
                lastAlloc = alloc;
            }
        }
        // Each child's bounds start as an inverted rectangle so the cell loop below can grow them
        // to cover all its cells. A child's first visited cell is its top-left one, so x and y are
        // settled before width and height are measured from them.
        for (HComponent p : this.children)
            p.bounds = new Rectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (int j = 0; j < gridHeight; j++)
            for (int i = 0; i < gridWidth; i++) {
                HComponent p = grid[j][i];
                if (p != null) {
                    p.bounds.x = Math.min(p.bounds.x, gridX[i]);
                    p.bounds.y = Math.min(p.bounds.y, gridY[j]);
                    // The right edge is the next boundary minus the trailing gap, so a child
                    // spanning several columns includes the inner gaps but not the last one.
                    p.bounds.width = Math.max(p.bounds.width, gridX[i + 1] - xSpacing - p.bounds.x);
                    p.bounds.height = Math.max(p.bounds.height, gridY[j + 1] - ySpacing - p.bounds.y);
                }
            }
    }
    
    @Override
    public Dimension computePreferredSize() {
        // Insets plus the inner gaps plus the summed sizes, with no spare space; this is the size
        // at which doLayout's spareWidth and spareHeight would both be 0.
        Dimension size = new Dimension(insets.left + (gridWidth - 1) * xSpacing + insets.right, insets.top + (gridHeight - 1) * ySpacing + insets.bottom);
        Sizes sizes = getSizes();
        for (int j = 0; j < gridHeight; j++)
            size.height += sizes.rowHeights[j];
        for (int i = 0; i < gridWidth; i++)
            size.width += sizes.colWidths[i];
        return size;
    }
    
    /**
     * Works in two passes. Single-cell children set per-column and per-row minimums first.
     * Spanning children are handled only afterwards, so their shortfall is measured against the
     * complete minimums. The preferred sizes and ranges are cached in arrays so the second pass
     * doesn't query children again.
     */
    protected Sizes getSizes() {
        int[] minColWidths = new int[gridWidth];
        int[] minRowHeights = new int[gridHeight];
        Rectangle[] gbs = new Rectangle[children.size()];
        Dimension[] css = new Dimension[children.size()];
        int i = 0;
        for (HComponent c : children) {
            Rectangle gb = gridBounds.get(c);
            gbs[i] = gb;
            Dimension cs = c.getPreferredSize();
            css[i] = cs;
            if (gb.width == 1)
                minColWidths[gb.x] = Math.max(minColWidths[gb.x], cs.width);
            if (gb.height == 1)
                minRowHeights[gb.y] = Math.max(minRowHeights[gb.y], cs.height);
            i++;
        }
        int[] colWidths = minColWidths.clone();
        int[] rowHeights = minRowHeights.clone();
        for (i = 0; i < children.size(); i++) {
            Rectangle gb = gbs[i];
            Dimension cs = css[i];
            // A spanning child's preferred size already covers the gaps inside its span, so those
            // gaps are subtracted before comparing it with the cell minimums.
            int internalXSpacing = (gb.width - 1) * xSpacing;
            int internalYSpacing = (gb.height - 1) * ySpacing;
            if (gb.width > 1) {
                // Example: a two-column child with preferred width 100, spacing 8 and column
                // minimums 30 and 20 gives requiredWidth = 100 - 8 - 30 - 20 = 42. Unweighted,
                // alloc is 21 and then 42, so the columns need 51 and 41.
                int requiredWidth = cs.width - internalXSpacing;
                double xSum = 0;
                for (int x = gb.x + gb.width - 1; x >= gb.x; x--) {
                    xSum += xWeights[x];
                    requiredWidth -= minColWidths[x];
                }
                if (requiredWidth > 0) {
                    int lastAlloc = 0;
                    if (xSum == 0) {
                        for (int x = gb.x, dx = 1; dx <= gb.width; dx++) {
                            int alloc = dx * requiredWidth / gb.width;
                            // Each width is raised from its single-cell minimum, not from earlier
                            // raises, and max keeps the largest demand. Two spanning children that
                            // overlap a column therefore don't add their shortfalls together.
                            colWidths[x] = Math.max(colWidths[x], minColWidths[x] + (alloc - lastAlloc));
                            lastAlloc = alloc;
                            x++;
                        }
                    } else {
                        double accumXWeight = 0;
                        for (int x = gb.x; x < gb.x + gb.width; x++) {
                            accumXWeight += xWeights[x];
                            int alloc = (int) (requiredWidth * accumXWeight / xSum);
                            colWidths[x] = Math.max(colWidths[x], minColWidths[x] + (alloc - lastAlloc));
                            lastAlloc = alloc;
                        }
                    }
                }
            }
            if (gb.height > 1) {
                int requiredHeight = cs.height - internalYSpacing;
                double ySum = 0;
                
                // Same shortfall calculation for rows; the loop direction only affects the order
                // in which the sums are taken.
                for (int y = gb.y + gb.height - 1; y >= gb.y; y--) {
                    ySum += yWeights[y];
                    requiredHeight -= minRowHeights[y];
                }
                if (requiredHeight > 0) {
                    int lastAlloc = 0;
                    if (ySum == 0) {
                        for (int y = gb.y, dy = 1; dy <= gb.height; dy++) {
                            int alloc = dy * requiredHeight / gb.height;
                            rowHeights[y] = Math.max(rowHeights[y], minRowHeights[y] + (alloc - lastAlloc));
                            lastAlloc = alloc;
                            y++;
                        }
                    } else {
                        double accumYWeight = 0;
                        for (int y = gb.y; y < gb.y + gb.height; y++) {
                            accumYWeight += yWeights[y];
                            int alloc = (int) (requiredHeight * accumYWeight / ySum);
                            rowHeights[y] = Math.max(rowHeights[y], minRowHeights[y] + (alloc - lastAlloc));
                            lastAlloc = alloc;
                        }
                    }
                }
            }
        }
        return new Sizes(colWidths, rowHeights);
    }
    
    /**
     * Maps a local x to a column, with each border placed at the middle of the gap between
     * columns. With the boundaries 8, 62, 126, 200 and spacing 8, the borders are 58 and 122, so x
     * = 60 gives column 1. Positions left of the grid give 0, and positions right of it give the
     * last column.
     */
    protected int getGridX(int localX) {
        for (int i = 0; i < gridWidth; i++) {
            if (localX < gridX[i + 1] - xSpacing / 2) return i;
        }
        return gridWidth - 1;
    }
    
    protected int getGridY(int localY) {
        for (int j = 0; j < gridHeight; j++)
            if (localY < gridY[j + 1] - ySpacing / 2) return j;
        return gridHeight - 1;
    }
    
    /**
     * Returns +1 when the position is at or past the midpoint of the column's range, which
     * includes its trailing gap, and -1 otherwise; navigation uses it to choose which neighbouring
     * column to try first.
     */
    protected int getXBias(int localX, int gridX) {
        return localX >= (this.gridX[gridX] + this.gridX[gridX + 1]) / 2 ? 1 : -1;
    }
    
    protected int getYBias(int localY, int gridY) {
        return localY >= (this.gridY[gridY] + this.gridY[gridY + 1]) / 2 ? 1 : -1;
    }
    
    /**
     * Scans the cursor's row leftward and returns the first leftDescendant any occupied cell
     * offers. If the source lies inside this grid, the scan starts just left of its child's span,
     * and that same start column is reused for every later row. Otherwise the scan starts at the
     * rightmost column.
     */
    @Override
    protected HComponent leftDescendantImpl(HSelection source) {
        // row-aligned first
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridY = getGridY(cursor.y);
        int bias = getYBias(cursor.y, gridY);
        int magnitude = 0;
        
        for (HComponent child = source.component.getChildOf(this);;) {
            int gridX;
            if (child != null) {
                Rectangle gb = gridBounds.get(child);
                gridX = gb.x - 1;
            } else gridX = gridWidth - 1;
            
            for (; gridX >= 0; gridX--) {
                HComponent c = grid[gridY][gridX];
                if (c != null) {
                    HComponent s = c.leftDescendant(source);
                    if (s != null) return s;
                }
            }
            // Zig-zag over rows. With bias b, the rows visited are gridY+b, gridY-b, gridY+2b,
            // gridY-2b, and so on. Rows outside the grid are skipped but still advance the offset.
            // Returns null once magnitude reaches twice gridHeight.
            do {
                // Example: gridHeight 3 and cursor row 1 with bias -1 try rows 0 and then 2. All
                // later offsets land outside the grid until magnitude reaches 6, and then null is
                // returned.
                if (magnitude >= 2 * gridHeight) return null;
                magnitude++;
                gridY += bias * magnitude;
                bias = -bias;
            } while (gridY < 0 || gridY >= gridHeight);
        }
    }
    
    /**
     * Mirrors leftward navigation: it scans right from just past the source child's span, or from
     * column 0 when the source lies outside this grid, and asks each occupied cell for
     * rightDescendant.
     */
    @Override
    protected HComponent rightDescendantImpl(HSelection source) {
        // row-aligned first
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridY = getGridY(cursor.y);
        int bias = getYBias(cursor.y, gridY);
        int magnitude = 0;
        
        for (HComponent child = source.component.getChildOf(this);;) {
            int gridX;
            if (child != null) {
                Rectangle gb = gridBounds.get(child);
                gridX = gb.x + gb.width;
            } else gridX = 0;
            
            for (; gridX < gridWidth; gridX++) {
                HComponent c = grid[gridY][gridX];
                if (c != null) {
                    HComponent s = c.rightDescendant(source);
                    if (s != null) return s;
                }
            }
            // Same row zig-zag and 2 * gridHeight limit as in leftward navigation.
            do {
                if (magnitude >= 2 * gridHeight) return null;
                magnitude++;
                gridY += bias * magnitude;
                bias = -bias;
            } while (gridY < 0 || gridY >= gridHeight);
        }
    }
    
    /**
     * Column-aligned counterpart: it scans upward from just above the source child's span, or from
     * the bottom row, within the cursor's column. It then zig-zags over columns, bounded by 2 *
     * gridWidth.
     */
    @Override
    protected HComponent upDescendantImpl(HSelection source) {
        // column-aligned first
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridX = getGridX(cursor.x);
        int bias = getXBias(cursor.x, gridX);
        int magnitude = 0;
        
        for (HComponent child = source.component.getChildOf(this);;) {
            int gridY;
            if (child != null) {
                Rectangle gb = gridBounds.get(child);
                gridY = gb.y - 1;
            } else gridY = gridHeight - 1;
            
            for (; gridY >= 0; gridY--) {
                HComponent c = grid[gridY][gridX];
                if (c != null) {
                    HComponent s = c.upDescendant(source);
                    if (s != null) return s;
                }
            }
            do {
                if (magnitude >= 2 * gridWidth) return null;
                magnitude++;
                gridX += bias * magnitude;
                bias = -bias;
            } while (gridX < 0 || gridX >= gridWidth);
        }
    }
    
    /**
     * Scans downward from just below the source child's span, or from row 0, within the cursor's
     * column, asking each occupied cell for downDescendant. It then zig-zags over columns like
     * upward navigation.
     */
    @Override
    protected HComponent downDescendantImpl(HSelection source) {
        // column-aligned first
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridX = getGridX(cursor.x);
        int bias = getXBias(cursor.x, gridX);
        int magnitude = 0;
        
        for (HComponent child = source.component.getChildOf(this);;) {
            int gridY;
            if (child != null) {
                Rectangle gb = gridBounds.get(child);
                gridY = gb.y + gb.height;
            } else gridY = 0;
            
            for (; gridY < gridHeight; gridY++) {
                HComponent c = grid[gridY][gridX];
                if (c != null) {
                    HComponent s = c.downDescendant(source);
                    if (s != null) return s;
                }
            }
            do {
                if (magnitude >= 2 * gridWidth) return null;
                magnitude++;
                gridX += bias * magnitude;
                bias = -bias;
            } while (gridX < 0 || gridX >= gridWidth);
        }
    }
}
