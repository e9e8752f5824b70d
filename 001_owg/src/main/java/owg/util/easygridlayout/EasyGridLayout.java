package owg.util.easygridlayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.util.HashMap;

/**
 * A grid layout where each component is added with a Point(column, row) constraint and fills its
 * cell. A column is as wide as its widest component, a row as high as its highest; space beyond
 * the preferred size goes to the columns and rows in proportion to their weights. Columns and rows
 * beyond the weight arrays have weight 0.
 */
public class EasyGridLayout implements LayoutManager2 {
	protected final double[] columnWeights, rowWeights;
	protected final HashMap<Component, Point> cells = new HashMap<>();

	public EasyGridLayout(double[] columnWeights, double[] rowWeights) {
		this.columnWeights = columnWeights;
		this.rowWeights = rowWeights;
	}

	@Override public void addLayoutComponent(Component comp, Object constraints) {
		cells.put(comp, new Point((Point) constraints));
	}

	@Override public void addLayoutComponent(String name, Component comp) {}

	@Override public void removeLayoutComponent(Component comp) {cells.remove(comp);}

	/** @return {column widths, row heights} */
	protected int[][] sizes(Container parent, boolean preferred) {
		int cols = 0, rows = 0;
		for (Component c : parent.getComponents()) {
			Point p = cells.get(c);
			if (p != null) {
				cols = Math.max(cols, p.x + 1);
				rows = Math.max(rows, p.y + 1);
			}
		}
		int[][] s = { new int[cols], new int[rows] };
		for (Component c : parent.getComponents()) {
			Point p = cells.get(c);
			if (p == null || !c.isVisible()) continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			s[0][p.x] = Math.max(s[0][p.x], d.width);
			s[1][p.y] = Math.max(s[1][p.y], d.height);
		}
		return s;
	}

	protected static int sum(int[] a) {
		int n = 0;
		for (int v : a) n += v;
		return n;
	}

	protected Dimension size(Container parent, boolean preferred) {
		int[][] s = sizes(parent, preferred);
		Insets in = parent.getInsets();
		return new Dimension(sum(s[0]) + in.left + in.right, sum(s[1]) + in.top + in.bottom);
	}

	@Override public Dimension preferredLayoutSize(Container parent) {return size(parent, true);}

	@Override public Dimension minimumLayoutSize(Container parent) {return size(parent, false);}

	@Override public Dimension maximumLayoutSize(Container target) {return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);}

	/** Distributes extra over sizes by weight and returns the start offsets (length n+1). */
	protected static int[] offsets(int[] sizes, double[] weights, int extra, int start) {
		double total = 0;
		for (int i = 0; i < sizes.length && i < weights.length; i++) total += weights[i];
		int[] o = new int[sizes.length + 1];
		double pos = start;
		for (int i = 0; i < sizes.length; i++) {
			o[i] = (int) Math.round(pos);
			double w = i < weights.length && total > 0 ? weights[i] / total : 0;
			pos += Math.max(0, sizes[i] + extra * w);
		}
		o[sizes.length] = (int) Math.round(pos);
		return o;
	}

	@Override public void layoutContainer(Container parent) {
		int[][] s = sizes(parent, true);
		Insets in = parent.getInsets();
		int[] x = offsets(s[0], columnWeights, parent.getWidth() - in.left - in.right - sum(s[0]), in.left);
		int[] y = offsets(s[1], rowWeights, parent.getHeight() - in.top - in.bottom - sum(s[1]), in.top);
		for (Component c : parent.getComponents()) {
			Point p = cells.get(c);
			if (p != null) c.setBounds(x[p.x], y[p.y], x[p.x + 1] - x[p.x], y[p.y + 1] - y[p.y]);
		}
	}

	@Override public float getLayoutAlignmentX(Container target) {return 0.5f;}

	@Override public float getLayoutAlignmentY(Container target) {return 0.5f;}

	@Override public void invalidateLayout(Container target) {}
}
