/*
 * Abstract read-only 2D vector of doubles whose only required inputs are the x() and y()
 * accessors; every other method derives its result from those two values. The queries (length,
 * distance, dot, wedge, angles, equality) return plain numbers. The past-tense operations
 * (normalized, added, rotated and so on) build a new Vec2D and leave this vector's values
 * untouched. freeze and mold convert between the Vec2D and Vec2DM forms. Angles treat y as growing
 * downward: a positive angle points toward negative y.
 */
package owg.util.math;

public abstract class Vector2D {
	public abstract double x();
	public abstract double y();
	
	public float xf() { return (float)x(); }
	public float yf() { return (float)y(); }
	
	// "broken" values are either NaN or infinite
	public boolean isFinite() {
		if(Double.isFinite(x()) && Double.isFinite(y()))
			return true;
		return false;
	}
	
	@Override public String toString() {
		return x() + ", " + y();
	}
	
	/**
	 * Components are compared with ==, so 0.0 matches -0.0 and a NaN component never matches; any
	 * two Vector2D subclasses with the same values are equal.
	 */
	@Override public boolean equals(Object other) {
		if(other == this)
			return true;
		if(!(other instanceof Vector2D))
			return false;
		if(x() == ((Vector2D)other).x() && y() == ((Vector2D)other).y())
			return true;
		return false;
	}
	
	/**
	 * Each product is truncated to int before summing, so 0.0 and -0.0 both hash to 0 and equal
	 * vectors get equal hashes.
	 */
	@Override public int hashCode() {
		return (int)(x() * 31193) + (int)(y() * 5809);
	}
	
	public boolean isZero() {
		if(x() == 0.0 && y() == 0.0)
			return true;
		return false;
	}
	
	/**
	 * Squared length is compared with the squared threshold to avoid a square root, so the sign of
	 * threshold has no effect.
	 */
	public boolean lessThan(final double threshold) {
		if(sqLen() < Trig.sq(threshold))
			return true;
		return false;
	}
	public boolean greaterThan(final double threshold) {
		if(sqLen() > Trig.sq(threshold))
			return true;
		return false;
	}
	
	/**
	 * Divides by the larger-magnitude component to get the scale m, then accepts if m times this
	 * lies within threshold of other; e.g. (2,1) vs (4,2.1): m=2, residual 0.1, so true for
	 * threshold 0.2.
	 */
	public boolean isMultipleOf(final Vector2D other, final double threshold) {
		if(isZero() != other.isZero())
			return false;
		if(isZero() && other.isZero())
			return true;
		final double m;
		final double mx = Math.abs(x());
		if(mx > Math.abs(y()))
			m = other.x() / x();
		else
			m = other.y() / y();
		if(Trig.sq(m * x() - other.x()) + Trig.sq(m * y() - other.y()) < Trig.sq(threshold))
			return true;
		return false;
	}
	
	public double len() {
		return Math.sqrt(sqLen());
	}
	public double sqLen() {
		return x() * x() + y() * y();
	}
	public double manLen() {
		return Math.abs(x()) + Math.abs(y());
	}
	
	public double sqDistance(final double otherX, final double otherY) {
		return Trig.sq(otherX - x()) + Trig.sq(otherY - y());			
	}
	public double sqDistance(final Vector2D other) {
		return sqDistance(other.x(), other.y());
	}		
	public double sqDistance(float[] other, int otherOffset) {
		return sqDistance(other[otherOffset], other[otherOffset+1]);
	}
	public double sqDistance(double[] other, int otherOffset) {
		return sqDistance(other[otherOffset], other[otherOffset+1]);
	}
	
	public double distance(final double otherX, final double otherY) {
		return Math.sqrt(sqDistance(otherX, otherY));
	}
	public double distance(final Vector2D other) {
		return distance(other.x(), other.y());
	}
	public double distance(float[] other, int otherOffset) {
		return distance(other[otherOffset], other[otherOffset+1]);
	}
	public double distance(double[] other, int otherOffset) {
		return distance(other[otherOffset], other[otherOffset+1]);
	}		
	
