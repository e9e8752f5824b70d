package owg.util.math;

/**
 * The base for all three-dimensional linear structures. Vector3D provides the
 * essentials of three-dimensional operations such as dot products, cross products,
 * bounds-checks, and other such operations.
 */
public abstract class Vector3D {
	/** X is the positive horizontal rightward direction toward Yaw=0, Pitch=0. */
	public abstract double x();
	/** Y is the negative horizontal forward direction toward Yaw=90deg, Pitch=0. */
	public abstract double y();
	/** Z is the positive vertical upward direction toward Pitch=90deg. */
	public abstract double z();

	/**
	 * Narrowing to float rounds to about seven significant digits and overflows to infinity beyond
	 * the float range.
	 */
	public float xf() { return (float)x(); }
	public float yf() { return (float)y(); }
	public float zf() { return (float)z(); }

	/** Returns true if all coordinates of this vector are finite. Returns false
	 * otherwise. */
	public boolean isFinite() {
		if (Double.isFinite(x()) && Double.isFinite(y()) && Double.isFinite(z())) {
			return true;
		} else {
			return false;
		}
	}

	/** Displays the vector. */
	@Override
	public java.lang.String toString() {
		return x() + ", " + y() + ", " + z();
	}

	/** Returns true if the other Object is equal to this Object in it's memory
	 * address or the other Object is a Vector3D with the same X, Y, and Z value.
	 * Otherwise false. */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (!(other instanceof Vector3D)) {
			return false;
		} else if (x() == ((Vector3D)other).x() &&
							 y() == ((Vector3D)other).y() &&
							 z() == ((Vector3D)other).z()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Each scaled component is truncated to an int, so nearby vectors collide: (0.00001, 0, 0)
		// gives 0.31 for x, which truncates to 0, the same hash as zero. Vectors equal under
		// equals() always hash alike, 0.0 and -0.0 included.
		return (int)(x() * 31193 ) + (int)(y() * 157) + (int)(z() * 5809);
	}

