/*
 * Stacks children top to bottom at the full inner width, separated by spacing. Each child gets its
 * preferred height plus a share of the leftover height. That share is proportional to its weight
 * from add(child, weight), or equal for all children when the weight sum is zero or less. Up and
 * down navigation walks siblings from the child holding the selection. Left and right navigation
 * starts at the child nearest the cursor row and fans out alternately above and below.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;

import owg.util.asserter.Asserter;

public class HVBox extends HInsetContainer {
	/**
	 * Weight per child. weightSum is kept equal to the total of these values by add and remove.
	 */
	protected final HashMap<HComponent, Double> weights = new HashMap<>();
	protected double weightSum = 0.0;
	public int spacing = skin().scale(8);
	
	public HVBox(HRoot root) {
		super(root, root.skin.insets(8));
	}
	
	@Override
	public void add(HComponent child) {
		add(child, 0.0);
	}
	
	public void add(HComponent child, double weight) {
		// The child must not already have a parent. This overload sets the parent, registers the
		// dispose listener and marks the layout dirty itself, so a weight is recorded with every
		// child.
		assert child.parent == null;
		child.parent = this;
		Asserter.check(children.add(child));
		weights.put(child, weight);
		weightSum += weight;
		child.disposeListeners().add(this, remover);
		root.markLayoutDirty();
	}
	
	@Override
	public void remove(HComponent child) {
		super.remove(child);
		// The child must be one added here, because its stored weight is unboxed and subtracted.
		weightSum -= weights.remove(child);
	}

	@Override
	protected void doLayout() {
		double y0 = insets.top;
		
		// freeHeight ends as the height left after all preferred heights and gaps. It can be
		// negative, which shrinks children below their preferred size.
		int freeWidth = bounds.width - insets.left - insets.right;
		int freeHeight = bounds.height - insets.top - insets.bottom;
		int[] prefHeights = new int[children.size()];
		int i = 0;
		for (HComponent p : children) {
			if (i > 0) freeHeight -= spacing;
			@SuppressWarnings("deprecation")
			Dimension dim = p.getPreferredSize();
			freeHeight -= dim.height;
			prefHeights[i] = dim.height;
			i++;
		}
		int i1 = 0;
		for (HComponent p : children) {
			double y1;
			if (weightSum <= 0.0) {
				// With no positive weights, leftover space is split evenly. For example, 30 px
				// over 3 children adds 10 px each.
				y1 = y0 + prefHeights[i1] + (double) freeHeight / children.size();
			} else {
				// For example, weights 1 and 3 with 40 px free add 10 and 30 px. y0 and y1 stay
				// doubles so fractions do not accumulate, and they are truncated only when bounds
				// are built.
				y1 = y0 + prefHeights[i1] + weights.get(p) * freeHeight / weightSum;
			}
			p.bounds = new Rectangle(
					insets.left,
					(int) y0,
					freeWidth,
					(int) Math.max(0.0, y1 - y0));
			
			y0 = y1 + spacing;
			i1++;
		}
	}

	@Override
	public Dimension computePreferredSize() {
		int width = 0;
		int height = 0;
		boolean first = true;
		for (HComponent child : children) {
			if (first) first = false;
			else height += spacing;
			
			@SuppressWarnings("deprecation")
			Dimension dim = child.getPreferredSize();
			width = Math.max(width, dim.width);
			height += dim.height;
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}
	
	/**
	 * Find the child closest to the given vertical position.
	 * 
	 * @param localY y position of the point we want to return an element for in our local space.
	 * @return element that should have the point in its bounds, or is between that point and a neighbour, or the last one.
	 */
	protected HComponent getClosestChild(int localY) {
		for (HComponent c : children) {
			// Each child's zone reaches halfway into the gap below it. For example, with spacing
			// 8, a child at y 0 with height 20 claims every localY below 24.
			if (localY < c.bounds.y + c.bounds.height + spacing / 2) {
				return c;
			}
		}
		return children.last();
	}

	@Override
	protected HComponent leftDescendantImpl(HSelection source) {
		// Once the selection is inside this box, horizontal moves never choose another of its
		// children; null is returned instead.
		if (source.component.isDescendantOf(this)) return null;
		if (children.isEmpty()) return null;
		
		Point cursor = new Point(source.getCursor());
		toLocalSpace(cursor);
		
		HComponent closestChild = getClosestChild(cursor.y);
		
		HComponent s = closestChild.leftDescendant(source);
		if (s != null) return s;
		
		Iterator<HComponent> forward;
		Iterator<HComponent> backward;
		// If the cursor is in the lower half of the closest child, rows below are tried first.
		// Both iterators start at the closest child itself, so the two next() calls skip it.
		if (cursor.y >= closestChild.bounds.y + closestChild.bounds.height / 2) {
			forward = children.iterator(closestChild);
			backward = children.descendingIterator(closestChild);
		} else {
			forward = children.descendingIterator(closestChild);
			backward = children.iterator(closestChild);
		}
		forward.next();
		backward.next();
		// One step in each direction per pass, so nearer rows are tried before farther ones on
		// either side.
		while (forward.hasNext() || backward.hasNext()) {
			if (forward.hasNext()) {
				s = forward.next().leftDescendant(source);
				if (s != null) return s;
			}

			if (backward.hasNext()) {
				s = backward.next().leftDescendant(source);
				if (s != null) return s;
			}
		}
		
		return null;
	}

	@Override
	protected HComponent rightDescendantImpl(HSelection source) {
		if (source.component.isDescendantOf(this)) return null;
		if (children.isEmpty()) return null;
		
		Point cursor = new Point(source.getCursor());
		toLocalSpace(cursor);
		
		HComponent closestChild = getClosestChild(cursor.y);
		
		HComponent s = closestChild.rightDescendant(source);
		if (s != null) return s;
		
		Iterator<HComponent> forward;
		Iterator<HComponent> backward;
		if (cursor.y >= closestChild.bounds.y + closestChild.bounds.height / 2) {
			forward = children.iterator(closestChild);
			backward = children.descendingIterator(closestChild);
		} else {
			forward = children.descendingIterator(closestChild);
			backward = children.iterator(closestChild);
		}
		forward.next();
		backward.next();
		while (forward.hasNext() || backward.hasNext()) {
			if (forward.hasNext()) {
				s = forward.next().rightDescendant(source);
				if (s != null) return s;
			}

			if (backward.hasNext()) {
				s = backward.next().rightDescendant(source);
				if (s != null) return s;
			}
		}
		
		return null;
	}

	@Override
	protected HComponent upDescendantImpl(HSelection source) {
		if (children.isEmpty()) return null;
		
		// Find our child that contains the selected component, if any.
		HComponent child = source.component.getChildOf(this);
		
		// Iterate reversed from there
		Iterator<HComponent> it;
		if (child != null) {
			it = children.descendingIterator(child);
			
			// skip that element
			it.next();
		} else {
			// When entering from outside, moving up tries the last child first.
			it = children.descendingIterator();
		}
		
		while (it.hasNext()) {
			HComponent sel = it.next().upDescendant(source);
			if (sel != null) return sel;
		}
		
		return null;
	}

	@Override
	protected HComponent downDescendantImpl(HSelection source) {
		if (children.isEmpty()) return null;
		
		// Find our child that contains the selected component, if any.
		HComponent child = source.component.getChildOf(this);
		
		// Iterate forward from there
		Iterator<HComponent> it;
		if (child != null) {
			it = children.iterator(child);
			
			// skip that element
			it.next();
		} else {
			// When entering from outside, moving down tries the first child first.
			it = children.iterator();
		}
		
		while (it.hasNext()) {
			HComponent sel = it.next().downDescendant(source);
			if (sel != null) return sel;
		}
		
		return null;
	}
}
