package owg.bastardgui;

import java.awt.Point;

public class HSelection {

	private final Point cursor;

	public final HComponent component;

	/**
	 * @param cursor The location of the cursor, or null.
	 * @param item The component to select.
	 */
	public HSelection(final Point cursor, final HComponent item) {

		this.cursor = cursor;
		this.component = item;
	}

	@Override
	public String toString() {

		return ""+(cursor != null ? cursor.x + ", " + cursor.y :  "N/A") + ": " + component;
	}

	/**
	 * @return The location of the selection cursor; if none exists, the center of the component.
	 */
	public Point getCursor() {

		// The stored cursor itself is returned, not a copy.
		if (cursor != null) return cursor;

		// Centre in component coordinates, converted to root space. Example: 40x20 gives (20, 10)
		// before conversion.
		Point p = new Point(component.bounds.width / 2, component.bounds.height / 2);
		component.toRootSpace(p);
		return p;
	}
}
