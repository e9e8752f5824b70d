/*
 * Text field that edits a colour as one hex line; subclasses supply the stored RGB through
 * getValue and setValue. Typed text is parsed into validatedRGBValue and tracked by a three-state
 * validation flag. confirm commits a valid parse, cancel discards it, and both reset the flag to
 * NOT_MODIFIED. The background shows the colour, with black or white text chosen by luminance.
 */
package owg.y4.gui;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

import owg.bastardgui.HFont;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HRoot;
import owg.util.color.RGB;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;

abstract public class HColorField extends HTextArea {
	protected boolean previewEdits;
	public enum Validation {
		NOT_MODIFIED,
		VALID,
		INVALID
	}
	public HColorField(final HRoot root, final Workspace workspace, final boolean previewEdits) {
	    this(root, workspace, root.skin.font("MONOSPACE"), previewEdits);
    }
    public HColorField(final HRoot root, final Workspace workspace, final HFont font, final boolean previewEdits) {
	    super(root, workspace, font, "000000");
	    this.previewEdits = previewEdits;
    }
    protected StringBuilder hexStringBuilder = new StringBuilder(6);
	/**
	 * Reused for every parse, which is why confirm passes a clone to setValue.
	 */
	protected float[] validatedRGBValue = new float[3];
	protected Validation validation = Validation.NOT_MODIFIED;

	public String[] getText() {
		hexStringBuilder.setLength(0);
		RGB.toHex(getValue(), hexStringBuilder);
		return new String[] { hexStringBuilder.toString() };
	}
	public void setText(final String[] text) {
		try {
			RGB.fromHex(validatedRGBValue, text[0]);
			validation = Validation.VALID;
			validInput(validatedRGBValue);
		} catch(IllegalArgumentException e) {
			// A failed parse flags the field INVALID, which getPresentation reports as 1 and which
			// confirm will not commit.
			validation = Validation.INVALID;
			invalidInput(e);
		}
	}
	protected void validInput(final float[] rgb) { }
	protected void invalidInput(final IllegalArgumentException e) { }

	protected abstract void setValue(float[] value);
	protected abstract float[] getValue();

	protected void paintBackground(final HGraphics g) {
		final float[] rgb;
		// With previewEdits on, a valid but unconfirmed parse is shown; otherwise the stored value
		// is shown.
		if(previewEdits && validation == Validation.VALID) { rgb = validatedRGBValue; }
		else { rgb = getValue(); }
		// The suppliers capture the array chosen here. A component out of range makes the Color
		// constructor throw, and the exception is rethrown with the field's state.
		background = () -> {
			try {
				return new Color(ColorSpace.getInstance(ColorSpace.CS_sRGB), rgb, 1.0f);
			} catch(IllegalArgumentException e) {
				throw new IllegalArgumentException("invalid color: " + Arrays.toString(rgb)
						+ " (previewEdits=" + previewEdits + ", validation=" + validation
						+ ", validatedRGBValue=" + Arrays.toString(validatedRGBValue) + ")", e);
			}
		};
		foreground = () -> RGB.toLuminance(rgb) > 0.5 ? Color.BLACK : Color.WHITE;
		skin().drawRectangle(this,
				g, 0, 0, bounds.width, bounds.height,
				background, foreground,
				getStateBits());
	}

	@Override public int getPresentation() {
		return validation == Validation.INVALID ? 1 : 0;
	}

	@Override public boolean deselected() {
		// Leaving the field commits a valid edit and drops an invalid one.
		confirm();
		return true;
	}

	@Override public boolean confirm() {
		if(validation == Validation.NOT_MODIFIED) { return false; }
		if(validation == Validation.VALID) {
			setValue(validatedRGBValue.clone());
		}
		invalidateEditText();
		validation = Validation.NOT_MODIFIED;
		return true;
	}
	@Override public boolean cancel() {
		if(validation == Validation.NOT_MODIFIED) { return false; }
		invalidateEditText();
		validation = Validation.NOT_MODIFIED;
		return true;
	}
}