	/**
	 * 57.29577951308232 is 180/π, turning radians into degrees.
	 */
	public double angle(final Vector2D other) {
		return angleRad(other) * 57.29577951308232;
	}
	/**
	 * The argument is the cosine of the angle between the vectors: the dot product over the
	 * product of lengths.
	 */
	public double angleRad(final Vector2D other) {
		return Trig.acosRad(dot(other) / (len() * other.len()));
	}
	public double angle() {
		return angleRad() * 57.29577951308232;
	}
	/**
	 * y is negated, so (1,0) gives 0 and (0,-1) gives π/2.
	 */
	public double angleRad() {
		return Math.atan2(-y(), x());
	}
	
	public double dot(final Vector2D other) {
		return x() * other.x() + y() * other.y();
	}
	public double dot(final double x, final double y) {
		return x() * x + y() * y;
	}
	/**
	 * Scalar cross product; zero when the vectors are parallel, e.g. (1,0) wedge (0,1) = 1.
	 */
	public double wedge(final Vector2D other) {
		return x() * other.y() - y() * other.x();
	}
	public double wedge(final double x, final double y) {
		return x() * y - y() * x;
	}
	
	public double[] toArray() {
		final double[] p = new double[2];
		toArray(p, 0);
		return p;
	}
	
	
	public void toArray(double[] dst, int off) {
		dst[off] = x();
		dst[off+1] = y();
	}
	
	public void toArray(float[] dst, int off) {
		dst[off] = (float) x();
		dst[off+1] = (float) y();
	}		

	// freeze/mold (like real ice!):
	public abstract Vec2D freeze();
	/**
	 * Copies the current components into a new mutable Vec2DM.
	 */
	public Vec2DM mold() {
		return new Vec2DM(x(), y());
	}
	
	public Vec2D 	normalized() { return normalized(Vec2D.X);}
	
	/**
	 * A zero-length vector gives 0/0 = NaN components, and infinite ones also fail the finite
	 * test; either way degenerateUnit is returned instead.
	 */
	public Vec2D 	normalized(Vector2D degenerateUnit) {
		final double d = len();
		final double rx = x() / d;
		final double ry = y() / d;
		if(Double.isFinite(rx) && Double.isFinite(ry))
			return new Vec2D(rx, ry);
		return degenerateUnit.freeze();
	}
	
	/**
	 * Scales both components by the same factor into a new Vec2D; the in-place variants live in
	 * Vector2DMutable.
	 */
	public Vec2D 	multd(final double m) {
		return new Vec2D(x() * m, y() * m);
	}		
	
	public Vec2D 	multd(final double mx, final double my) {
		return new Vec2D(x() * mx, y() * my);
	}
		
	public Vec2D 	multd(final Vector2D other) {
		return new Vec2D(x() * other.x(), y() * other.y());
	}		
	
	public Vec2D added(final double x, final double y) {
		return new Vec2D(x() + x, y() + y);
	}
	public Vec2D added(final Vector2D other) {
		return new Vec2D(x() + other.x(), y() + other.y());
	}
	
	/**
	 * Adds other scaled by s; e.g. (1,1) with (2,0) and s=0.5 gives (2,1).
	 */
	public Vec2D maded(final double x, final double y, final double s) {
		return new Vec2D(x() + x * s, y() + y * s);
	}
	
	public Vec2D maded(final Vector2D other, final double s) {
		return new Vec2D(x() + other.x() * s, y() + other.y() * s);
	}
	
	public Vec2D maded(final float[] other, final int off, final double s) {
		return new Vec2D(x() + other[off] * s, y() + other[off+1] * s);
	}
	
	public Vec2D	maded(double[] other, int off, double s) {
		return new Vec2D(x() + other[off] * s, y() + other[off+1] * s);
	}	
	
