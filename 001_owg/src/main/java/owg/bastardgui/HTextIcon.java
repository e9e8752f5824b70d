/*
 * An icon that draws an optional inner icon followed by a block of text, with an optional rounded
 * background behind both. Sizing and painting share one HTextState: validate() reruns the text
 * layout before each size query and paint, so the reported size follows changes in the inner icon.
 * Subclasses can override getPresentation to return the underline or strikethrough bits of
 * HTextState.
 */
package owg.bastardgui;

import java.awt.Insets;

public class HTextIcon implements HIcon {
	public Insets insets;
	
	public final HIcon icon;
	public final int iconTextGap;
	public final HFont font;
	public final HColor bgColor;
	public final HColor fgColor;
	public final String text;
	
	protected HTextState state;
	
	public HTextIcon(HRoot root, HIcon icon, int iconTextGap, HColor bgColor, HColor fgColor, HFont font, String text) {
		this.insets = root.skin.insets(0);
		this.icon = icon;
		this.iconTextGap = iconTextGap;
		this.font = font;
		this.bgColor = bgColor;
		this.fgColor = fgColor;
		this.text = text;
		state = new HTextState(root);
		validate();
	}
	
	protected void validate() {
		// The horizontal margin is the left and right insets plus the icon width and gap when
		// there is an icon. The icon height is the minimum height, so a tall icon with one short
		// line still sets the height. A maxWidth of 0 disables word wrapping and leaves only
		// newline splits.
		state.validate(font, text, text, insets.left + (icon == null ? 0 : icon.getIconWidth() + iconTextGap) + insets.right, insets.top + insets.bottom, 0, icon == null ? 0 : icon.getIconHeight(), true);
	}

	@Override
	public void paintIcon(Object c, HGraphics g, int x, int y) {
		if (bgColor != null) {
			g.setColor(bgColor);
			g.fillRoundRect(x, y, state.layoutSize.width, state.layoutSize.height, 4, 4);
		}
		validate();
		if (icon != null) {
			icon.paintIcon(null, g, x, y + (state.layoutSize.height - icon.getIconHeight()) / 2);
		}
		// The text starts after the icon and gap. It is left-aligned (0.0) and centred vertically
		// (0.5) within the full layout height.
		state.drawText(g, x + (icon == null ? 0 : icon.getIconWidth() + iconTextGap), y, state.textSize.width, state.layoutSize.height, 0.0, 0.5, fgColor, getPresentation());
	}
	
	@Override
	public int getIconWidth() {
		validate();
		return state.layoutSize.width;
	}
	
	@Override
	public int getIconHeight() {
		validate();
		return state.layoutSize.height;
	}
	
	public int getPresentation() {
		return 0;
	}
}
