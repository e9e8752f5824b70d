/*
 * Lays out the visible components of a container top to bottom at its full inner width, skipping
 * hidden ones everywhere. size sums the heights and takes the widest width for both the preferred
 * and minimum sizes, adding margins, gaps and insets. layoutContainer gives each component its
 * preferred height plus a weight-proportional share of the difference between the container height
 * and the preferred height. Weights live in a map keyed by component, set through
 * addLayoutComponent with constraints and dropped on removal.
 */
package owg.util.verticallayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

/**
 * Stacks the components top to bottom at the full width of the container, with a margin around
 * them and a gap between them. A component's constraint is a Double weight: space beyond the
 * preferred heights goes to the components in proportion to their weights. No constraint means 0,
 * i.e. the preferred height.
 */
public class VerticalLayout implements LayoutManager2 {
	protected final int margin, gap;
	protected final HashMap<Component, Double> weights = new HashMap<>();

	public VerticalLayout(int margin, int gap) {
		this.margin = margin;
		this.gap = gap;
	}

	@Override public void addLayoutComponent(Component comp, Object constraints) {
		// A null constraint drops any stored weight; a constraint that is not a Double throws
		// ClassCastException.
		if (constraints == null) weights.remove(comp);
		else weights.put(comp, (Double) constraints);
	}

	@Override public void addLayoutComponent(String name, Component comp) {}

	@Override public void removeLayoutComponent(Component comp) {weights.remove(comp);}

	protected Dimension size(Container parent, boolean preferred) {
		int w = 0, h = 0, n = 0;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += d.height;
			n++;
		}
		Insets in = parent.getInsets();
		return new Dimension(w + 2 * margin + in.left + in.right, h + Math.max(0, n - 1) * gap + 2 * margin + in.top + in.bottom);
	}

	@Override public Dimension preferredLayoutSize(Container parent) {return size(parent, true);}

	@Override public Dimension minimumLayoutSize(Container parent) {return size(parent, false);}

	@Override public Dimension maximumLayoutSize(Container target) {return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);}

	@Override public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		double total = 0;
		for (Component c : parent.getComponents())
			if (c.isVisible()) total += weights.getOrDefault(c, 0.0);
		// Negative when the container is shorter than its preferred height, so weighted components
		// shrink instead of grow.
		int extra = parent.getHeight() - size(parent, true).height;
		int x = in.left + margin, w = parent.getWidth() - in.left - in.right - 2 * margin;
		double y = in.top + margin;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			double h = c.getPreferredSize().height + (total > 0 ? extra * weights.getOrDefault(c, 0.0) / total : 0);
			// Clamps the height at zero when a negative share exceeds the preferred height.
			h = Math.max(0, h);
			// Positions accumulate as doubles and both edges are rounded, so rounding errors do
			// not add up: with weights 1 and 2 and 10 extra pixels, the shares are 3.33 and 6.67.
			int y0 = (int) Math.round(y);
			c.setBounds(x, y0, w, (int) Math.round(y + h) - y0);
			y += h + gap;
		}
	}

	@Override public float getLayoutAlignmentX(Container target) {return 0.5f;}

	@Override public float getLayoutAlignmentY(Container target) {return 0.5f;}

	@Override public void invalidateLayout(Container target) {}
}
