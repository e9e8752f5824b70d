/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

public class PLevelEvent extends PenEvent {
	public final PLevel[] levels;

	PLevelEvent(PenDevice device, PLevel[] levels) {
		super(device);
		this.levels = levels;
	}
}
