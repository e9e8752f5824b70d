/*
 * Wraps an HViewport with optional horizontal and vertical scrollbars, and wires each scrollbar's
 * abstract value methods to the viewport's translation and content size. A scrollbar's current
 * value is the negated viewport translation on its axis, its extent is the scrollbar's own length
 * and its max is the content size. Layout reserves a strip on the right and bottom for the
 * scrollbars, and directional navigation is passed to the viewport.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Rectangle;

public class HScrollpane extends HSetContainer {

	/**
	 * The viewport for the scrollpane's subcomponent.
	 */
	public HViewport viewport;

	/**
	 * If present, the horizontal scrollbar for the scrollpane.
	 */
	public HScrollbar hScrollbar;

	/**
	 * If present, the vertical scrollbar for the scrollpane.
	 */
	public HScrollbar vScrollbar;

	/**
	 * @param root The root component.
	 * @param preferredWidth The preferred width of the component.
	 * @param preferredHeight The preferred height of the component.
	 */
	public HScrollpane(final HRoot root, final int preferredWidth, final int preferredHeight) {

		this(root);
		setPreferredSize(new Dimension(preferredWidth, preferredHeight));
	}

	/**
	 * @param root The root component.
	 */
	public HScrollpane(final HRoot root) {

		// Defaults to a vertical scrollbar only.
		this(root, false, true);
	}

	/**
	 * @param root The root component.
	 * @param hScroll Whether the scrollpane should have a horizontal scrollbar.
	 * @param vScroll Whether the scrollpane should have a vertical scrollbar.
	 */
	public HScrollpane(final HRoot root, final boolean hScroll, final boolean vScroll) {

		super(root);

		add(viewport = new HViewport(root));

		if (hScroll) {
			add(hScrollbar = new HScrollbar(root, false) {

				@Override
				protected void setCurrent(int value) {

					// Stores the negated value so that scrolling forward shifts the content toward
					// negative coordinates; getCurrent negates it back.
					HScrollpane.this.viewport.translation.x = -value;
				}

				@Override
				public int getCurrent() {

					return -HScrollpane.this.viewport.translation.x;
				}

				@Override
				public int getExtent() {

					// doLayout gives this scrollbar the viewport's width, so its own width serves
					// as the visible span of the content.
					return bounds.width;
				}

				@Override
				public int getMax() {

					return HScrollpane.this.viewport.contentSize.width;
				}

				@Override
				public int getScrollSpeed() {

					return HScrollpane.this.viewport.scrollSpeed;
				}
			});
		}

		if (vScroll) {
			add(vScrollbar = new HScrollbar(root) {

				@Override
				protected void setCurrent(int value) {

					HScrollpane.this.viewport.translation.y = -value;
				}

				@Override
				public int getCurrent() {

					return -HScrollpane.this.viewport.translation.y;
				}

				@Override
				public int getExtent() {

					return bounds.height;
				}

				@Override
				public int getMax() {

					return HScrollpane.this.viewport.contentSize.height;
				}

				@Override
				public int getScrollSpeed() {

					return HScrollpane.this.viewport.scrollSpeed;
				}
			});
		}
	}

	@Override
	protected void remove(HComponent child) {

		super.remove(child);

		// Nulling the fields lets doLayout and computePreferredSize skip a removed scrollbar.
		if (child == viewport) viewport = null;
		if (child == hScrollbar) hScrollbar = null;
		if (child == vScrollbar) vScrollbar = null;
	}

	@Override
	protected void doLayout() {

		// Example: a 200x100 pane with only a vertical scrollbar of size 16 gives w=184 and h=100,
		// so the scrollbar sits at x=184 with height 100 and the viewport gets 184x100.
		int w = vScrollbar != null ? bounds.width - vScrollbar.size : bounds.width;
		int h = hScrollbar != null ? bounds.height - hScrollbar.size : bounds.height;

		if (hScrollbar != null) hScrollbar.bounds = new Rectangle(0, h, w, hScrollbar.size);
		if (vScrollbar != null) vScrollbar.bounds = new Rectangle(w, 0, vScrollbar.size, h);

		viewport.bounds = new Rectangle(w, h);
	}

	@Override
	public Dimension computePreferredSize() {

		Dimension size = new Dimension();

		// Takes the largest preferred size among the children that are not scrollbars.
		for (HComponent c : children) {
			if (c != vScrollbar && c != hScrollbar) {
				Dimension pref = c.getPreferredSize();
				size.width = Math.max(size.width, pref.width);
				size.height = Math.max(size.height, pref.height);
			}
		}

		if (hScrollbar != null) {
			// A scrollbar's preferred size is twice its size along its axis, enough for its two
			// buttons, so the pane is kept at least that long.
			size.width = Math.max(size.width, 2 * hScrollbar.size);
			size.height += hScrollbar.size;
		}

		if (vScrollbar != null) {
			size.width += vScrollbar.size;
			size.height = Math.max(size.height, 2 * vScrollbar.size);
		}

		return size;
	}

	@Override
	protected HComponent leftDescendantImpl(HSelection source) {

		// Directional selection goes into the viewport's content instead of the scrollbars.
		return viewport.leftDescendant(source);
	}

	@Override
	protected HComponent rightDescendantImpl(HSelection source) {

		return viewport.rightDescendant(source);
	}

	@Override
	protected HComponent upDescendantImpl(HSelection source) {

		return viewport.upDescendant(source);
	}

	@Override
	protected HComponent downDescendantImpl(HSelection source) {

		return viewport.downDescendant(source);
	}
}
