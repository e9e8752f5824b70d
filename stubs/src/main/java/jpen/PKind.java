/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** Kinds of pen devices. CURSOR (a mouse) is the default kind of a device. */
public class PKind {
	public enum Type {CURSOR, IGNORE}
}
