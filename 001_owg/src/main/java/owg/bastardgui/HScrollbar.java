package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import owg.util.math.Clamp;

/**
 * Base for a scrollbar whose value runs from 0 to getMax() - getExtent(). Subclasses supply the
 * value, the visible extent, the maximum and the wheel step. The track is the space between the
 * two buttons.
 */
public abstract class HScrollbar extends HSetContainer implements HPressable {

	/**
	 * The default size of the scrollbar.
	 */
	public static final int DEFAULT_SIZE = 16;

	/**
	 * Whether the scrollbar is horizontal or vertical.
	 */
	public final boolean vertical;

	/**
	 * Either the width or height of the scrollbar, depending on its orientation.
	 */
	public int size;

	/**
	 * Button to decrement the scrollbar value.
	 */
	protected HButton dec;

	/**
	 * Button to increment the scrollbar value.
	 */
	protected HButton inc;

	/**
	 * Offset to maintain the dragged slider when dragged.
	 */
	protected int dragRef = Integer.MIN_VALUE;

	/**
	 * Control background.
	 */
	public HColor controlColor = skin().color("CONTROL_BG");

	/**
	 * Whether the mouse scroll directions should be reversed or not.
	 */
	public boolean reverseScroll = false;

	/**
	 * @param root The root component.
	 */
	public HScrollbar(final HRoot root) {

		this(root, true);
	}

	/**
	 * @param root The root component.
	 * @param vertical Whether this is a vertical or horizontal scrollbar.
	 */
	public HScrollbar(final HRoot root, boolean vertical) {

		this(root, DEFAULT_SIZE, vertical);
	}

	/**
	 * @param root The root component.
	 * @param size The size of the scroll buttons and scroll slider.
	 */
	public HScrollbar(final HRoot root, final int size) {

		this(root, size, true);
	}

	/**
	 * @param root The root component.
	 * @param size The size of the scroll buttons and scroll slider.
	 * @param vertical Whether this is a vertical or horizontal scrollbar.
	 */
	public HScrollbar(final HRoot root, final int size, final boolean vertical) {

		super(root);
		this.size = size;
		this.vertical = vertical;

		// The buttons go through scroll(), so reverseScroll also swaps what they do.
		add(dec = new HButton(root, skin().icon(vertical ? "SCROLL_UP" : "SCROLL_LEFT"), 0, 0) {

			@Override
			protected boolean fire() {

				HScrollbar.this.scroll(0, 0, -1);
				return true;
			}
		});

		add(inc = new HButton(root, skin().icon(vertical ? "SCROLL_DOWN" : "SCROLL_RIGHT"), 0, 0) {

			@Override
			protected boolean fire() {

				HScrollbar.this.scroll(0, 0, 1);
				return true;
			}
		});

		bgColor = skin().color("WINDOW_BG");
	}

	@Override
	protected void remove(HComponent child) {

		super.remove(child);

		if (child == dec) dec = null;
		if (child == inc) inc = null;
	}

	@Override
	public Dimension computePreferredSize() {

		// Preferred length fits the two buttons end to end and leaves no track.
		if (vertical) return new Dimension(size, 2 * size);
		return new Dimension(2 * size, size);
	}

	@Override
	protected HComponent leftDescendantImpl(HSelection source) {

		return vertical ? null : dec;
	}

	@Override
	protected HComponent rightDescendantImpl(HSelection source) {

		return vertical ? null : inc;
	}

	@Override
	protected HComponent upDescendantImpl(HSelection source) {

		return vertical ? dec : null;
	}

	@Override
	protected HComponent downDescendantImpl(HSelection source) {

		return vertical ? inc : null;
	}

	@Override
	protected void doLayout() {

		if (vertical) {
			dec.bounds = new Rectangle(0, 0, bounds.width, size);
			inc.bounds = new Rectangle(0, bounds.height - size, bounds.width, size);
		} else {
			dec.bounds = new Rectangle(0, 0, size, bounds.height);
			inc.bounds = new Rectangle(bounds.width - size, 0, size, bounds.height);
		}
	}