	/** Returns true if the length of this vector is zero, otherwise false. */
	public boolean isZero() {
		if (x() == 0 && y() == 0 && z() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if the distance from the origin to this point is less than
	 * the secDistance. */
	public boolean lessThan(double secDistance) {
		// Squared lengths are compared so no square root is taken. Squaring makes a negative
		// secDistance act like its absolute value.
		if (sqLen() < Trig.sq(secDistance)) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if the distance from the origin to this point is greater
	 * than the secDistance. */
	public boolean greaterThan(double secDistance) {
		if (sqLen() > Trig.sq(secDistance)) {
			return true;
		} else {
			return false;
		}
	}

	/** Returns true if the other vector is a multiple of this vector based on the
	 * precision (threshold). */
	public boolean isMultipleOf(Vector3D other, double threshold) {
		// Exactly one zero vector is never a multiple of the other. Two zero vectors always are.
		if (isZero() != other.isZero()) {
			return false;
		} else if (isZero() && other.isZero()) {
			return true;
		}

		// The ratio is taken along the largest component of this vector.
		double m;
		// The divisor is the component with the largest magnitude, which is nonzero because this
		// vector is nonzero. Ties go to y or z.
		double mx = Math.abs(x());
		if (mx > Math.abs(y())) {
			if (Math.abs(z()) > mx) {
				m = other.z() / z();
			} else {
				m = other.x() / x();
			}
		} else if (Math.abs(z()) > Math.abs(y())) {
			m = other.z() / z();
		} else {
			m = other.y() / y();
		}

		// This is the squared residual of other minus m times this, checked against the squared
		// threshold. For example, this (2,0,0) and other (4,0.1,0) give m=2 and a residual of
		// 0.01, which is under 0.04 for a threshold of 0.2.
		if (Trig.sq(m*x() - other.x()) + Trig.sq(m*y() - other.y()) + Trig.sq(m*z() - other.z()) < Trig.sq(threshold)) {
			return true;
		} else {
			return false;
		}
	}

	/** The true length or magnitude of this vector. Avoid using if you don't
	 * need it exactly. */
	public double len() { return Math.sqrt(sqLen()); }
	/** The squared length of this Vec3D. */
	public double sqLen() { return x()*x() + y()*y() + z()*z(); }
	/**
	 * This is the Manhattan length, the sum of absolute components.
	 */
	public double manLen() { return Math.abs(x()) + Math.abs(y()) + Math.abs(z()); }

	public double sqDistance(double otherX, double otherY, double otherZ) {
		return Trig.sq(otherX - x()) + Trig.sq(otherY - y()) + Trig.sq(otherZ - z());
	}

	public double sqDistance(Vector3D other) {
		return sqDistance(other.x(), other.y(), other.z());
	}

	public double sqDistance(float[] other, int otherOffset) {
		return sqDistance(other[otherOffset], other[otherOffset+1], other[otherOffset+2]);
	}

	public double sqDistance(double[] other, int otherOffset) {
		return sqDistance(other[otherOffset], other[otherOffset+1], other[otherOffset+2]);
	}

	/** The distance from this point to the point (otherX, otherY, otherZ). */
	public double distance(double otherX, double otherY, double otherZ) {
		return Math.sqrt(sqDistance(otherX, otherY, otherZ));
	}

	public double distance(Vector3D other) {
		return distance(other.x(), other.y(), other.z());
	}

	public double distance(float[] other, int otherOffset) {
		return distance(other[otherOffset+0], other[otherOffset+1], other[otherOffset+2]);
	}

	public double distance(double[] other, int otherOffset) {
		return distance(other[otherOffset+0], other[otherOffset+1], other[otherOffset+2]);
	}

	/** The angle in degrees between two vectors, from 0 to 180. */
	public double angle(Vector3D other) {
		// This constant is 180/PI, converting radians to degrees.
		return angleRad(other) * 57.29577951308232;
	}

	/** The angle in radians between two vectors, from 0 to PI. */
	public double angleRad(Vector3D other) {
		// The quotient is the cosine of the angle. If either vector is zero it is 0/0, which is
		// NaN.
		return Trig.acosRad(dot(other) / (len() * other.len()));
	}

	/** Return the value of dotting this vector with another vector. */
	public double dot(Vector3D other) {
		return x()*other.x() + y()*other.y() + z()*other.z();
	}

	public double dot(double x, double y, double z) {
		return x()*x + y()*y + z()*z;
	}

	public double dot(double[] vec, int off) {
		return x()*vec[off] + y()*vec[off+1] + z()*vec[off+2];
	}

	public double dot(float[] vec, int off) {
		return x()*vec[off] + y()*vec[off+1] + z()*vec[off+2];
	}

	/** The distance from this point to the other point, measured within the
	 * plane with the given normal. */
	public double distancePlane(Vector3D other, Vector3D normal) {
		// For axis-aligned normals the shortcut only tests which components are zero, so (0,0,5)
		// acts like (0,0,1). An all-zero normal gives 0.
		if (normal.x() == 0) {
			if (normal.y() == 0) {
				if (normal.z() == 0) {
					return 0;
				} else { // X, Y.
					return Trig.dist(other.x() - x(), other.y() - y());
				}
			} else if (normal.z() == 0) { // X, Z.
				return Trig.dist(other.x() - x(), other.z() - z());
			}
		} else if (normal.y() == 0 && normal.z() == 0) { // Y, Z.
			return Trig.dist(other.y() - y(), other.z() - z());
		}

		double px = other.x() - x();
		double py = other.y() - y();
		double pz = other.z() - z();

		// The general path removes normal*normalDistance from the offset, which equals the in-plane part
		// only for a unit-length normal.
		double normalDistance = px*normal.x() + py*normal.y() + pz*normal.z();
		px -= normal.x() * normalDistance;
		py -= normal.y() * normalDistance;
		pz -= normal.z() * normalDistance;

		return Trig.dist(px, py, pz);
	}

	///// Coordinates
	/** Fills yawPitchLength (which must be a double array of atleast length three
	 * from offset) with the Yaw, Pitch, and Length values of this
	 * Vec3D. The Yaw and Pitch values will be in degrees: yaw from 0 to 360,
	 * pitch from -90 to 90. */
	public void toSpherical(double[] yawPitchLength, int offset) {
		toSphericalRad(yawPitchLength, offset);
		yawPitchLength[offset+0] *= 57.29577951308232;
		yawPitchLength[offset+1] *= 57.29577951308232;
	}

	/** Fills yawPitchLength (which must be a double array of atleast length three
	 * from offset) with the Yaw, Pitch, and Length values of this
	 * Vec3D. The Yaw and Pitch values will be in radians: yaw from 0 to 2*PI,
	 * pitch from -PI/2 to PI/2. */
	public void toSphericalRad(double[] yawPitchLength, int offset) {
		double hLen = Trig.dist(x(), y());
		// Yaw is measured toward -Y, so (0,-1,0) gives atan2(1,0) = PI/2. A zero vector gives yaw
		// 0, pitch 0 and length 0.
		yawPitchLength[offset+0] = Math.atan2(-y(), x());
		// atan2 returns values in [-PI, PI]. Adding 2*PI to negative values moves yaw into [0,
		// 2*PI).
		if (yawPitchLength[offset+0] < 0)
			yawPitchLength[offset+0] += Math.PI*2;
		// atan2 against the horizontal length keeps pitch within [-PI/2, PI/2] and stays defined
		// when hLen is 0 (a straight up or down vector).
		yawPitchLength[offset+1] = Math.atan2(z(), hLen);
		yawPitchLength[offset+2] = len();
	}

	/** Fills yawPitch (which must be a double array of atleast length two
	 * from offset) with the Yaw and Pitch values of this unit
	 * vector. The Yaw and Pitch values will be in degrees: yaw from 0 to 360,
	 * pitch from -90 to 90. */
	public void toUnitSpherical(double[] yawPitch, int offset) {
		toUnitSphericalRad(yawPitch, offset);
		yawPitch[offset+0] *= 57.29577951308232;
		yawPitch[offset+1] *= 57.29577951308232;
	}

	/** Fills yawPitch (which must be a double array of atleast length two
	 * from offset) with the Yaw and Pitch values of this unit
	 * vector. The Yaw and Pitch values will be in radians: yaw from 0 to 2*PI,
	 * pitch from -PI/2 to PI/2. */
	public void toUnitSphericalRad(double[] yawPitch, int offset) {
		// Length is not used, so a non-unit vector yields the same angles as its normalized form.
		double hLen = Trig.dist(x(), y());
		yawPitch[offset+0] = Math.atan2(-y(), x());
		if (yawPitch[offset+0] < 0)
			yawPitch[offset+0] += Math.PI*2;
		yawPitch[offset+1] = Math.atan2(z(), hLen);
	}

	/** Returns an double array of this Vec3D's x, y, and z values. */
	public double[] toArray() {
		double[] p = new double[3];
		toArray(p, 0);
		return p;
	}

	/** Load this Vec3D's values into three indices of a double array,
	 * starting at off. */
	public void toArray(double[] dst, int off) {
		dst[off+0] = x();
		dst[off+1] = y();
		dst[off+2] = z();
	}

	/** Load this Vec3D's values into three indices of a float array,
	 * starting at off. */
	public void toArray(float[] dst, int off) {
		dst[off+0] = (float)x();
		dst[off+1] = (float)y();
		dst[off+2] = (float)z();
	}

	public abstract Vec3D freeze();

	public Vec3DM mold() {
		return new Vec3DM(x(), y(), z());
	}

	/** The normalized version of this vector. If this vector is zero, invalid
	 * Vec3D (NaN or Infinity in a coordinate), then UP or (0, 0, 1) is
	 * returned. The result is immutable.*/
	public Vec3D normalized() {
		return normalized(Vec3D.Z);
	}

	/** The normalized version of this vector. If this vector is zero, then the
	 * degenerate unit is returned. The result is immutable.*/
	public Vec3D normalized(Vector3D degenerateUnit) {
		// A zero length gives 0/0 = NaN components, which fail the finiteness check below, as do
		// NaN or infinite inputs.
		double d = len();
		double rx = x() / d;
		double ry = y() / d;
		double rz = z() / d;

		if (Double.isFinite(rx) && Double.isFinite(ry) && Double.isFinite(rz)) {
			return new Vec3D(rx, ry, rz);
		} else {
			// The fallback is frozen as given and is not itself normalized.
			return degenerateUnit.freeze();
		}
	}

	/** The result of multiplying every value of this Vec3D by <b>m</b>.
	 * The result is immutable. */
	public Vec3D multd(double m) {
		return new Vec3D(x()*m, y()*m, z()*m);
	}

	/** The result of multiplying every value of this Vec3D by
	 * (mx, my, mz). The result is immutable. */
	public Vec3D multd(double mx, double my, double mz) {
		return new Vec3D(x()*mx, y()*my, z()*mz);
	}

	/** The result of multiplying every value of this Vec3D by those
	 * of <b>other</b>. The result is immutable. */
	public Vec3D multd(Vector3D other) {
		return new Vec3D(x()*other.x(), y()*other.y(), z()*other.z());
	}

	/** The result of adding vector or position (x, y, z) to this Vec3D. The
	 * result is immutable. */
	public Vec3D added(double x, double y, double z) {
		// The parameters x, y and z hide no accessor: x() still calls the method while x is the
		// argument.
		return new Vec3D(x() + x, y() + y, z() + z);
	}

	/** The result of adding vec to this Vec3D. The result is immutable. */
	public Vec3D added(double[] vec, int off) {
		return new Vec3D(x() + vec[off+0], y() + vec[off+1], z() + vec[off+2]);
	}

	/** The result of adding vector or position (vec) to this Vec3D. The
	 * result is immutable. */
	public Vec3D added(float[] vec, int off) {
		return new Vec3D(x() + vec[off+0], y() + vec[off+1], z() + vec[off+2]);
	}

	/** The result of adding vector or position <b>other</b> to this Vec3D. The
	 * result is immutable. */
	public Vec3D added(Vector3D other) {
		return new Vec3D(other.x()+x(), other.y()+y(), other.z()+z());
	}

	/** The result of adding vector or offset (x, y, z) * (s) to this Vec3D. The
	 * result is immutable. */
	public Vec3D maded(double x, double y, double z, double s) {
		return new Vec3D(x() + x*s, y() + y*s, z() + z*s);
	}

	/** The result of adding vector or offset (other) * (s) to this Vec3D. The
	 * result is immutable. */
	public Vec3D maded(Vector3D other, double s) {
		return new Vec3D(x() + other.x()*s, y() + other.y()*s, z() + other.z()*s);
	}

	/** The result of adding vector or offset (vec) * (s) to this Vec3D. The
	 * result is immutable. */
	public Vec3D maded(double[] vec, int off, double s) {
		return new Vec3D(x() + vec[off+0]*s, y() + vec[off+1]*s, z() + vec[off+2]*s);
	}

	/** The result of adding vector or offset (vec) * (s) to this Vec3D. The
	 * result is immutable. */
	public Vec3D maded(float[] vec, int off, double s) {
		return new Vec3D(x() + vec[off+0]*s, y() + vec[off+1]*s, z() + vec[off+2]*s);
	}

	/** The result of subtracting position <b>v</b> from this Vec3D. The resulting
	 * Vec3D represents the vector that points from v to this. The result is
	 * immutable. */
	public Vec3D subbed(Vector3D v) {
		return new Vec3D(x()-v.x(), y()-v.y(), z()-v.z());
	}

	/** A vector from the origin to this vector with x, y, and z values rounded.
	 * The result is immutable. */
	public Vec3D rounded() {
		// Math.round returns a long, widened back to double. Halves round toward positive
		// infinity, so -2.5 becomes -2.
		return new Vec3D(Math.round(x()), Math.round(y()), Math.round(z()));
	}

	/** A vector from the origin to this vector with x, y, and z values floored.
	 * The result is immutable. */
	public Vec3D floored() {
		return new Vec3D(Math.floor(x()), Math.floor(y()), Math.floor(z()));
	}

	/** A vector from the origin to this vector with x, y, and z values ceiled.
	 * The result is immutable. */
	public Vec3D ceiled() {
		return new Vec3D(Math.ceil(x()), Math.ceil(y()), Math.ceil(z()));
	}

	public Vec3D reversed() {
		return new Vec3D(-x(), -y(), -z());
	}

	/** Returns the result of crossing this vector with the other vector.
	 * The result is immutable. */
	public Vec3D crossed(Vector3D other) {
		// This follows the right-hand rule: X crossed with Y gives (0,0,1).
		return new Vec3D(y()*other.z() - z()*other.y(),
										 z()*other.x() - x()*other.z(),
										 x()*other.y() - y()*other.x());
	}

	/** Returns a Unit vector that points from this position to the position
	 * <b>other</b>. If these two positions are zero distance or invalid (NaN or
	 * Infinity) apart, then UP or (0, 0, 1) is returned. The result is immutable.*/
	public Vec3D aimed(Vector3D other) {
		return aimed(other, Vec3D.Z);
	}

	/** Returns a Unit vector that points from this position to the position
	 * <b>other</b>. If these two vectors are zero distance, invalid (NaN or
	 * Infinity) apart, then the degenerate unit vector is returned. The result is immutable. */
	public Vec3D aimed(Vector3D other, Vector3D degenerateUnit) {
		double x = other.x() - x();
		double y = other.y() - y();
		double z = other.z() - z();
		// Coincident points make d zero, and the 0/0 result falls through to the degenerate unit.
		double d = Trig.dist(x, y, z);
		x /= d;
		y /= d;
		z /= d;

		if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
			return new Vec3D(x, y, z);
		} else {
			return degenerateUnit.freeze();
		}
	}

	/** Returns a Vec3D that points from this position to the position
	 * <b>other</b>, divided by the given, already known distance between the
	 * two positions. The result is immutable. */
	public Vec3D aimed(Vector3D other, double distance) {
		double x = other.x() - x();
		double y = other.y() - y();
		double z = other.z() - z();

		// Assertions only run when enabled. Without them a zero distance yields NaN or infinite
		// components.
		assert distance != 0 && Double.isFinite(distance) : distance;
		return new Vec3D(x / distance, y / distance, z / distance);
	}

	/** Returns a Vec3D that moves this Vec3D toward <b>other</b> by at most
	 * <b>d</b>. The result is immutable. */
	public Vec3D tweaked(Vector3D other, double d) {
		// A non-positive step returns an unchanged copy.
		if (d <= 0) return freeze();
		else {
			double sp = distance(other);
			// Snapping to other when it is within reach prevents overshoot, and it also covers
			// coincident points, where sp is 0.
			if (sp <= d) {
				return new Vec3D(other.x(), other.y(), other.z());
			} else {
				// For example, from (0,0,0) toward (10,0,0) with d=3, the fraction is 0.3 and the
				// result is (3,0,0).
				d /= sp;
				return new Vec3D(x()*(1-d) + other.x()*d, y()*(1-d) + other.y()*d, z()*(1-d) + other.z()*d);
			}
		}
	}

	/** Returns a Vec3D that is a linear interpolation between this Vec3D and
	 * another given the value <b>weight</b>. Where <b>weight</b> of 0 returns
	 * this Vec3D and 1 returns the other point, but 0.5 would return the exact
	 * point on the line half way between the two points. The result is immutable. */
	public Vec3D lerped(Vector3D other, double weight) {
		// Weight is not clamped. Values outside [0,1] extrapolate beyond either point.
		return new Vec3D(x() * (1 - weight) + other.x() * weight,
										 y() * (1 - weight) + other.y() * weight,
										 z() * (1 - weight) + other.z() * weight);
	}

	/** Returns a Vec3D that accelerates this vector by the amount d. If d is
	 * negative then this Vec3D is slowed rather than speed up. The result is immutable. */
	public Vec3D accelerated(double d) {
		double sp = len();
		if (sp == 0) return freeze();
		// A deceleration at least as large as the current length stops at zero instead of
		// reversing direction.
		if (sp <= -d) return Vec3D.ZERO;
		// For example, length 5 with d=2 scales by 1.4 to length 7.
		return multd(1 + d/sp);
	}
}
