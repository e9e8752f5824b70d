/*
 * Draws the two-dimensional HSL palette image and maps pointer positions to HSL values and back.
 * paint and getHSL use the same offsets: centred horizontally and aligned to the bottom. The two
 * drawn coordinates depend on the palette mode, and the third is left to the slider. Hovering
 * previews a colour; dragging with the primary or configured right button sets colour slot 1 or 2.
 */
package owg.y4.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HPressableComponent;
import owg.bastardgui.PointerButton;
import owg.util.math.Clamp;
import owg.util.math.Trig;

public class HSLPalette extends HPressableComponent {
	public final HSLPalettePlugin pal;
	public final PaletteGUI gui;
	public HSLPalette(final PaletteGUI gui) {
		super(gui.root);
		this.gui = gui;
		pal = gui.pal;
	}

	@Override
	public void paint(final HGraphics g) {
		if (bounds.isEmpty()) return;
		gui.validateColors(bounds);
		final int x0 = (bounds.width-gui.colors.getWidth())/2;
		final int y0 = bounds.height-gui.colors.getHeight();
		((AWTGraphics)g).g.drawImage(gui.colors, x0, y0, null); // TODO blend mode
		g.setColor(() -> Color.WHITE);
		g.setXORMode();
		// The primary arrow points one way and the secondary the other, so the two markers stay
		// distinguishable when they overlap.
		drawArrow(g, x0, y0, pal.settings.primaryHSL, -1);
		drawArrow(g, x0, y0, pal.settings.secondaryHSL, 1);
		if (gui.previewCause==pal) {
			final Point p = loc(x0, y0, gui.previewHSL);
			g.drawRect(p.x-3, p.y-3, 6, 6);
		}
	}
	protected void drawArrow(final HGraphics g, final int x0, final int y0, final float[] primaryHSL, final int dir) {
		final Point p = loc(x0, y0, primaryHSL);
		drawArrow(g, p.x, p.y, dir);
	}
	public static void drawArrow(final HGraphics g, final int x, final int y, final int dir) {
		g.drawLine(x-dir*5, y-dir*5, x, y);
		g.drawLine(x-dir*5, y+dir*5, x, y);
		g.drawLine(x, y, x+dir*5, y);
	}
	/**
	 * In circle mode, saturation is the radius and hue times 360 is the angle. Sine is negated so
	 * the y axis points upward, and hsl (0, 1, x) lands at the right edge, halfway down. Rectangle
	 * mode plots lightness across and hue down. Any other mode plots saturation across and
	 * lightness with light at the top.
	 */
	protected Point loc(final int x0, final int y0, final float[] hsl) {
		final float dx, dy;
		if (pal.settings.mode==PaletteMode.CIRCLE) {
			dx =  .5f + .5f*(float)(hsl[1]*Trig.cos(hsl[0]*360));
			dy =  .5f + .5f*(float)(hsl[1]*-Trig.sin(hsl[0]*360));
		} else
		if (pal.settings.mode==PaletteMode.RECTANGLE) {
			dx = hsl[2];
			dy = hsl[0];
		} else {
			dx = hsl[1];
			dy = 1-hsl[2];
		}
		return new Point(
			x0+(int)(dx*(gui.colors.getWidth()-1)),
			y0+(int)(dy*(gui.colors.getHeight()-1))
		);
	}
	@Override public Dimension getPreferredSize() {
		final int rad = gui.getPreferredRadius();
		return new Dimension(rad*2, rad*2);
	}


	// SELECTION


	static final int M_HOVER = 1;
	static final int M_DRAG1 = 2;
	static final int M_DRAG2 = 4;
	/**
	 * Bit set of the M_ flags. The preview is cleared only once hover and both drags have all
	 * ended.
	 */
	int mode = 0;
	@Override public boolean isHoverable() { return true; }
	@Override public boolean hover(final Point p) {
		mode |= M_HOVER;
		final float[] hsl = getHSL(p);
		gui.previewHSL(this, hsl);
		return true;
	}
	@Override public boolean hoverEnd() {
		mode &= ~M_HOVER;
		if (mode!=0) return false;
		gui.previewCause = null;
		return true;
	}

	@Override public boolean press(final PointerButton button, final Point p) {
		// A press is handled as a drag, so a single click picks a colour.
		return drag(button, p);
	}
	@Override public boolean drag(final PointerButton button, final Point p) {
		int mb = 0;
		if (button==PointerButton.PRIMARY_BUTTON) {
			mb = 1;
			mode |= M_DRAG1;
		} else
		if (button==gui.bState.rightMouseButton) {
			mb = 2;
			mode |= M_DRAG2;
		}
		if (mb!=0) {
			final float[] hsl = getHSL(p);
			gui.previewHSL(this, hsl);
			pal.setHSL(mb, hsl);
		}
		// Other buttons are ignored but still reported as handled.
		return true;
	}
	@Override public boolean release(final PointerButton button, final boolean hover) {
		if (button==PointerButton.PRIMARY_BUTTON) mode &= ~M_DRAG1;
		else
		if (button==gui.bState.rightMouseButton) mode &= ~M_DRAG2;

		if (mode!=0) return false;
		gui.previewCause = null;
		// TODO undo
		return true;
	}

	public float[] getHSL(final Point p) {
		gui.validateColors(bounds);
		final int x0 = (bounds.width-gui.colors.getWidth())/2;
		final int y0 = bounds.height-gui.colors.getHeight();
		int dx = p.x - x0;
		int dy = p.y - y0;
		if (pal.settings.mode==PaletteMode.CIRCLE) {
			final double r = (gui.colors.getWidth()-1)/2.;
			final double d = Trig.dist(dx-r, dy-r);
			// Points outside the circle are pulled onto its rim. With r=50, a point at dx=150,
			// dy=50 is at distance 100 and maps to dx=100, dy=50.
			if (d>=r) {
				dx = (int)Math.round(r+r*(dx-r)/d);
				dy = (int)Math.round(r+r*(dy-r)/d);
			}
		}
		dx = Clamp.clampH(dx, 0, gui.colors.getWidth());
		dy = Clamp.clampH(dy, 0, gui.colors.getHeight());
		// The result is the shared array stored in colorMatrix, indexed row then column.
		return gui.colorMatrix[dy][dx];
	}
}