	@Override
	protected void paintBackground(HGraphics g) {

		int current = getCurrent();
		int extent = getExtent();
		int max = getMax();

		int lo, hi;

		if (vertical) {
			// The track runs from the end of the decrement button to the start of the increment
			// button.
			lo = dec.bounds.y + dec.bounds.height;
			hi = inc.bounds.y;
		} else {
			lo = dec.bounds.x + dec.bounds.width;
			hi = inc.bounds.x;
		}

		// When the buttons meet or overlap there is no track, so nothing is painted.
		if (hi > lo) {

			g.setColor(bgColor);

			if (vertical) {
				g.fillRect(0, lo, bounds.width, hi - lo);
			} else {
				g.fillRect(lo, 0, hi - lo, bounds.height);
			}

			int vExt = extent;
			// An extent larger than the content is capped, so the slider never runs past the
			// track.
			if (vExt > max) vExt = max;

			int bExt = hi - lo;
			int l, h;

			// With no content the slider fills the whole track, and the division below is skipped.
			if (max == 0) {
				l = lo;
				h = hi;
			} else {
				// Example: track 100, current 50, extent 100, max 400 gives l = lo + 12 and h = lo
				// + 37.
				l = lo + (bExt * current / max);
				h = lo + (bExt * (current + vExt) / max);
			}

			if (vertical) {
				skin().drawButton(this, g, 0, l, bounds.width, h - l, controlColor, skin().color("CONTROL_FG"), 0);
			} else {
				skin().drawButton(this, g, l, 0, h - l, bounds.height, controlColor, skin().color("CONTROL_FG"), 0);
			}
		}
	}

	/**
	 * Sets the current value position.
	 * @param value The new value position of the slider.
	 */
	protected abstract void setCurrent(int value);

	/**
	 * @return The current value position of the slider.
	 */
	public abstract int getCurrent();

	/**
	 * @return The size of the slider.
	 */
	public abstract int getExtent();

	/**
	 * @return The maximum value of the slider.
	 */
	public abstract int getMax();

	/**
	 * @return How many units to scroll when the mouse wheel is scrolled one notch.
	 */
	public abstract int getScrollSpeed();

	@Override
	public boolean scroll(final int x, final int y, int direction) {

		// When the content fits, the event is not consumed.
		if (getExtent() >= getMax()) return false;

		if (reverseScroll) direction *= -1;

		// Clamped so the view never scrolls before the start or past the last full page.
		setCurrent(Clamp.clampC(getCurrent() + (direction * getScrollSpeed()), 0, getMax() - getExtent()));
		return true;
	}

	@Override
	public boolean hover(Point p) {

		return false;
	}

	@Override
	public boolean drag(final PointerButton button, final Point p) {

		if (button != PointerButton.PRIMARY_BUTTON) return false;

		// A drag only moves the slider once a press has stored a drag reference.
		if (dragRef != Integer.MIN_VALUE) {

			// Longs keep the products below from overflowing int.
			long extent = getExtent();
			long max = getMax();

			if (extent < max) {

				long lo, hi;

				if (vertical) {
					lo = dec.bounds.y + dec.bounds.height;
					hi = inc.bounds.y;
				} else {
					lo = dec.bounds.x + dec.bounds.width;
					hi = inc.bounds.x;
				}

				long bExt = hi - lo;
				// The (max - extent) factors cancel, so v = (pointer - dragRef) * max / bExt.
				// Example: bExt 100, max 400, pointer 25 past dragRef gives v = 100.
				long v = (((vertical ? p.y : p.x) - dragRef) * (max - extent) * max / (bExt * (max - extent)));
				setCurrent((int)Clamp.clampC(v, 0L, max - extent));
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean press(final PointerButton button, final Point p) {

		if (button != PointerButton.PRIMARY_BUTTON) return false;

		long current = getCurrent();
		long extent = getExtent();
		long max = getMax();

		// Guards the divisions by max below.
		if (max == 0) return false;

		long lo, hi;

		if (vertical) {
			lo = dec.bounds.y + dec.bounds.height;
			hi = inc.bounds.y;
		} else {
			lo = dec.bounds.x + dec.bounds.width;
			hi = inc.bounds.x;
		}

		long vExt = extent;
		if (vExt > max) vExt = max;

		long bExt = hi - lo;

		// Slider bounds are computed the same way as in paintBackground.
		long t = lo + (bExt * current / max);
		long b = lo + (bExt * (current + vExt) / max);

		if (max == extent) return false;

		int ref = vertical ? p.y : p.x;

		// The press is inside the slider.
		if (ref >= t && ref < b) {

			// clicked in the slider.

			dragRef = (int) (ref - (current * bExt * (max - extent) / ((max - extent) * max)));
			// Only the drag offset is recorded here and the value is unchanged. dragRef is the
			// pointer position minus current * bExt / max.
			return false;

		} else {

			// clicked in the scrollbar.

			long v = ((ref - lo) * (max - extent) * max / (bExt * (max - extent))) - (extent / 2);
			// Centres the slider on the click. Example: bExt 100, max 400, extent 100, click at lo
			// + 50 gives 200 - 50 = 150.
			current = Clamp.clampC(v, 0L, max - extent);
			setCurrent((int)current);

			// store the drag reference so the slider can be dragged from here.

			dragRef = (int) (ref - (current * bExt * (max - extent) / ((max - extent) * max)));

			return true;
		}
	}

	@Override
	public boolean release(final PointerButton button, boolean isSelected) {

		return false;
	}

	@Override
	public boolean trigger() {

		return false;
	}
}
