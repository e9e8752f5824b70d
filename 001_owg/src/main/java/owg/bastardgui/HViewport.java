/*
 * A scrollable card that places each child at its preferred size, capped or stretched to the
 * viewport by the limit and fill flags. The child is offset by translation when painting and when
 * converting coordinates. translation stays zero or negative. doLayout pulls it back into range
 * after the content size changes, scrollTo moves it just enough to show a rectangle, and scroll
 * steps it by wheel input.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import owg.util.math.Clamp;

public class HViewport extends HCard {
	/**
	 * Each axis lies between viewport size minus content size and 0. For example, content 500 tall
	 * in a 200 px viewport allows y from -300 to 0.
	 */
	protected Point translation = new Point();
	protected Dimension contentSize = new Dimension();
	
	/**
	 * With the defaults, width is both capped and filled, so children match the viewport width.
	 * Height is not capped, so only vertical scrolling normally occurs.
	 */
	boolean limitWidth = true;
	boolean limitHeight = false;
	
	public boolean fillWidth = true;
	public boolean fillHeight = true;
	
	public int overScrollX = 8;
	public int overScrollY = 8;
	
	public int scrollSpeed = 20;

	public HViewport(HRoot root) {
		super(root);
	}
	
	@Override
	protected int localizeX(int x) {
		return x - bounds.x - translation.x;
	}
	
	@Override
	protected int localizeY(int y) {
		return y - bounds.y - translation.y;
	}
	
	@Override
	protected int unlocalizeX(int x) {
		return x + bounds.x + translation.x;
	}
	
	@Override
	protected int unlocalizeY(int y) {
		return y + bounds.y + translation.y;
	}
	
	@Override
	protected void doLayout() {
		contentSize.width = 0;
		contentSize.height = 0;
		for (HComponent c : children) {
			Dimension pref = c.getPreferredSize();
			// A Rectangle built from a Dimension sits at the origin, so every child starts at 0,0.
			c.bounds = new Rectangle(pref);
			
			if (limitWidth) c.bounds.width = Math.min(bounds.width, c.bounds.width);
			if (fillWidth) c.bounds.width = Math.max(bounds.width, c.bounds.width);

			if (limitHeight) c.bounds.height = Math.min(bounds.height, c.bounds.height);
			if (fillHeight) c.bounds.height = Math.max(bounds.height, c.bounds.height);
			
			contentSize.width = Math.max(contentSize.width, c.bounds.width);
			contentSize.height = Math.max(contentSize.height, c.bounds.height);
		}
		
		if (contentSize.width < bounds.width) {
			translation.x = 0;
		} else {
			// This stops the translation from scrolling past the end of content that has shrunk.
			translation.x = Math.max(translation.x, -contentSize.width + bounds.width);
		}
		
		if (contentSize.height < bounds.height) {
			translation.y = 0;
		} else {
			translation.y = Math.max(translation.y, -contentSize.height + bounds.height);
		}
	}
	
	@Override
	public void paint(HGraphics g) {
		paintBackground(g);
		for (HComponent c : children) {
			g.push(c.bounds.x + translation.x, c.bounds.y + translation.y, c.bounds.width, c.bounds.height);
			try {
				c.paint(g);
			} finally {
				g.pop();
			}
		}
	}
	
	protected int getMinX() {
		return -contentSize.width + bounds.width;
	}
	
	protected int getMinY() {
		return -contentSize.height + bounds.height;
	}
	
	@Override
	protected void scrollTo(Rectangle bounds) {
		// These bounds let the rectangle plus its over-scroll margin fit inside the view. For
		// example, with a viewport height of 200 and a rectangle at y 400 of height 20, y is
		// clamped to between -392 and -228, which puts the rectangle between 8 and 172 px from the
		// top.
		int minX = Math.min(0, -bounds.x + overScrollX);
		int minY = Math.min(0, -bounds.y + overScrollY);
		int maxX = Math.max(getMinX(), this.bounds.width - bounds.x - bounds.width - overScrollX);
		int maxY = Math.max(getMinY(), this.bounds.height - bounds.y - bounds.height - overScrollY);
		if (maxX > minX) {
			translation.x = Clamp.clampC(translation.x, minX, maxX);
		}
		
		if (maxY > minY) {
			translation.y = Clamp.clampC(translation.y, minY, maxY);
		}
		
		// The rectangle is passed on in parent coordinates, so enclosing scrollers also bring it
		// into view.
		if (parent != null) parent.scrollTo(new Rectangle(unlocalizeX(bounds.x), unlocalizeY(bounds.y), bounds.width, bounds.height));
	}
	
	@Override
	public boolean scroll(int x, int y, int direction) {
		// This reports false when the content is no taller than the viewport. Otherwise a positive
		// direction moves the content up by scrollSpeed per unit, bounded at both ends.
		if (getMinY() >= 0) return false;
		translation.y = Clamp.clampC(translation.y - direction * scrollSpeed, getMinY(), 0);
		return true;
	}
}
