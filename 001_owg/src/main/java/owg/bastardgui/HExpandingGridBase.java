/*
 * Lays out children in row-major cells and moves directional selection between those cells. The
 * column count follows the available width, bounded by the minimum and maximum widths and by the
 * child count. Null entries in the grid stay as empty cells. Each child carries the remover as a
 * dispose listener, so disposing it runs remove(int), which subclasses may override. doLayout
 * stores the column and row counts and the used area, and the cursor mapping and navigation
 * methods read those stored values.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import owg.util.math.Clamp;
import owg.util.math.IntDiv;
import owg.util.math.MinMax;
import owg.util.observables.DisposeListener;

public abstract class HExpandingGridBase extends HContainer {
    
    /**
     * Zero or less means no column limit.
     */
    public final int minimumGridWidth;
    public final int maximumGridWidth;
    
    public final int minimumGridHeight;
    
    public int cellWidth;
    public int cellHeight;
    
    /**
     * Row-major cells, where index = row*layoutGridWidth + column; null entries are empty cells.
     */
    protected final ArrayList<HComponent> grid;
    
    public Insets insets = skin().insets(8);
    
    /**
     * When set, the grid stretches to the bounds instead of stopping at whole cells.
     */
    public boolean expandLayoutWidth = false;
    public boolean expandLayoutHeight = false;
    
    /**
     * When set, a child fills its cell instead of taking the smaller of the cell size and its
     * preferred size.
     */
    public boolean fillCellWidth = false;
    public boolean fillCellHeight = false;
    
    /**
     * Results of the last doLayout, read by the cursor mapping and navigation methods.
     */
    protected int layoutGridWidth;
    protected int layoutGridHeight;
    protected int layoutWidth;
    protected int layoutHeight;
    
    /**
     * Added to every child; it removes the disposed child from the grid.
     */
    protected final DisposeListener remover;
    
    public HExpandingGridBase(HRoot root, int minGridWidth, int maxGridWidth, int minimumGridHeight, int cellWidth, int cellHeight) {
        super(root);
        this.minimumGridWidth = minGridWidth;
        this.maximumGridWidth = maxGridWidth <= 0 ? Integer.MAX_VALUE:maxGridWidth;
        this.minimumGridHeight = minimumGridHeight;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.grid = new ArrayList<>();
        remover = createRemover();
    }
    
    protected DisposeListener createRemover() {
        return d -> {
            remove((HComponent)d);
        };
    }
    
    /**
     * Requires a child with no parent. An index of -1 means defaultAddIndex, and an index past the
     * end is padded with nulls; for example, index 5 into 2 cells leaves cells 2, 3 and 4 empty.
     */
    protected void add(HComponent child, int index) {
        assert(child != this);
        assert(child.parent == null);
        child.parent = this;
        if (index == -1) index = defaultAddIndex();
        grid.ensureCapacity(index+1);
        while (grid.size() < index) grid.add(null);
        grid.add(index, child);
        child.disposeListeners().add(this, remover);
        root.markLayoutDirty();
    }
    
    protected int defaultAddIndex() {
        return grid.size();
    }
    
    /**
     * Delegates to remove(int), so subclass overrides also apply to removals by component.
     */
    protected void remove(HComponent child) {
        int index = grid.indexOf(child);
        assert(index >= 0);
        remove(index);
    }
    
    protected void remove(int index) {
        HComponent child = grid.remove(index);
        // Detaches the child without disposing it. An empty cell has no child to detach.
        if (child != null) {
            child.parent = null;
            child.disposeListeners().remove(remover);
        }
        root.markLayoutDirty();
    }

    @Override
    protected void disposeChildren() {
        // The remover comes off before each dispose, so disposal does not call back into remove
        // and shift the list being walked.
        for (int i = grid.size()-1; i >= 0; --i) {
            HComponent c = grid.get(i);
            if (c == null) continue;
            c.disposeListeners().remove(remover);
            c.dispose();
        }
    }
    
    @Override
    protected Collection<HComponent> getChildren() {
        return grid;
    }
    
    @Override
    protected Iterator<HComponent> topFirstIterator() {
        // Walks from the last cell to the first and returns nulls as they are; remove() deletes
        // the cell just returned.
        return new Iterator<>() {
            int index = grid.size();
            
            @Override
            public HComponent next() {
                --index;
                return grid.get(index);
            }

            @Override
            public boolean hasNext() {
                return index > 0;
            }
            
            @Override
            public void remove() {
                grid.remove(index);
            }
            
        };
    }
    
    @Override
    protected void doLayout() {
        // With no cells, or with zero columns below, the children keep their old bounds.
        if (grid.isEmpty()) return;
        
        assert(cellWidth != 0 || minimumGridWidth != 0): "minimumGridWidth must be positive is cellWidth is 0";
        // For example, width 200, insets 8 and cellWidth 40 give floor(184/40) = 4 columns; 3
        // children cut that to 3 columns and 1 row. With cellWidth 0, only minimumGridWidth
        // counts.
        layoutGridWidth = cellWidth == 0 ? 0:IntDiv.floorDiv(bounds.width - insets.left - insets.right, cellWidth);
        layoutGridWidth = Math.max(layoutGridWidth, minimumGridWidth);
        layoutGridWidth = MinMax.min(layoutGridWidth, maximumGridWidth, grid.size());
        if (layoutGridWidth == 0) return;
        
        layoutGridHeight = IntDiv.ceilDiv(grid.size(), layoutGridWidth);
        layoutWidth = bounds.width - insets.left - insets.right;
        layoutHeight = bounds.height - insets.top - insets.bottom;
        
        // Capped at whole cells: 3 columns of 40 use 120 of the 184 pixels.
        if (!expandLayoutWidth) layoutWidth = Math.min(cellWidth*layoutGridWidth, layoutWidth);
        if (!expandLayoutHeight) layoutHeight = Math.min(cellHeight*layoutGridHeight, layoutHeight);
        
        int gridX = 0;
        int gridY = 0;
        int x0 = insets.left;
        int y0 = insets.top;
        // Edges come from cumulative integer fractions of the area, so rounding does not build up
        // and the last edge lands on the area's end.
        int y1 = insets.top + (gridY+1)*layoutHeight/layoutGridHeight;
        int ch = y1-y0;
        for (int i = 0; i < grid.size(); ++i) {
            int x1 = insets.left + (gridX+1)*layoutWidth/layoutGridWidth;
            int cw = x1-x0;
            HComponent c = grid.get(i);
            if (c != null) {
                Dimension pref = c.getPreferredSize();
                int w = cw;
                int h = ch;
                // Children are then centered; for example, a 30-wide child in a 40-wide cell
                // starts 5 pixels in.
                if (!fillCellWidth) w = Math.min(w, pref.width);
                if (!fillCellHeight) h = Math.min(h, pref.height);
                c.bounds = new Rectangle(x0 + (cw-w)/2, y0 + (ch-h)/2, w, h);
            }
            
            ++gridX;
            if (gridX >= layoutGridWidth) {
                gridX = 0;
                ++gridY;
                x0 = insets.left;
                y0 = y1;
                y1 = insets.top + (gridY+1)*layoutHeight/layoutGridHeight;
                ch = y1-y0;
            } else {
                x0 = x1;
            }
        }
    }
    
    /**
     * Rows are the larger of minimumGridHeight and ceil(children/minimumGridWidth). For example, 5
     * children, width 2, minimumGridHeight 1, cellHeight 30 and insets 8 give a height of 16+3*30
     * = 106.
     */
    @Override
    public Dimension computePreferredSize() {
        return new Dimension(
            insets.left+insets.right+cellWidth*minimumGridWidth,
            insets.top+insets.bottom+cellHeight*Math.max(minimumGridHeight, IntDiv.ceilDiv(grid.size(), Math.max(1, minimumGridWidth)))
        );
    }

    /**
     * Maps a local y to a row using the last layout, clamped by Clamp.clampH against 0 and
     * layoutGridHeight.
     */
    protected int getGridY(int localY) {
        localY -= insets.top;
        return Clamp.clampH(localY*layoutGridHeight/layoutHeight, 0, layoutGridHeight);
    }
    
    protected int getGridX(int localX) {
        localX -= insets.left;
        return Clamp.clampH(localX*layoutGridWidth/layoutWidth, 0, layoutGridWidth);
    }
    
    /**
     * Returns 1 at or to the right of the column's center, else -1; with width 120 over 3 columns,
     * column 1's center is at insets.left+60.
     */
    protected int getXBias(int localX, int gridX) {
        if (localX >= insets.left + (2*gridX+1)*layoutWidth/(2*layoutGridWidth)) return 1;
        else return -1;
    }
    
    protected int getYBias(int localY, int gridY) {
        if (localY >= insets.top + (2*gridY+1)*layoutHeight/(2*layoutGridHeight)) return 1;
        else return -1;
    }
    
    /**
     * Scans the cursor's row for a cell whose leftDescendant takes the selection. It starts left
     * of the column of the child that getChildOf returns, or at the rightmost column if there is
     * none. Failing that, it alternates rows around the start, bias side first; for example, from
     * row 2 with bias 1 it tries rows 3, 1, 4, 0. It skips rows out of range and gives up once the
     * step reaches twice the row count. Every row restarts left of that child's column.
     */
    @Override
    protected HComponent leftDescendantImpl(HSelection source) {
        if (getChildren().isEmpty()) return null;
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridY = getGridY(cursor.y);
        int bias = getYBias(cursor.y, gridY);
        
        int magnitude = 0;
        
        HComponent child = source.component.getChildOf(this);
        while (true) {
            int gridX;
            if (child != null) {
                int index = grid.indexOf(child);
                gridX = index%layoutGridWidth-1;
            } else {
                gridX = layoutGridWidth-1;
            }
            for (; gridX >= 0; --gridX) {
                int index = gridY*layoutGridWidth + gridX;
                if (index < grid.size()) {
                    HComponent c = grid.get(index);
                    if (c != null) {
                        HComponent s = c.leftDescendant(source);
                        if (s != null) return s;
                    }
                }
            }
            do {
                if (magnitude >= 2*layoutGridHeight) return null;
                ++magnitude;
                gridY += bias*magnitude;
                bias = -bias;
            } while (gridY < 0 || gridY>=layoutGridHeight);
        }
    }
    
    /**
     * Mirror of leftDescendantImpl: scans to the right of the child's column, or from column 0.
     */
    @Override
    protected HComponent rightDescendantImpl(HSelection source) {
        if (getChildren().isEmpty()) return null;
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridY = getGridY(cursor.y);
        int bias = getYBias(cursor.y, gridY);
        
        int magnitude = 0;
        
        HComponent child = source.component.getChildOf(this);
        while (true) {
            int gridX;
            if (child != null) {
                int index = grid.indexOf(child);
                gridX = index%layoutGridWidth+1;
            } else {
                gridX = 0;
            }
            for (; gridX < layoutGridWidth; ++gridX) {
                int index = gridY*layoutGridWidth + gridX;
                if (index < grid.size()) {
                    HComponent c = grid.get(index);
                    if (c != null) {
                        HComponent s = c.rightDescendant(source);
                        if (s != null) return s;
                    }
                }
            }
            do {
                if (magnitude >= 2*layoutGridHeight) return null;
                ++magnitude;
                gridY += bias*magnitude;
                bias = -bias;
            } while (gridY < 0 || gridY>=layoutGridHeight);
        }
    }
    
    /**
     * Column-wise counterpart: scans the cursor's column upward from above the child's row, or
     * from the bottom row, and alternates columns like the row search in leftDescendantImpl.
     */
    @Override
    protected HComponent upDescendantImpl(HSelection source) {
        if (getChildren().isEmpty()) return null;
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridX = getGridX(cursor.x);
        int bias = getXBias(cursor.x, gridX);
        
        int magnitude = 0;
        
        HComponent child = source.component.getChildOf(this);
        while (true) {
            int gridY;
            if (child != null) {
                int index = grid.indexOf(child);
                gridY = index/layoutGridWidth-1;
            } else {
                gridY = layoutGridHeight-1;
            }
            for (; gridY >= 0; --gridY) {
                int index = gridY*layoutGridWidth + gridX;
                if (index < grid.size()) {
                    HComponent c = grid.get(index);
                    if (c != null) {
                        HComponent s = c.upDescendant(source);
                        if (s != null) return s;
                    }
                }
            }
            do {
                if (magnitude >= 2*layoutGridWidth) return null;
                ++magnitude;
                gridX += bias*magnitude;
                bias = -bias;
            } while (gridX < 0 || gridX>=layoutGridWidth);
        }
    }
    
    /**
     * Like upDescendantImpl, but scans downward from below the child's row, or from the top row.
     */
    @Override
    protected HComponent downDescendantImpl(HSelection source) {
        if (getChildren().isEmpty()) return null;
        Point cursor = new Point(source.getCursor());
        toLocalSpace(cursor);
        int gridX = getGridX(cursor.x);
        int bias = getXBias(cursor.x, gridX);
        
        int magnitude = 0;
        
        HComponent child = source.component.getChildOf(this);
        while (true) {
            int gridY;
            if (child != null) {
                int index = grid.indexOf(child);
                gridY = index/layoutGridWidth + 1;
            } else {
                gridY = 0;
            }
            for (; gridY < layoutGridHeight; ++gridY) {
                int index = gridY*layoutGridWidth + gridX;
                if (index < grid.size()) {
                    HComponent c = grid.get(index);
                    if (c != null) {
                        HComponent s = c.downDescendant(source);
                        if (s != null) return s;
                    }
                }
            }
            do {
                if (magnitude >= 2*layoutGridWidth) return null;
                ++magnitude;
                gridX += bias*magnitude;
                bias = -bias;
            } while (gridX < 0 || gridX>=layoutGridWidth);
        }
    }
    
    /**
     * Scales the value through the skin and writes it into the existing Insets object, giving all
     * four sides the same value.
     */
    public void setInsets(int insets) {
        this.insets.left = skin().scale(insets);
        this.insets.right = this.insets.left;
        this.insets.top = this.insets.left;
        this.insets.bottom = this.insets.left;
    }
    
    public void setInsets(int hInsets, int vInsets) {
        this.insets.left = skin().scale(hInsets);
        this.insets.right = this.insets.left;
        this.insets.top = skin().scale(vInsets);
        this.insets.bottom = this.insets.top;
    }
    
}
