/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** An event of a pen device. */
public abstract class PenEvent {
	protected final PenDevice device;

	PenEvent(PenDevice device) {
		this.device = device;
	}

	public PenDevice getDevice() {
		return device;
	}
}
