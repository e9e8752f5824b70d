/*
 * Mutable 2D vector base whose operations write the result back through set(x, y) and return S,
 * the concrete subclass, so calls can be chained. Subclasses supply set, self, zero and the
 * single-component setters. Each operation computes both new components from the current x() and
 * y() before the one set call. That order lets an operation take this vector as its own argument
 * without reading half-updated values.
 */
package owg.util.math;

public abstract class Vector2DMutable<S extends Vector2DMutable<S>> extends Vector2D {
	
	// unavoidable boilerplate:
	public abstract S set(double x, double y);
	/**
	 * Returned by operations that leave the values unchanged, such as tweak at zero distance or
	 * accelerate on a zero vector.
	 */
	protected abstract S self();
	public abstract S zero();
	public abstract S x(double x);
	public abstract S y(double y);	
	
	// still more comfy :):
	public S set(final Vector2D src) {
		return set(src.x(), src.y());
	}
	/**
	 * A snapshot copy; later changes to this vector do not reach it.
	 */
	public Vec2D freeze() {
		return new Vec2D(x(), y());
	}	
	// arithmetic with return type generics:
	// own stuff:
	public S normalize() {
		return normalize(Vec2D.X);
	}
	/**
	 * On zero length the components become NaN and degenerateUnit's values are copied in instead.
	 */
	public S normalize(Vector2D degenerateUnit) {
		final double d = len();
		final double rx = x() / d;
		final double ry = y() / d;
		if(Double.isFinite(rx) && Double.isFinite(ry))
			return set(rx, ry);
		return set(degenerateUnit);
	}
	public S mult(final double m) {
		return set(x() * m, y() * m);
	}		
	public S mult(final double mx, final double my) {
		return set(x() * mx, y() * my);
	}		
	public S mult(final Vector2D other) {
		return set(x() * other.x(), y() * other.y());
	}		
	public S add(final double x, final double y) {
		return set(x() + x, y() + y);
	}	
	/**
	 * Both sums are evaluated before set, so add(this) doubles the vector correctly.
	 */
	public S add(final Vector2D other) {
		return set(x() + other.x(), y() + other.y());
	}
	public S mad(final double x, final double y, final double s) {
		return set(x() + x * s, y() + y * s);
	}
	public S mad(final Vector2D other, final double s) {
		return set(x() + other.x() * s, y() + other.y() * s);
	}
	public S mad(final float[] other, final int off, final double s) {
		return set(x() + other[off] * s, y() + other[off+1] * s);
	}
	public S	mad(double[] other, int off, double s) {
		return set(x() + other[off] * s, y() + other[off+1] * s);
	}
	public S 	mador(final Vector2D other, final double s) {
		// mad(other.orthogonaledRev(), s)
		return set(x() - other.y() * s, y() + other.x() * s);
	}
	public S	sub(final Vector2D v) {
		return set(x() - v.x(), y() - v.y());
	}
	public S	round() {
		return set(Math.round(x()), Math.round(y()));
	}
	public S	floor() {
		return set(Math.floor(x()), Math.floor(y()));
	}
	public S	ceil() {
		return set(Math.ceil(x()), Math.ceil(y()));
	}	
	public S	reverse() {
		return set(-x(), -y());
	}		
	/**
	 * The new y uses the old x because both arguments are computed before set; (1,0) becomes
	 * (0,-1).
	 */
	public S	orthogonal() {
		return set(y(), -x());
	}
	public S	orthogonalRev() {
		return set(-y(), x());
	}
	public S rotate(final double angle) {
		final double angleRad = angle * 0.017453292519943295;
		return rotateRad(angleRad);
	}
	public S rotateRad(final double angle) {
		final double h = Math.cos(angle);
		final double v = Math.sin(angle);
		return set(h * x() + v * y(), -v * x() + h * y());
	}
	public S aim(final Vector2D other) {
		return aim(other, Vec2D.X);
	}	
	public S aim(final Vector2D other, final Vector2D defaultUnit) {
		final double dx = other.x()- x();
		final double dy = other.y()- y();
		final double distance = Trig.dist(dx, dy);
		if(distance == 0.0 || !Double.isFinite(distance))
			return set(defaultUnit);
		return set(dx / distance, dy / distance);
	}	
	public S aim(final Vector2D other, final double distance) {
		final double dx = other.x()- x();
		final double dy = other.y()- y();
		assert distance != 0.0 && Double.isFinite(distance) : distance;
		return set(dx / distance, dy / distance);
	}
	/**
	 * Moves at most magnitude toward other, snapping onto it when closer than that.
	 */
	public S tweak(final Vector2D other, final double magnitude) {
		final double difference = distance(other);
		if(difference <= magnitude)
			return set(other);
		if(difference != 0.0)
			return set(
					x() + (other.x() - x()) * magnitude / difference
				,	y() + (other.y() - y()) * magnitude / difference
			);
		return self();
	}
	public S lerp(final Vector2D other, final double weight) {
		return set(
				x() * (1.0 - weight) + other.x() * weight
			,	y() * (1.0 - weight) + other.y() * weight
		);
	}		
	/**
	 * Same length change as accelerated; shrinking to zero or past it calls zero() rather than
	 * reversing the direction.
	 */
	public S accelerate(double d) {
		double sp = len();
		if (sp == 0) return self();
		if (sp <= -d) return zero();
		d = 1.0 + d / sp;
		return set(x() * d, y() * d);		
	}
	
	// salvation methods:
	public S 	set(float[] src, int offset)				{ return set(src[offset], src[offset+1]); }	
	public S 	set(double[] src, int offset)				{ return set(src[offset], src[offset+1]); }		
	/**
	 * Ignores the current values and stores the blend of a and b.
	 */
	public S 	lerp(Vector2D a, Vector2D b, double weight) { return set(a.x() * (1.0 - weight) + b.x() * weight, a.y() * (1.0 - weight) + b.y() * weight); }
	/**
	 * Each component is 1 - 2r for a separate draw r from Random.randd, so r=0.25 gives 0.5.
	 */
	public S	manhattanRandom() 			{ return set(1.0 - 2.0 * Random.randd(), 1.0 - 2.0 * Random.randd()); }
	public S	unitRandom() {
		// Math.random is in [0,1), so the angle is in [0, 2π) and the result has length 1.
		final double a = 6.283185307179586 * Math.random();
		return set(Math.cos(a), Math.sin(a));
	}
	public S	setPolar(final double angle, final double length) {
		return setPolarRad(angle * 0.017453292519943295, length);
	}
	/**
	 * The sine is negated to match angleRad, so setPolar(90, 2) gives roughly (0,-2).
	 */
	public S	setPolarRad(final double angle, final double length) {
		return set(length * Math.cos(angle),-length * Math.sin(angle));
	}
	public S	setUnitPolar(final double angle) {
		return setUnitPolarRad(angle * 0.017453292519943295);
	}
	public S	setUnitPolarRad(final double angle) {
		return set(Math.cos(angle), -Math.sin(angle));
	}	
}
