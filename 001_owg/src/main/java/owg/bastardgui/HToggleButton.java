/*
 * A button whose activation flips a checked flag held by a subclass. fire() passes the negation of
 * isChecked to setChecked and returns setChecked's result. getStateBits adds bit 4 while checked,
 * so state-dependent drawing can show it. The constructors only forward to HButton; the form
 * taking just a string uses 4 for the gap and both insets.
 */
package owg.bastardgui;

public abstract class HToggleButton extends HButton {
	public HToggleButton(HRoot root, String prototypeText) {
		super(root, (HIcon) null, prototypeText, 4, 4, 4);
	}

	public HToggleButton(HRoot root, HIcon prototypeIcon, int hInsets, int vInsets) {
		super(root, prototypeIcon, hInsets, vInsets);
	}

	public HToggleButton(HRoot root, String prototypeText, int hInsets, int vInsets) {
		super(root, prototypeText, hInsets, vInsets);
	}

	public HToggleButton(HRoot root, HIcon prototypeIcon, String prototypeText, int gap, int hInsets, int vInsets) {
		super(root, prototypeIcon, prototypeText, gap, hInsets, vInsets);
	}

	public HToggleButton(HRoot root, HIcon prototypeIcon, HFont font, String prototypeText, int gap, int hInsets, int vInsets) {
		super(root, prototypeIcon, font, prototypeText, gap, hInsets, vInsets);
	}

	public abstract boolean isChecked();

	public abstract boolean setChecked(boolean checked);

	@Override
	public int getStateBits() {
		int bits = super.getStateBits();
		if (isChecked()) {
			// checked state bit
			bits |= 4;
		}
		return bits;
	}

	@Override
	protected boolean fire() {
		return setChecked(!isChecked());
	}
}
