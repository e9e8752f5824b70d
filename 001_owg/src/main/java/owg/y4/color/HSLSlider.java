/*
 * A horizontal slider for the one HSL coordinate the palette image does not show. That is
 * lightness in circle mode, saturation in rectangle mode, and hue otherwise. It paints a gradient
 * for that coordinate, the selected value as a bar, the primary and secondary values as arrows,
 * and the palette's preview as a square. Dragging, scrolling and the left/right keys change the
 * value.
 */
package owg.y4.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.util.Arrays;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HColor;
import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HPressableComponent;
import owg.bastardgui.HSelection;
import owg.bastardgui.PointerButton;
import owg.util.color.RGB;
import owg.util.math.Clamp;
import owg.y4.gui.bastard.HY4Skin;

public class HSLSlider extends HPressableComponent {
	public final PaletteGUI gui;
	public final HSLPalettePlugin pal;
	public HSLSlider(final PaletteGUI gui) {
		super(gui.root);
		this.gui = gui;
		pal = gui.pal;
	}

	@Override
	public Dimension getPreferredSize() {
		// A width of 0 leaves the slider's width to the layout; only the height is requested.
		return new Dimension(0, skin().scale(20));
	}


	@Override
	public void paint(final HGraphics g) {
		final HColor c2;
		final LinearGradientPaint gp;
		final float v;
		if (pal.settings.mode==PaletteMode.CIRCLE) {
			final Color c0 = Color.BLACK;
			final Color c1 = Color.WHITE;
			gp = new LinearGradientPaint(0, 0, bounds.width, 0, new float[]{0, 1}, new Color[]{c0, c1});
			// In circle mode, the bar takes the previewed hue at full saturation and brightness.
			c2 = () -> Color.getHSBColor(gui.previewHSL[0], 1, 1);
			v = pal.settings.selectedHSL[2];
		} else
		if (pal.settings.mode==PaletteMode.RECTANGLE) {
			final Color c0 = Color.GRAY;
			final Color c1 = Color.getHSBColor(gui.previewHSL[0], 1, 1);
			gp = new LinearGradientPaint(0, 0, bounds.width, 0, new float[]{0, 1}, new Color[]{c0, c1});
			c2 = skin().color("CONTROL_FG");
			v = pal.settings.selectedHSL[1];
		} else {
			gp = new LinearGradientPaint(0, 0, bounds.width, 0,
				new float[]{0, 1/6f, 2/6f, 3/6f, 4/6f, 5/6f, 1},
				new Color[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}
			);
			c2 = skin().color("CONTROL_FG");
			v = pal.settings.selectedHSL[0];
		}
		final AWTGraphics ag = (AWTGraphics)g;
		ag.g.setPaint(gp);
		ag.g.fillRect(0, 0, bounds.width, bounds.height);

		if (root.focused && root.getSelected()==this) {
			g.setColor(() -> Color.WHITE);
			g.setXORMode();
			((HY4Skin)skin()).drawStippleRect(g, 0, 0, bounds.width, bounds.height);
			// This restores normal drawing after the XOR stipple, before the bar is filled.
			g.setBlendMode(1);
		}

		g.setColor(c2);
		// The bar is three pixels wide, centred on the value's x position.
		g.fillRect((int)(v*(bounds.width-1))-1, 0, 3, bounds.height);


		final int coord = getCoord();
		g.setColor(() -> Color.WHITE);
		g.setXORMode();
		if (gui.previewCause==pal) {
			final int px = x(gui.previewHSL[coord]);
			final int py = centerY();
			g.drawRect(px-3, py-3, 6, 6);
		}
		drawArrow(g, pal.settings.primaryHSL, coord, -1);
		drawArrow(g, pal.settings.secondaryHSL, coord, 1);
	}

	protected int x(final float v) {
		return (int)(v*(bounds.width-1));
	}
	protected int centerY() {
		return bounds.height/2;
	}
	protected void drawArrow(final HGraphics g, final float[] hsl, final int coord, final int dir) {
		final float v = hsl[coord];
		final int x = x(v);
		final int y = centerY();
		HSLPalette.drawArrow(g, x, y, dir);
	}

	@Override
	public boolean scroll(final int x, final int y, final int direction) {
		final int coord = getCoord();
		// Each scroll step moves the value by 1/12, clamped to 0..1. From 0.5, direction 1 gives
		// about 0.417.
		pal.settings.selectedHSL[coord] = Clamp.clamp(pal.settings.selectedHSL[coord] - direction/12f, 0f, 1f);
		return true;
	}
	protected int getCoord() {
		if (pal.settings.mode==PaletteMode.CIRCLE) return 2;
		if (pal.settings.mode==PaletteMode.RECTANGLE) return 1;
		return 0;
	}



	// INTERACTION


	@Override
	protected boolean isSelectableImpl() { return true; }


	@Override
	public HComponent left(final HSelection source) {
		// Left lowers the value by one scroll step and right raises it. Because scroll returns
		// true, the component keeps the selection.
		if (scroll(0, 0, 1)) {
			root.markSurfaceDirty();
			return this;
		}
		return super.left(source);
	}
	@Override
	public HComponent right(final HSelection source) {
		if (scroll(0, 0, -1)) {
			root.markSurfaceDirty();
			return this;
		}
		return super.right(source);
	}
	@Override public boolean press(final PointerButton button, final Point p) {
		return drag(button, p);
	}
	@Override
	public boolean drag(final PointerButton button, final Point p) {
		// The value is a fraction of the width, so a click at x=50 in a 200-pixel slider gives
		// 0.25.
		final float v = Clamp.clamp((float)p.x/bounds.width, 0f, 1f);
		final int coord;
		// This matches getCoord, picking the same coordinate that paint shows.
		if (pal.settings.mode==PaletteMode.CIRCLE) coord = 2;
		else
		if (pal.settings.mode==PaletteMode.RECTANGLE) coord = 1;
		else coord = 0;

		if (button==PointerButton.PRIMARY_BUTTON || button==gui.bState.rightMouseButton) {
			final float[] hsl;
			final float[] rgb;
			if (button==PointerButton.PRIMARY_BUTTON) {
				hsl = pal.settings.primaryHSL;
				rgb = pal.settings.primaryRGB;
			} else {
				hsl = pal.settings.secondaryHSL;
				rgb = pal.settings.secondaryRGB;
			}
			// The slider writes the settings arrays directly rather than going through the plugin.
			// RGB is recomputed right after, so the slot's RGB and HSL stay in step.
			hsl[coord] = v;
			RGB.fromHSL(rgb, hsl);
			RGB.set(pal.settings.selectedHSL, hsl, 0);
			assert RGB.valid(rgb, 0) : "Invalid RGB from HSL: ".concat(Arrays.toString(rgb))
				.concat(", ").concat(Arrays.toString(hsl))
				.concat(", coord=").concat(String.valueOf(coord));
		} else {
			// Other buttons move only the selected value and leave both colour slots unchanged.
			pal.settings.selectedHSL[coord] = v;
		}
		return true;
	}

	// TODO Palette: Support undo with brush deactivation
}
