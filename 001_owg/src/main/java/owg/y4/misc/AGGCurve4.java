package owg.y4.misc;

/**
 * Adaptive flattening of cubic Bézier curves by recursive de Casteljau subdivision.
 */
public class AGGCurve4 {
	/**
	 * Receives the points of a flattened curve, with the curve parameter t (0..1) of each point.
	 */
	@FunctionalInterface
	public interface Consumer4<O> {
		void accept(O userData, double x, double y, double t);
	}

	/** Pieces are never split below 2^-MAX_DEPTH of the parameter range. */
	protected static final int MAX_DEPTH = 24;

	/**
	 * Flattens the cubic Bézier curve with control points 1..4 into a polyline and sends its points
	 * in order to out, the start point (t = 0) first and the end point (t = 1) last.
	 * <p>
	 * The curve is halved at t = 0.5 of each piece until a piece is flat: its inner control points
	 * lie within 0.5/approximationScale of the chord, so the whole piece (inside the hull of its
	 * control points) does. If angleTolerance (radians) is positive, a flat piece must also turn by
	 * less than angleTolerance along its control polygon, which keeps thick strokes smooth. A flat
	 * piece whose polygon turns back by more than pi-cuspLimit at a joint is a cusp, where no
	 * amount of subdivision makes the direction smooth, so it is not split further (cuspLimit 0
	 * disables this). Each finished piece emits its end point with its parameter.
	 */
	public static <O> void curve4Div(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4,
			double approximationScale, double angleTolerance, double cuspLimit, Consumer4<O> out, O userData) {
		double tol = 0.5 / approximationScale;
		out.accept(userData, x1, y1, 0);
		div(x1, y1, x2, y2, x3, y3, x4, y4, 0, 1, tol * tol, angleTolerance, cuspLimit, 0, out, userData);
	}

	private static <O> void div(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4,
			double t0, double t1, double tol2, double angleTol, double cuspLimit, int depth, Consumer4<O> out, O userData) {
		if (depth >= MAX_DEPTH || (flat(x1, y1, x2, y2, x3, y3, x4, y4, tol2) && smooth(x1, y1, x2, y2, x3, y3, x4, y4, angleTol, cuspLimit))) {
			out.accept(userData, x4, y4, t1);
			return;
		}
		// de Casteljau: the midpoints of the legs, of their midpoints, and the curve point at the middle
		double x12 = (x1 + x2) / 2, y12 = (y1 + y2) / 2;
		double x23 = (x2 + x3) / 2, y23 = (y2 + y3) / 2;
		double x34 = (x3 + x4) / 2, y34 = (y3 + y4) / 2;
		double x123 = (x12 + x23) / 2, y123 = (y12 + y23) / 2;
		double x234 = (x23 + x34) / 2, y234 = (y23 + y34) / 2;
		double xm = (x123 + x234) / 2, ym = (y123 + y234) / 2;
		double tm = (t0 + t1) / 2;
		div(x1, y1, x12, y12, x123, y123, xm, ym, t0, tm, tol2, angleTol, cuspLimit, depth + 1, out, userData);
		div(xm, ym, x234, y234, x34, y34, x4, y4, tm, t1, tol2, angleTol, cuspLimit, depth + 1, out, userData);
	}

	/** Whether both inner control points lie within sqrt(tol2) of the chord segment 1-4. */
	private static boolean flat(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double tol2) {
		return segDist2(x2, y2, x1, y1, x4, y4) <= tol2 && segDist2(x3, y3, x1, y1, x4, y4) <= tol2;
	}

	/** Squared distance from (px,py) to the segment (ax,ay)-(bx,by). */
	private static double segDist2(double px, double py, double ax, double ay, double bx, double by) {
		double dx = bx - ax, dy = by - ay;
		double l2 = dx * dx + dy * dy;
		double u = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / l2));
		double ex = px - ax - u * dx, ey = py - ay - u * dy;
		return ex * ex + ey * ey;
	}

	private static boolean smooth(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, double angleTol, double cuspLimit) {
		if (angleTol <= 0) return true;
		// The non-degenerate legs of the control polygon; the turns are taken between successive ones
		double[] legs = new double[6];
		int n = 0;
		n = addLeg(legs, n, x2 - x1, y2 - y1);
		n = addLeg(legs, n, x3 - x2, y3 - y2);
		n = addLeg(legs, n, x4 - x3, y4 - y3);
		double total = 0, max = 0;
		for (int i = 2; i < n; i += 2) {
			double turn = Math.abs(Math.atan2(legs[i - 2] * legs[i + 1] - legs[i - 1] * legs[i], legs[i - 2] * legs[i] + legs[i - 1] * legs[i + 1]));
			total += turn;
			max = Math.max(max, turn);
		}
		return total < angleTol || (cuspLimit > 0 && max > Math.PI - cuspLimit);
	}

	private static int addLeg(double[] legs, int n, double dx, double dy) {
		if (dx * dx + dy * dy < 1e-24) return n;
		legs[n] = dx;
		legs[n + 1] = dy;
		return n + 2;
	}
}