	public Vec2D 	madored(final Vector2D other, final double s) {
		// maded(other.orthogonaledRev(), s)
		return new Vec2D(x() - other.y() * s, y() + other.x() * s);
	}
	

	
	public Vec2D	subbed(final Vector2D v) {
		return new Vec2D(x() - v.x(), y() - v.y());
	}

	/**
	 * Math.round yields a long that widens back to double; halves round up, so 2.5→3 and -2.5→-2.
	 */
	public Vec2D	rounded() {
		return new Vec2D(Math.round(x()), Math.round(y()));
	}
	public Vec2D	floored() {
		return new Vec2D(Math.floor(x()), Math.floor(y()));
	}
	public Vec2D	ceiled() {
		return new Vec2D(Math.ceil(x()), Math.ceil(y()));
	}

	public Vec2D	reversed() {
		return new Vec2D(-x(), -y());
	}
		
	/**
	 * Quarter turn: (1,0) becomes (0,-1), which angle() reports as 90.
	 */
	public Vec2D	orthogonaled() {
		return new Vec2D(y(), -x());
	}
	public Vec2D	orthogonaledRev() {
		return new Vec2D(-y(), x());
	}
	
	public Vec2D 	rotated(final double angle) {
		final double angleRad = angle * 0.017453292519943295;
		return rotatedRad(angleRad);
	}
	/**
	 * Rotation adds to the angleRad convention: (1,0) by π/2 gives h=0, v=1, so (0,-1).
	 */
	public Vec2D 	rotatedRad(final double angle) {
		final double h = Math.cos(angle);
		final double v = Math.sin(angle);
		return new Vec2D(h * x() + v * y(), -v * x() + h * y());
	}
	
	public Vec2D 	aimed(final Vector2D other) {
		return aimed(other, Vec2D.X);
	}
	/**
	 * Unit vector from this toward other; a zero or non-finite distance, where dividing would
	 * break, returns defaultUnit instead.
	 */
	public Vec2D 	aimed(final Vector2D other, final Vector2D defaultUnit) {
		final double dx = other.x()- x();
		final double dy = other.y()- y();
		final double distance = Trig.dist(dx, dy);
		if(distance == 0.0 || !Double.isFinite(distance))
			return defaultUnit.freeze();
		return new Vec2D(dx / distance, dy / distance);
	}
	/**
	 * Divides by the caller's distance instead of measuring it, so the result is unit length only
	 * if that distance is the real one.
	 */
	public Vec2D 	aimed(final Vector2D other, final double distance) {
		final double dx = other.x()- x();
		final double dy = other.y()- y();
		assert distance != 0.0 && Double.isFinite(distance) : distance;
		return new Vec2D(dx / distance, dy / distance);
	}
	/**
	 * Steps at most magnitude toward other: from (0,0) to (10,0), magnitude 3 gives (3,0) and
	 * magnitude 12 snaps to (10,0).
	 */
	public Vec2D 	tweaked(final Vector2D other, final double magnitude) {
		final double difference = distance(other);
		if(difference <= magnitude)
			return other.freeze();
		if(difference != 0.0)
			return new Vec2D(
					x() + (other.x() - x()) * magnitude / difference
				,	y() + (other.y() - y()) * magnitude / difference
			);
		return freeze();
	}

	/**
	 * weight 0 gives this, 1 gives other; values outside 0..1 extrapolate.
	 */
	public Vec2D	lerped(final Vector2D other, final double weight) {
		return new Vec2D(
				x() * (1.0 - weight) + other.x() * weight
			,	y() * (1.0 - weight) + other.y() * weight
		);
	}
		
	/**
	 * Changes the length by d while keeping the direction: (3,4) has length 5, so d=2 scales by
	 * 1.4 to (4.2,5.6) and d=-2 scales by 0.6 to (1.8,2.4); d=-5 or less returns ZERO instead of
	 * flipping.
	 */
	public Vec2D	accelerated(double d) {
		double sp = len();
		if (sp == 0) return freeze();
		if (sp <= -d) return Vec2D.ZERO;
		d = 1.0 + d / sp;
		return new Vec2D(x() * d, y() * d);		
	}	
}
