/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** A change of device kind. The stand-in's devices never change kind, so none is sent. */
public class PKindEvent extends PenEvent {
	PKindEvent(PenDevice device) {
		super(device);
	}
}
