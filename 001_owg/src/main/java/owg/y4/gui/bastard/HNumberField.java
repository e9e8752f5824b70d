/*
 * Single-line text area that shows a number through a DecimalFormat and parses the user's edit
 * back into it. The value itself lives behind the abstract getValue and setValue. Unparsable input
 * sets invalid, which changes the presentation until a valid edit, a confirm or a reset follows. A
 * secondary click resets to getDefaultValue when it returns a value.
 */
package owg.y4.gui.bastard;

import java.awt.Point;
import java.text.DecimalFormat;

import owg.bastardgui.HRoot;
import owg.bastardgui.PointerButton;
import owg.y4.gui.workspace.Workspace;

public abstract class HNumberField extends HTextArea {
	
	public final DecimalFormat format;

	public HNumberField(BastardGUI gui, String format) {
		this(gui.root, gui.workspace, format);
	}
	
	public HNumberField(HRoot root, Workspace workspace, String format) {
        super(root, workspace, root.skin.font("MONOSPACE"), format);
		this.format = new DecimalFormat(format);
	}
	
	public abstract double getValue();
	public abstract void setValue(double value);
	
	@Override
	public String[] getText() {
		return new String[]{format.format(getValue())};
	}
	
	protected boolean invalid = false;
	
	@Override
	public void setText(String[] text) {
		try {
			// Parsing uses Double.parseDouble rather than format; NumberFormatException is an
			// IllegalArgumentException, so bad text leaves the value unchanged and only sets
			// invalid.
			setValue(Double.parseDouble(text[0]));
			invalid = false;
		} catch(IllegalArgumentException e) {
			invalid = true;
		}
	}

        protected Double getDefaultValue() {
            return null;
        }

        @Override
        public boolean press(PointerButton button, Point p) {
            // A secondary click resets the field to its default value, if there is one
            if (button.toString().equals("Right Mouse Button")) {
                Double d = getDefaultValue();
                // Without a default, the press is not consumed and super.press is not called.
                if (d == null) {
                    return false;
                }
                setValue(d);
                super.invalidateEditText();
                editDone();
                return true;
            }
            return super.press(button, p);
        }
	
	@Override
	public boolean confirm() {
		validateEditText();
		// If the edit text differs from the freshly formatted value, for example "2.5" shown under
		// format "0.00" as "2.50", the edit text is invalidated and true is returned; otherwise
		// false.
		if (editText[0].equals(getText()[0])) {
			invalid = false;
			editDone();
			return false;
		}
		invalidateEditText();
		invalid = false;
		editDone();
		return true;
	}
	
	/**
	 * Deselecting and cancelling both confirm, so neither one throws away a parsed value.
	 */
	@Override
	public boolean deselected() {
		return confirm();
	}
	
	@Override
	public boolean cancel() {
		return confirm();
	}
	
	@Override
	public int getPresentation() {
		return invalid ? 1 : 0;
	}
	
	protected void editDone() {
        }
}
