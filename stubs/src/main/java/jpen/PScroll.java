/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** A number of scroll steps in one direction. */
public class PScroll {
	public enum Type {UP, DOWN}

	public final int typeNumber;
	public final Integer value;

	public PScroll(int typeNumber, Integer value) {
		this.typeNumber = typeNumber;
		this.value = value;
	}
}
