/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

public class PScrollEvent extends PenEvent {
	public final PScroll scroll;

	PScrollEvent(PenDevice device, PScroll scroll) {
		super(device);
		this.scroll = scroll;
	}
}
