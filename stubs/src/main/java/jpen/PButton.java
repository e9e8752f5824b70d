/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** A button state. Type numbers above CUSTOM are further custom buttons. */
public class PButton {
	public enum Type {LEFT, CENTER, RIGHT, CUSTOM}

	public final int typeNumber;
	public final Boolean value;

	public PButton(int typeNumber, Boolean value) {
		this.typeNumber = typeNumber;
		this.value = value;
	}
}
