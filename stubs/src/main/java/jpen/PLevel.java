/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

/** A level (position, pressure, tilt...) value of a pen device. */
public class PLevel {
	public enum Type {X, Y, PRESSURE, TILT_X, TILT_Y, SIDE_PRESSURE, ROTATION}

	public final int typeNumber;
	public final Float value;

	public PLevel(Type type, float value) {
		this.typeNumber = type.ordinal();
		this.value = value;
	}
}
