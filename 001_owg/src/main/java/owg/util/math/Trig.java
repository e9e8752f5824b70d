package owg.util.math;

/*
 * Trigonometry helpers. Angles are in degrees unless the name ends in Rad.
 * Directions are measured from the first point to the second with y pointing down
 * (screen space), so 90 degrees points up: the inverse of (cos(a), -sin(a)).
 */
public class Trig {

	public static double sq(final double v) {
		return v * v;
	}

	public static float sq(final float v) {
		return v * v;
	}

	public static double sin(final double deg) {
		return Math.sin(Math.toRadians(deg));
	}

	public static double cos(final double deg) {
		return Math.cos(Math.toRadians(deg));
	}

	public static double acosRad(final double v) {
		return Math.acos(v);
	}

	public static double dist(final double dx, final double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double dist(final double dx, final double dy, final double dz) {
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static double dist(final double x1, final double y1, final double x2, final double y2) {
		return dist(x2 - x1, y2 - y1);
	}

	public static double sqDist(final double dx, final double dy) {
		return dx * dx + dy * dy;
	}

	public static double sqDist(final double dx, final double dy, final double dz) {
		return dx * dx + dy * dy + dz * dz;
	}

	/*
	 * Direction of the vector (dx, dy) in degrees, in [0, 360).
	 */
	public static double dir(final double dx, final double dy) {
		return Modulo.mod(Math.toDegrees(Math.atan2(0 - dy, dx)), 360.0);
	}

	public static double dir(final double x1, final double y1, final double x2, final double y2) {
		return dir(x2 - x1, y2 - y1);
	}

	/*
	 * Direction in radians, in (-pi, pi].
	 */
	public static double dirRad(final double x1, final double y1, final double x2, final double y2) {
		return Math.atan2(y1 - y2, x2 - x1);
	}

	protected Trig() {
	}
}
