package owg.util.math;

/**
 * S is the concrete subclass, so chained mutators return that type without casts.
 */
public abstract class Vector3DMutable<S extends Vector3DMutable<S>> extends Vector3D {
	public abstract S set(double x, double y, double z);
	/**
	 * This returns the instance itself, for paths that leave the vector unchanged.
	 */
	protected abstract S self();
	public abstract S zero();

	public abstract S x(double x);
	public abstract S y(double y);
	public abstract S z(double z);

	public S set(Vector3D val) {
		return set(val.x(), val.y(), val.z());
	}

	@Override
	public Vec3D freeze() {
		// The result is a copy, so later mutation of this object does not affect it.
		return new Vec3D(x(), y(), z());
	}

	/** Normalizes this vector. If this vector is zero, invalid (NaN or
	 * Infinity), then UP or (0, 0, 1) is used instead. */
	public S normalize() {
		return normalize(Vec3D.Z);
	}

	/** Normalizes this vector. If this vector is zero, invalid (NaN or
	 * Infinity), then the degenerateUnit is used instead. */
	public S normalize(Vector3D degenerateUnit) {
		double d = len();
		double rx = x() / d;
		double ry = y() / d;
		double rz = z() / d;

		if (Double.isFinite(rx) && Double.isFinite(ry) && Double.isFinite(rz)) {
			return set(rx, ry, rz);
		} else {
			// The fallback is copied as given and is not itself normalized.
			return set(degenerateUnit);
		}
	}

	/** Mutates this Vec3D by multiplying it by <b>m</b>. */
	public S mult(double m) {
		return set(x()*m, y()*m, z()*m);
	}

	/** Mutates this Vec3D multiplying it by (mx, my, mz). */
	public S mult(double mx, double my, double mz) {
		return set(x()*mx, y()*my, z()*mz);
	}

	/** Mutates this Vec3D by multiplying it by those of <b>other</b>. */
	public S mult(Vector3D other) {
		return set(x()*other.x(), y()*other.y(), z()*other.z());
	}

	/** Mutates this Vec3D adding (x, y, z) to the values. */
	public S add(double x, double y, double z) {
		return set(x() + x, y() + y, z() + z);
	}

	/** Mutates this Vec3D adding vec to the values. */
	public S add(double[] vec, int off) {
		return set(x() + vec[off+0], y() + vec[off+1], z() + vec[off+2]);
	}

	/** Mutates this Vec3D adding vec to the values. */
	public S add(float[] vec, int off) {
		return set(x() + vec[off+0], y() + vec[off+1], z() + vec[off+2]);
	}

	/** Mutates this Vec3D adding other to the values. */
	public S add(Vector3D other) {
		return set(other.x() + x(), other.y() + y(), other.z() + z());
	}

	/** Mutates this Vec3D adding offset * s to the value. */
	public S mad(double x, double y, double z, double s) {
		return set(x() + x*s, y() + y*s, z() + z*s);
	}

	/** Mutates this Vec3D adding offset * s to the value. */
	public S mad(Vector3D other, double s) {
		return set(other.x()*s + x(), other.y()*s + y(), other.z()*s + z());
	}

	/** Mutates this Vec3D adding offset * s to the value. */
	public S mad(double[] vec, int off, double s) {
		return set(vec[off]*s + x(), vec[off+1]*s + y(), vec[off+2]*s + z());
	}

	/** Mutates this Vec3D adding offset * s to the value. */
	public S mad(float[] vec, int off, double s) {
		return set(vec[off]*s + x(), vec[off+1]*s + y(), vec[off+2]*s + z());
	}

	/** Mutates this Vec3D by subtracting <b>v</b> from it. */
	public S sub(Vector3D v) {
		// Subtraction is addition of v scaled by -1.
		return mad(v, -1.0);
	}

	/** Mutates this Vec3D to have integer coordinates accurate to rounding values. */
	public S round() {
		// Math.round yields a long, stored back as a double. Halves round toward positive
		// infinity.
		return set(Math.round(x()), Math.round(y()), Math.round(z()));
	}

	/** Mutates this Vec3D to have integer coordinates without rounding values aka flooring values. */
	public S floor() {
		return set(Math.floor(x()), Math.floor(y()), Math.floor(z()));
	}

	/** Mutates this Vec3D to have integer coordinates without rounding values aka ceiling values. */
	public S ceil() {
		return set(Math.ceil(x()), Math.ceil(y()), Math.ceil(z()));
	}

	/** Mutates this Vec3D to it's additive inverse. */
	public S reverse() {
		return set(-x(), -y(), -z());
	}

