/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** Turns the left button of a cursor device into a level, as set by {@link #setTriggerForLeftCursorButton}. */
public class PLevelEmulator {

	/** The level set to pressedValue while the button is down and to releasedValue when it is up. */
	public static class ButtonTriggerPolicy {
		public final PLevel.Type levelType;
		public final float pressedValue;
		public final float releasedValue;

		public ButtonTriggerPolicy(PLevel.Type levelType, float pressedValue, float releasedValue) {
			this.levelType = levelType;
			this.pressedValue = pressedValue;
			this.releasedValue = releasedValue;
		}
	}

	protected volatile ButtonTriggerPolicy leftCursorPolicy;

	public void setTriggerForLeftCursorButton(ButtonTriggerPolicy policy) {
		leftCursorPolicy = policy;
	}

	/** The level for a LEFT button event of a CURSOR device, or null when none applies. */
	PLevel emulate(PenDevice device, PButton button) {
		ButtonTriggerPolicy p = leftCursorPolicy;
		if (p == null || button.typeNumber != PButton.Type.LEFT.ordinal()
				|| device.getKindTypeNumber() != PKind.Type.CURSOR.ordinal())
			return null;
		return new PLevel(p.levelType, button.value ? p.pressedValue : p.releasedValue);
	}
}
