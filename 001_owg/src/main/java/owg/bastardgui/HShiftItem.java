package owg.bastardgui;

import java.awt.Dimension;

import owg.util.observables.ValueChangeListenerList;

/**
 * List item that is both a drag source and a drop target. Dropping a value on it inserts that
 * value at this item's index.
 */
public abstract class HShiftItem<T> extends HComponent implements HDragSource, HDropTarget<T>, HDropListItem<T> {

	/**
	 * The source list.
	 */
	public final HDropList<T>  dropList;

	/**
	 * The value of the shift item.
	 */
	public final T value;

	/**
	 * The index of the shift item.
	 */
	protected int index;

	/**
	 * Control background.
	 */
	public HColor bgColor = skin().color("CONTROL_BG");

	/**
	 * Control foreground.
	 */
	public HColor fgColor = skin().color("CONTROL_FG");

	/**
	 * Size of the item.
	 */
	public Dimension preferredSize;

	/**
	 * @param dropList The list to which the shift item belongs.
	 * @param preferredWidth The preferred width of the item.
	 * @param preferredHeight The preferred height of the item.
	 * @param value The value of the shift item.
	 */
	public HShiftItem(final HDropList<T> dropList, final int preferredWidth, final int preferredHeight, final T value) {

		super(dropList.root);
		this.dropList = dropList;
		preferredSize = new Dimension(preferredWidth, preferredHeight);
		this.value = value;
	}

	@Override
	public ValueChangeListenerList<T> valueChangeListeners() {

		return null;
	}

	@Override
	public void setIndex(int index) {

		this.index = index;
	}

	@Override
	public int getIndex() {

		return index;
	}

	@Override
	public HComponent getComponent() {

		return this;
	}

	@Override
	public void drop(final HDragSource source, final T value) {

		// The index is read before the source gives up its value, because giving it up disposes
		// the source, which may be this item.
		int addIndex = index;
		source.takeValue();

		HDropListItem<T> newItem = dropList.addItem(value, addIndex);

		// The drag ends and the newly added item is selected.
		root.clearDrag();
		root.select(newItem.getComponent().getDefaultSelection(), null);
	}

	@Override
	public T getValue() {

		return value;
	}

	@Override
	public void takeValue() {

		// Giving up the value disposes this item.
		dispose();
	}

	/**
	 * This is used when rendering the component for the item value.
	 * @return The icon for the value.
	 */
	public abstract HIcon getValueIcon();

	@Override
	protected boolean isSelectableImpl() {

		return true;
	}

	@Override
	public void paint(final HGraphics g) {

		skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, bgColor, fgColor, getStateBits());

		HIcon icon = getValueIcon();

		if (icon != null) {

			// Centres the icon. Example: width 32 with a 16-wide icon gives x0 = 8.
			int x0 = (bounds.width - icon.getIconWidth()) / 2;
			int y0 = (bounds.height - icon.getIconHeight()) / 2;

			g.setBlendMode(selectableFGAlpha());
			icon.paintIcon(null, g, x0, y0);
		}
	}

	@Override
	public Dimension getPreferredSize() {

		// The field itself is returned, so assigning preferredSize changes the result directly.
		return preferredSize;
	}
}
