/*
 * A button that opens a popup through the workspace when it is pressed. Subclasses map indices
 * from 0 up to getUpperBound() to text and icons and to the current selection. Only one popup can
 * be open at a time, and the popup field is cleared when that popup is disposed. Cancelling
 * restores the index recorded at opening and then calls editDone.
 */
package owg.y4.gui.bastard;

import java.awt.Point;

import owg.bastardgui.HButton;
import owg.bastardgui.HFont;
import owg.bastardgui.HIcon;
import owg.bastardgui.PointerButton;

public abstract class HDropDownButton extends HButton {

	public final BastardGUI gui;

	/**
	 * A value of -1 means no index was recorded, and editCancelled then leaves the selection
	 * alone.
	 */
	protected int cancelIndex = -1;
	public HDropDownPopup popup = null;

	public HDropDownButton(BastardGUI gui, String prototypeText) {
		this(gui, prototypeText, 6, 4);
	}
	public HDropDownButton(BastardGUI gui, String prototypeText, int hInsets, int vInsets) {
		this(gui, null, prototypeText, 0, hInsets, vInsets);
	}
	public HDropDownButton(BastardGUI gui, HIcon prototypeIcon, String prototypeText, int gap, int hInsets, int vInsets) {
		this(gui, prototypeIcon, gui.root.skin.font("BUTTON"), prototypeText, gap, hInsets, vInsets);
	}
	public HDropDownButton(BastardGUI gui, HIcon prototypeIcon, HFont font, String prototypeText, int gap, int hInsets,
			int vInsets) {
		super(gui.root, prototypeIcon, font, prototypeText, gap, hInsets, vInsets);
		this.gui = gui;

		xAlign = 0;
		// The drop-down arrow is set as the right-hand prototype icon.
		prototypeIconR = root.skin.icon("dropDown");
	}

	@Override
	public boolean press(PointerButton button, Point p) {
		if (!super.press(button, p))
			return false;
		return fire();
	}

	@Override
	protected boolean fire() {
		if (popup != null)
			return false;

		root.releasePointerButtons();
		cancelIndex = getSelectedIndex();
		popup = createPopup();
		bindDisposal(popup);
		popup.addDisposeTask(() -> popup = null);
		gui.workspace.setPopup(popup);
		return true;
	}

	protected HDropDownPopup createPopup() {
		return new HDropDownPopup(this);
	}

	@Override
	public int getStateBits() {
		int bits = super.getStateBits();
		// Extra state bit while the popup is open
		if (popup != null)
			bits |= 4;
		return bits;
	}

	@Override
	public String getText() {
		return getText(getSelectedIndex());
	}

	@Override
	public HIcon getIcon() {
		return getIcon(getSelectedIndex());
	}

	protected abstract void setSelectedIndex(int index);

	protected abstract int getSelectedIndex();

	protected abstract int getUpperBound();

	protected abstract String getText(int index);

	protected void editCancelled() {
		// Restores the recorded index when one exists, and then calls editDone in either case.
		if (cancelIndex >= 0)
			setSelectedIndex(cancelIndex);
		editDone();
	}
	protected void editDone() {
	}

	protected HIcon getIcon(int index) {
		return null;
	}
}
