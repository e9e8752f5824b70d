/*
 * Evaluates a curve through a list of 2D or 3D control points at a fractional index f, writing the
 * result into a mutable vector the caller supplies. Each method first blends the two surrounding
 * points linearly, then passes the differences to neighbouring points to mad with cubic weights
 * that shape the curve between points.
 */
package owg.util.cubicspline;

import java.util.List;

import owg.util.math.Vector2D;
import owg.util.math.Vector2DMutable;
import owg.util.math.Vector3D;
import owg.util.math.Vector3DMutable;

/*
 * CubicSpline interpolation.
 */
public class CubicSpline {

	public static void point2D(final List<? extends Vector2D> controlPoints, final double f, final Vector2DMutable<?> dst) {
		// f indexes the list, so it must lie between 0 and size-1 or get throws. When f is whole,
		// lo equals hi, frac is 0 and both cubic weights below are 0, leaving dst at exactly that
		// point.
		final int lo = (int) Math.floor(f);
		final int hi = (int) Math.ceil(f);
		final double frac = f - lo;
		final double iFrac = 1.0 - frac;
		final Vector2D loPoint = controlPoints.get(lo);
		final Vector2D hiPoint = controlPoints.get(hi);
		dst.set(loPoint.x() * iFrac + hiPoint.x() * frac, loPoint.y() * iFrac + hiPoint.y() * frac); // Linear part
		// For f = 2.25 the linear part is 0.75*p2 + 0.25*p3; the weight here is 0.75*0.75*0.25 =
		// 0.140625 for p2-p1, and the one below is 0.25*0.25*0.75 = 0.046875 for p3-p4.
		if (lo >= 1) { // Has preceding point
			final Vector2D prevPoint = controlPoints.get(lo - 1);
			final double loMomentumX = loPoint.x() - prevPoint.x();
			final double loMomentumY = loPoint.y() - prevPoint.y();
			dst.mad(loMomentumX, loMomentumY, iFrac * iFrac * frac);
		}
		if (hi < controlPoints.size() - 1) { // Has succeeding point
			final Vector2D nextPoint = controlPoints.get(hi + 1);
			final double hiMomentumX = hiPoint.x() - nextPoint.x();
			final double hiMomentumY = hiPoint.y() - nextPoint.y();
			dst.mad(hiMomentumX, hiMomentumY, frac * frac * iFrac);
		}
	}

	public static void point3D(final List<? extends Vector3D> controlPoints, final double f, final Vector3DMutable<?> dst) {
		// Same steps as point2D with a z component added; the same index range applies to f.
		final int lo = (int) Math.floor(f);
		final int hi = (int) Math.ceil(f);
		final double frac = f - lo;
		final double iFrac = 1.0 - frac;
		final Vector3D loPoint = controlPoints.get(lo);
		final Vector3D hiPoint = controlPoints.get(hi);
		dst.set(loPoint.x() * iFrac + hiPoint.x() * frac, loPoint.y() * iFrac + hiPoint.y() * frac, loPoint.z() * iFrac + hiPoint.z() * frac); // Linear part
		if (lo >= 1) { // Has preceding point
			final Vector3D prevPoint = controlPoints.get(lo - 1);
			final double loMomentumX = loPoint.x() - prevPoint.x();
			final double loMomentumY = loPoint.y() - prevPoint.y();
			final double loMomentumZ = loPoint.z() - prevPoint.z();
			dst.mad(loMomentumX, loMomentumY, loMomentumZ, iFrac * iFrac * frac);
		}
		if (hi < controlPoints.size() - 1) { // Has succeeding point
			final Vector3D nextPoint = controlPoints.get(hi + 1);
			final double hiMomentumX = hiPoint.x() - nextPoint.x();
			final double hiMomentumY = hiPoint.y() - nextPoint.y();
			final double hiMomentumZ = hiPoint.z() - nextPoint.z();
			dst.mad(hiMomentumX, hiMomentumY, hiMomentumZ, frac * frac * iFrac);
		}
	}
}
