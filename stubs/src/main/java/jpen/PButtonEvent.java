/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

public class PButtonEvent extends PenEvent {
	public final PButton button;

	PButtonEvent(PenDevice device, PButton button) {
		super(device);
		this.button = button;
	}
}