	/** Mutates this Vec3D into the unit vector of its part perpendicular to the
	 * line from a to b. */
	public S orthonormalize(Vector3D a, Vector3D b) {
		double distance = a.distance(b);
		double lx, ly, lz;
		// A zero or non-finite line length falls back to the Y axis as the line direction.
		if (distance != 0 && Double.isFinite(distance)) {
			lx = (b.x() - a.x()) / distance;
			ly = (b.y() - a.y()) / distance;
			lz = (b.z() - a.z()) / distance;
		} else {
			lx = 0; ly = 1; lz = 0;
		}

		double d = dot(lx, ly, lz);

		// This removes the component along the line, leaving the perpendicular part.
		lx = x() - lx*d;
		ly = y() - ly*d;
		lz = z() - lz*d;
		double l = Trig.dist(lx, ly, lz);
		lx /= l; ly /= l; lz /= l;

		if (Double.isFinite(lx) && Double.isFinite(ly) && Double.isFinite(lz)) {
			return set(lx, ly, lz);
		} else {
			// This fallback applies when this vector is zero or parallel to the line.
			return set(0, 0, 1);
		}
	}

	/** Mutates this Vec3D into a unit vector perpendicular to it. */
	public S orthonormal() {
		double l = len();
		double dx = x() / l;
		double dy = y() / l;
		double dz = z() / l;

		if (Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)) {
			Vec3D basis;
			// The chosen axis always has a component no larger in magnitude than some other
			// component, so the vector is never parallel to it and the projection below is
			// nonzero. For example, (3,4,0) picks Z and gives (0,0,1).
			double mx = Math.abs(x());
			if (mx < Math.abs(y())) {
				if (Math.abs(z()) < mx) {
					// The basis points against the sign of its component, so d is never positive.
					if (z() <= 0)
						basis = Vec3D.Z;
					else
						basis = Vec3D.NEG_Z;
				} else {
					if (x() <= 0)
						basis = Vec3D.X;
					else
						basis = Vec3D.NEG_X;
				}
			} else {
				if (y() <= 0)
					basis = Vec3D.Y;
				else
					basis = Vec3D.NEG_Y;
			}

			double d = basis.dot(dx, dy, dz);
			dx = basis.x - dx*d;
			dy = basis.y - dy*d;
			dz = basis.z - dz*d;
			l = Trig.dist(dx, dy, dz);

			return set(dx/l, dy/l, dz/l);
		} else {
			return set(0, 0, 1);
		}
	}

	/** Mutates this Vec3D to the cross product of it and <b>other</b>. */
	public S cross(Vector3D other) {
		// All three arguments are computed from the old values before set runs, so crossing in
		// place is correct. Other set-based mutators rely on the same order.
		return set(y()*other.z() - z()*other.y(),
									 z()*other.x() - x()*other.z(),
									 x()*other.y() - y()*other.x());
	}

	/** Mutates this Vec3D to the normal of the plane that this vector and
	 * the two vectors lie upon. */
	public S planeNormal(Vector3D a, Vector3D b) {
		double v0x, v0y, v0z, v1x, v1y, v1z;
		// The normal is (this - b) crossed with (this - a), so swapping a and b flips its
		// direction.
		v0x = this.x() - b.x(); v0y = this.y() - b.y(); v0z = this.z() - b.z();
		v1x = this.x() - a.x(); v1y = this.y() - a.y(); v1z = this.z() - a.z();

		double nx = v0y*v1z - v0z*v1y;
		double ny = v0z*v1x - v0x*v1z;
		double nz = v0x*v1y - v0y*v1x;

		double nl = Trig.dist(nx, ny, nz);
		nx /= nl; ny /= nl; nz /= nl;
		if (Double.isFinite(nx) && Double.isFinite(ny) && Double.isFinite(nz)) {
			return set(nx, ny, nz);
		} else {
			// Collinear or coincident points give a zero cross product, which is replaced by
			// (0,0,1).
			return set(0, 0, 1);
		}
	}

	/** Mutates this vector into a unit vector that points from this position to
	 * the position <b>other</b>. If the two positions coincide or are invalid
	 * (NaN or Infinity), then UP or (0, 0, 1) is used. */
	public S aim(Vector3D other) {
		return aim(other, Vec3D.Z);
	}

	/** Mutates this vector into a unit vector that points from this position to
	 * the position <b>other</b>. If the two positions coincide or are invalid
	 * (NaN or Infinity), then the degenerateUnit is used. */
	public S aim(Vector3D other, Vector3D degenerateUnit) {
		double dx = other.x() - x();
		double dy = other.y() - y();
		double dz = other.z() - z();
		double d = Trig.dist(dx, dy, dz);
		dx /= d; dy /= d; dz /= d;

		if (Double.isFinite(dx) && Double.isFinite(dy) && Double.isFinite(dz)) {
			return set(dx, dy, dz);
		} else {
			return this.set(degenerateUnit);
		}
	}

	/** Mutates this vector into the vector pointing from this point to
	 * position <b>other</b>, divided by the given, already known distance to
	 * <b>other</b>. */
	public S aim(Vector3D other, double distance) {
		double x = other.x() - x();
		double y = other.y() - y();
		double z = other.z() - z();

		assert distance != 0 && Double.isFinite(distance) : distance;
		return set(x / distance, y / distance, z / distance);
	}

	/** Mutates this Vec3D by moving it toward <b>other</b> by at most
	 * <b>d</b>. */
	public S tweak(Vector3D other, double d) {
		// A non-positive step leaves this vector unchanged.
		if (d <= 0) return self();
		else {
			double sp = distance(other);
			// Snapping covers coincident points, where sp is 0, so the division below never
			// divides by zero.
			if (sp <= d) {
				return set(other.x(), other.y(), other.z());
			} else {
				d /= sp;
				return set(x()*(1-d) + other.x()*d, y()*(1-d) + other.y()*d, z()*(1-d) + other.z()*d);
			}
		}
	}

	/** Mutates this Vec3D to a linear interpolation between this Vec3D and
	 * another given the value <b>weight</b>. Where <b>weight</b> of 0 keeps
	 * this Vec3D and 1 gives the other point, but 0.5 would give the exact
	 * point on the line half way between the two points. */
	public S lerp(Vector3D other, double weight) {
		return set(x() * (1 - weight) + other.x() * weight,
									 y() * (1 - weight) + other.y() * weight,
									 z() * (1 - weight) + other.z() * weight);
	}

	/** Mutates this Vec3D by accelerating it by the amount d. If d is
	 * negative then this Vec3D is slowed rather than speed up. */
	public S accelerate(double d) {
		double sp = len();
		if (sp == 0) return self();
		// A deceleration at least as large as the current length stops at zero instead of
		// reversing direction.
		if (sp <= -d) return zero();
		return mult(1 + d/sp);
	}

	// Chaining
	/** The result of setting all dimensions of a position to a random number
	 * in the range -1 to 1. This vector is not normalized upon completion. */
	public S manhattanRandom() {
		return set(1 - 2*Random.randd(), 1 - 2*Random.randd(), 1 - 2*Random.randd());
	}

	/** Sets this vector to a random unit vector, uniformly distributed on the
	 * unit sphere. */
	public S unitRandom() {
		// A uniform z together with a uniform angle gives a uniform distribution over the sphere,
		// since equal z bands have equal area. z lies in (-1, 1].
		double a = 2 * Math.PI * Math.random();
		double z = 1 - 2 * Math.random();
		// r is the horizontal radius at height z, which keeps the result at unit length.
		double r = Math.sqrt(1 - z*z);
		return set(r * Math.cos(a), r * Math.sin(a), z);
	}

	///// Coordinates
	/** Mutates this Vec3D by setting it's values based on the Yaw, Pitch,
	 * and Length values given. The Yaw and Pitch values are in degrees: yaw
	 * from 0 to 360, pitch from -90 to 90. */
	public S fromSpherical(double yaw, double pitch, double length) {
		// This constant is PI/180, converting degrees to radians.
		return fromSphericalRad(yaw * 0.017453292519943295, pitch * 0.017453292519943295, length);
	}

	/** Mutates this Vec3D by setting it's values based on the Yaw, Pitch,
	 * and Length values given. The Yaw and Pitch values are in radians: yaw
	 * from 0 to 2*PI, pitch from -PI/2 to PI/2. */
	public S fromSphericalRad(double yaw, double pitch, double length) {
		double hh =  Math.cos(yaw);
		// The sine is negated because yaw 90 points toward -Y, matching the atan2(-y, x) used in
		// toSphericalRad. cos(PI/2) is about 6e-17, not exactly 0.
		double hv = -Math.sin(yaw);
		double vh =  Math.cos(pitch);
		double vv =  Math.sin(pitch);
		return set(length*hh*vh, length*hv*vh, length*vv);
	}

	/** Mutates this Vec3D into a unit vector based on the Yaw and Pitch
	 * values given. The Yaw and Pitch values are in degrees: yaw
	 * from 0 to 360, pitch from -90 to 90. */
	public S fromUnitSpherical(double yaw, double pitch) {
		return fromUnitSphericalRad(yaw * 0.017453292519943295, pitch * 0.017453292519943295);
	}

	/** Mutates this Vec3D into a unit vector based on the Yaw and Pitch
	 * values given. The Yaw and Pitch values are in radians: yaw
	 * from 0 to 2*PI, pitch from -PI/2 to PI/2. */
	public S fromUnitSphericalRad(double yaw, double pitch) {
		double hh =  Math.cos(yaw);
		double hv = -Math.sin(yaw);
		double vh =  Math.cos(pitch);
		double vv =  Math.sin(pitch);
		return set(hh*vh, hv*vh, vv);
	}
}
