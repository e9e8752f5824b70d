/*
 * Static helpers that treat slices of float or double arrays as vectors, given by an offset and a
 * length or by a fixed 2 or 3 components, and that update them in place or measure them. Every
 * mutating method writes into its first array argument and returns nothing, so callers can pack
 * many vectors into one buffer and pass offsets. Where a float target is mixed with double inputs,
 * the result is formed in double and cast back to float once per element. Length, distance and
 * normalize build on sqLen and sqDistance, while tweak and accelerate build on distance, len, set
 * and multiply. Vector2D and Vector3D arguments are read only through x(), y(), z(), distance and
 * toArray.
 */
package owg.util.math;

import java.util.Arrays;

public class Vec {
	/**
	 * Threshold for the fixed-size normalize overloads: a magnitude at or below it counts as
	 * degenerate, so with 0 only a magnitude of exactly zero (or a non-finite one, checked
	 * separately) takes the fallback.
	 */
	public static final double EPSILON = 0;
	
	/**
	 * Each factory returns a new array; the float variants narrow each double argument to float,
	 * so a value like 0.1 is stored as its nearest float.
	 */
	public static float[] float2(double x, double y) {
		return new float[] {(float) x,(float) y};
	}
	public static double[] double2(double x, double y) { 
		return new double[] {x,y};
	}
	
	public static float[] float3(double x, double y, double z) {
		return new float[] {(float)x, (float)y, (float)z};
	}
	public static double[] double3(double x, double y, double z) {
		return new double[] {x,y,z};
	}
	
	/** {@code vec0 = vec1;} */
	public static void set(float[] vec0, int off0, float[] vec1, int off1, int len) {
		// The destination comes first here, the reverse of System.arraycopy's order; arraycopy
		// copies correctly even when both ranges lie in the same array and overlap.
		System.arraycopy(vec1, off1, vec0, off0, len);
	}
	/** {@code vec0 = vec1;} */
	public static void set(double[] vec0, int off0, double[] vec1, int off1, int len) {
		System.arraycopy(vec1, off1, vec0, off0, len);
	}
	/** {@code target = (x,y);} */
	public static void set(float[] target, int offset, double x, double y) {
		target[offset] = (float) x;
		target[offset+1] = (float) y;
	}
	/** {@code target = (x,y);} */
	public static void set(double[] target, int offset, double x, double y) {
		target[offset] = x;
		target[offset+1] = y;
	}
	/** {@code target = (x,y,z);} */
	public static void set(float[] target, int offset, double x, double y, double z) {
		target[offset] = (float) x;
		target[offset+1] = (float) y;
		target[offset+2] = (float) z;
	}
	/** {@code target = (x,y,z);} */
	public static void set(double[] target, int offset, double x, double y, double z) {
		target[offset] = x;
		target[offset+1] = y;
		target[offset+2] = z;
	}
	
	/** {@code vec0 += vec1;} */
	public static void add(float[] target, int targetOffset, float[] source, int sourceOffset, int length) {
		// Three counters advance together: i counts components while j and k index target and
		// source, so the offsets can differ; with targetOffset 3, sourceOffset 0 and length 3,
		// source[0..2] is added into target[3..5].
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			target[j] += source[k];
		}
	}
	/** {@code vec0 += vec1;} */
	public static void add(double[] target, int targetOffset, double[] source, int sourceOffset, int length) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			target[j] += source[k];
		}
	}
	/** {@code vec0 += vec1;} */
	public static void add(float[] target, int targetOffset, double[] source, int sourceOffset, int length) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			// The cast is needed because float plus double yields double; the sum is rounded to
			// float once per element.
			target[j] = (float) (target[j]+source[k]);
		}
	}
	/** {@code vec0 += vec1;} */
	public static void add(double[] target, int targetOffset, float[] source, int sourceOffset, int length) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			// Each float source value widens exactly to double before it is added.
			target[j] += source[k];
		}
	}
	/** {@code target += (sourceX,sourceY);} */
	public static void add(float[] target, int targetOffset, double sourceX, double sourceY) {
		target[targetOffset] = (float) (target[targetOffset]+sourceX);
		target[targetOffset+1] = (float) (target[targetOffset+1]+sourceY);
	}
	/** {@code target += (sourceX,sourceY);} */
	public static void add(double[] target, int targetOffset, double sourceX, double sourceY) {
		target[targetOffset] += sourceX;
		target[targetOffset+1] += sourceY;
	}
	/** {@code target += (sourceX,sourceY,sourceZ);} */
	public static void add(float[] target, int targetOffset, double sourceX, double sourceY, double sourceZ) {
		target[targetOffset] = (float) (target[targetOffset]+sourceX);
		target[targetOffset+1] = (float) (target[targetOffset+1]+sourceY);
		target[targetOffset+2] = (float) (target[targetOffset+2]+sourceZ);
	}
	/** {@code target += (sourceX,sourceY,sourceZ);} */
	public static void add(double[] target, int targetOffset, double sourceX, double sourceY, double sourceZ) {
		target[targetOffset] += sourceX;
		target[targetOffset+1] += sourceY;
		target[targetOffset+2] += sourceZ;
	}
	/** {@code target += source;} */
	public static void add(float[] target, int targetOffset, Vector2D source) {
		// These overloads read the source only through x() and y(), so the target needs two slots
		// starting at targetOffset.
		target[targetOffset] = (float) (target[targetOffset] + source.x());
		target[targetOffset+1] = (float) (target[targetOffset+1] + source.y());
	}
	/** {@code target += source;} */
	public static void add(double[] target, int targetOffset, Vector2D source) {
		target[targetOffset] += source.x();
		target[targetOffset+1] += source.y();
	}
	/** {@code target += source;} */
	public static void add(float[] target, int targetOffset, Vector3D source) {
		target[targetOffset] = (float) (target[targetOffset] + source.x());
		target[targetOffset+1] = (float) (target[targetOffset+1] + source.y());
		target[targetOffset+2] = (float) (target[targetOffset+2] + source.z());
	}
	/** {@code target += source;} */
	public static void add(double[] target, int targetOffset, Vector3D source) {
		target[targetOffset] += source.x();
		target[targetOffset+1] += source.y();
		target[targetOffset+2] += source.z();
	}
	/** {@code vec0 += factor*vec1;} */
	public static void mad(float[] target, int targetOffset, float[] source, int sourceOffset, int length, double factor) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			// Multiply-add: with target (1,1), source (2,4) and factor 0.5 the result is (2,3); a
			// factor of -1 subtracts source and 0 leaves target unchanged.
			target[j] = (float) (target[j] + factor*source[k]);
		}
	}
	/** {@code vec0 += factor*vec1;} */
	public static void mad(double[] target, int targetOffset, double[] source, int sourceOffset, int length, double factor) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			target[j] += factor*source[k];
		}
	}
	/** {@code vec0 += factor*vec1;} */
	public static void mad(float[] target, int targetOffset, double[] source, int sourceOffset, int length, double factor) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			target[j] = (float) (target[j] + factor*source[k]);
		}
	}
	/** {@code vec0 += factor*vec1;} */
	public static void mad(double[] target, int targetOffset, float[] source, int sourceOffset, int length, double factor) {
		for (int i=0,j=targetOffset,k=sourceOffset; i<length; i++,j++,k++) {
			target[j] += factor*source[k];
		}
	}
	/** {@code target += factor*(sourceX,sourceY);} */
	public static void mad(float[] target, int targetOffset, double sourceX, double sourceY, double factor) {
		target[targetOffset] = (float) (target[targetOffset] + factor*sourceX);
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*sourceY);
	}
	/** {@code target += factor*(sourceX,sourceY);} */
	public static void mad(double[] target, int targetOffset, double sourceX, double sourceY, double factor) {
		target[targetOffset] += factor*sourceX;
		target[targetOffset+1] += factor*sourceY;
	}
	/** {@code target += factor*(sourceX,sourceY,sourceZ);} */
	public static void mad(float[] target, int targetOffset, double sourceX, double sourceY, double sourceZ, double factor) {
		target[targetOffset] = (float) (target[targetOffset] + factor*sourceX);
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*sourceY);
		target[targetOffset+2] = (float) (target[targetOffset+2] + factor*sourceZ);
	}
	/** {@code target += factor*(sourceX,sourceY,sourceZ);} */
	public static void mad(double[] target, int targetOffset, double sourceX, double sourceY, double sourceZ, double factor) {
		target[targetOffset] += factor*sourceX;
		target[targetOffset+1] += factor*sourceY;
		target[targetOffset+2] += factor*sourceZ;
	}
	/** {@code target += factor*source;} */
	public static void mad(float[] target, int targetOffset, Vector2D source, double factor) {
		target[targetOffset] = (float) (target[targetOffset] + factor*source.x());
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*source.y());
	}
	/** {@code target += factor*source;} */
	public static void mad(double[] target, int targetOffset, Vector2D source, double factor) {
		target[targetOffset] += factor*source.x();
		target[targetOffset+1] += factor*source.y();
	}
	/** {@code target += factor*source;} */
	public static void mad(float[] target, int targetOffset, Vector3D source, double factor) {
		target[targetOffset] = (float) (target[targetOffset] + factor*source.x());
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*source.y());
		target[targetOffset+2] = (float) (target[targetOffset+2] + factor*source.z());
	}
	/** {@code target += factor*source;} */
	public static void mad(double[] target, int targetOffset, Vector3D source, double factor) {
		target[targetOffset] += factor*source.x();
		target[targetOffset+1] += factor*source.y();
		target[targetOffset+2] += factor*source.z();
	}
	/** {@code target += factor*(-sourceY,sourceX);} */
	public static void mador(float[] target, int targetOffset, double sourceX, double sourceY, double factor) {
		// Adds factor times the source turned a quarter turn, mapping (x,y) to (-y,x): source
		// (1,0) with factor 2 adds (0,2), and source (0,1) adds (-2,0).
		target[targetOffset] = (float) (target[targetOffset] - factor*sourceY);
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*sourceX);
	}
	/** {@code target += factor*(-sourceY,sourceX);} */
	public static void mador(double[] target, int targetOffset, double sourceX, double sourceY, double factor) {
		target[targetOffset] -= factor*sourceY;
		target[targetOffset+1] += factor*sourceX;
	}
	/** {@code target += factor*(-source.y,source.x);} */
	public static void mador(float[] target, int targetOffset, Vector2D source, double factor) {
		// The same quarter-turn rule, with the coordinates read from source.y() and source.x().
		target[targetOffset] = (float) (target[targetOffset] - factor*source.y());
		target[targetOffset+1] = (float) (target[targetOffset+1] + factor*source.x());
	}
	/** {@code target += factor*(-source.y,source.x);} */
	public static void mador(double[] target, int targetOffset, Vector2D source, double factor) {
		target[targetOffset] -= factor*source.y();
		target[targetOffset+1] += factor*source.x();
	}
	/** {@code vec *= scale;} */
	public static void multiply(float[] vector, int off, int len, double scale) {
		// A scale of 0 zeroes the slice and -1 reverses it; the product is formed in double and
		// cast back to float.
		for (int i=0,j=off; i<len; i++,j++) {
			vector[j] = (float) (vector[j]*scale);
		}
	}
	/** {@code vec *= scale;} */
	public static void multiply(double[] vector, int off, int len, double scale) {
		for (int i=0,j=off; i<len; i++,j++) {
			vector[j] *= scale;
		}
	}
	public static boolean equals(float[] vec0, int off0, float[] vec1, int off1, int len) {
		for (int k=0; k<len; k++) {
			// The comparison uses !=, so a NaN component never matches and makes the result false,
			// while 0.0 and -0.0 count as equal; len 0 returns true.
			if (vec0[off0+k] != vec1[off1+k]) {
				return false;
			}
		}
		return true;
	}
	public static boolean equals(double[] vec0, int off0, double[] vec1, int off1, int len) {
		for (int k=0; k<len; k++) {
			if (vec0[off0+k] != vec1[off1+k]) {
				return false;
			}
		}
		return true;
	}
	public static boolean equals(float[] vec0, int off0, float[] vec1, int off1, int len, double epsilon) {
		for (int k=0; k<len; k++) {
			// The tolerance is inclusive on both sides: with epsilon 0.1, 1.0 against 1.1 passes
			// and 1.0 against 1.2 fails.
			if ( (vec0[off0+k] < vec1[off1+k]-epsilon) || (vec0[off0+k] > vec1[off1+k]+epsilon) ) {
				return false;
			}
		}
		return true;
	}
	public static boolean equals(double[] vec0, int off0, double[] vec1, int off1, int len, double epsilon) {
		for (int k=0; k<len; k++) {
			if ( (vec0[off0+k] < vec1[off1+k]-epsilon) || (vec0[off0+k] > vec1[off1+k]+epsilon) ) {
				return false;
			}
		}
		return true;
	}
	
	
	public static double sqLen(float[] vector, int off, int len) {
		// Adds Trig.sq of each component into a double that starts at 0, so len 0 yields 0; len
		// and the array normalize overloads take the square root of this sum.
		double length = 0;
		for (int i=0,j=off; i<len; i++,j++) {
			length += Trig.sq(vector[j]);
		}
		return length;
	}
	public static double sqLen(double[] vector, int off, int len) {
		double length = 0;
		for (int i=0,j=off; i<len; i++,j++) {
			length += Trig.sq(vector[j]);
		}
		return length;
	}
	public static double len(float[] vector, int off, int len) {
		// For example, (3,4) has sqLen 25 and therefore len 5.
		return Math.sqrt(sqLen(vector,off,len));
	}
	public static double len(double[] vector, int off, int len) {
		return Math.sqrt(sqLen(vector,off,len));
	}
	
	/** sets {@code vector := vector.unit()}, or {@code vector := [unit]} if {@code vector} has zero length. */
	public static void normalize(float[] vector, int off, int len, float[] degenerateUnit) {
		// Divides each component by the full length. A zero vector gives 0/0, which is NaN, and a
		// NaN or infinite component makes the length non-finite; the first non-finite quotient
		// triggers the fallback.
		double length = len(vector,off,len);
		for (int i=0,j=off; i<len; i++,j++) {
			vector[j] = (float) (vector[j]/length);
			if (!Double.isFinite(vector[j])) {
				set(vector,off,degenerateUnit,0,len);
				return;
			}
		}
	}
	/** sets {@code vector := vector.unit()}, or {@code vector := [unit]} if {@code vector} has zero length. */
	public static void normalize(double[] vector, int off, int len, double[] degenerateUnit) {
		double length = len(vector,off,len);
		for (int i=0,j=off; i<len; i++,j++) {
			vector[j] /= length;
			if (!Double.isFinite(vector[j])) {
				set(vector,off,degenerateUnit,0,len);
				return;
			}
		}
	}
	
	/** Sets {@code vector := unit}.
	 * If {@code vector}'s magnitude is zero, it is set to {@code degenerate}. Destructive on {@code NaN} elements. */
	public static void normalize(float[] vector, int off,
	                                  double degenerateX, double degenerateY) {
		// Unlike the array-unit overloads, this one tests the magnitude before dividing. At or
		// below EPSILON, or when NaN or infinite, the degenerate values are written directly;
		// otherwise (3,4) becomes (0.6,0.8).
		double magnitude = Trig.dist(vector[off], vector[off+1]);
		
		if (magnitude <= EPSILON || !Double.isFinite(magnitude)) {
			vector[off] = (float) degenerateX;
			vector[off+1] = (float) degenerateY;
		} else {
			vector[off] = (float) (vector[off]/magnitude);
			vector[off+1] = (float) (vector[off+1]/magnitude);
		}
	}
	/** Sets {@code vector := unit}.
	 * If {@code vector}'s magnitude is zero, it is set to {@code degenerate}. Destructive on {@code NaN} elements. */
	public static void normalize(double[] vector, int off,
	                             double degenerateX, double degenerateY) {
		double magnitude = Trig.dist(vector[off], vector[off+1]);
		
		if (magnitude <= EPSILON || !Double.isFinite(magnitude)) {
			vector[off] = degenerateX;
			vector[off+1] = degenerateY;
		} else {
			vector[off] /= magnitude;
			vector[off+1] /= magnitude;
		}
	}
	
	/** Sets {@code vector := unit}.
	 * If {@code vector}'s magnitude is zero, it is set to {@code degenerate}. Destructive on {@code NaN} elements. */
	public static void normalize(float[] vector, int off,
	                             double degenerateX, double degenerateY, double degenerateZ) {
		// The same rule in three components: (2,3,6) has magnitude 7 and becomes (2/7,3/7,6/7).
		double magnitude = Trig.dist(vector[off], vector[off+1], vector[off+2]);
		
		if (magnitude <= EPSILON || !Double.isFinite(magnitude)) {
			vector[off] = (float) degenerateX;
			vector[off+1] = (float) degenerateY;
			vector[off+2] = (float) degenerateZ;
		} else {
			vector[off] = (float) (vector[off]/magnitude);
			vector[off+1] = (float) (vector[off+1]/magnitude);
			vector[off+2] = (float) (vector[off+2]/magnitude);
		}
	}
	/** Sets {@code vector := unit}.
	 * If {@code vector}'s magnitude is zero, it is set to {@code degenerate}. Destructive on {@code NaN} elements. */
	public static void normalize(double[] vector, int off,
	                                  double degenerateX, double degenerateY, double degenerateZ) {
		double magnitude = Trig.dist(vector[off], vector[off+1], vector[off+2]);
		
		if (magnitude <= EPSILON || !Double.isFinite(magnitude)) {
			vector[off] = degenerateX;
			vector[off+1] = degenerateY;
			vector[off+2] = degenerateZ;
		} else {
			vector[off] /= magnitude;
			vector[off+1] /= magnitude;
			vector[off+2] /= magnitude;
		}
	}
	
	public static double sqDistance(float[] vec0, int off0, float[] vec1, int off1, int len) {
		double length = 0;
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			// Each difference is taken before squaring, and in the float overload the subtraction
			// happens in float before widening; (1,2) to (4,6) gives 9+16 = 25.
			length += Trig.sq(vec0[j]-vec1[k]);
		}
		return length; 
	}
	public static double sqDistance(double[] vec0, int off0, double[] vec1, int off1, int len) {
		double length = 0;
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			length += Trig.sq(vec0[j]-vec1[k]);
		}
		return length; 
	}
	public static double sqDistance(float[] vec0, int off0, double vec1X, double vec1Y) {
		// The fixed-size overloads pass the component differences to Trig.sqDist, with each array
		// element widened to double before the double coordinate is subtracted.
		return Trig.sqDist( vec0[off0]-vec1X, vec0[off0+1]-vec1Y);
	}
	public static double sqDistance(double[] vec0, int off0, double vec1X, double vec1Y) {
		return Trig.sqDist( vec0[off0]-vec1X, vec0[off0+1]-vec1Y);
	}
	public static double sqDistance(float[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return Trig.sqDist( vec0[off0]-vec1X, vec0[off0+1]-vec1Y, vec0[off0+2]-vec1Z);
	}
	public static double sqDistance(double[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return Trig.sqDist( vec0[off0]-vec1X, vec0[off0+1]-vec1Y, vec0[off0+2]-vec1Z);
	}
	public static double distance(float[] vec0, int off0, float[] vec1, int off1, int len) {
		// Square root of the squared distance, so (1,2) to (4,6) gives 5.
		return Math.sqrt(sqDistance(vec0,off0, vec1,off1, len));
	}
	public static double distance(double[] vec0, int off0, double[] vec1, int off1, int len) {
		return Math.sqrt(sqDistance(vec0,off0, vec1,off1, len));
	}
	public static double distance(float[] vec0, int off0, double vec1X, double vec1Y) {
		return Math.sqrt(sqDistance(vec0,off0, vec1X,vec1Y));
	}
	public static double distance(double[] vec0, int off0, double vec1X, double vec1Y) {
		return Math.sqrt(sqDistance(vec0,off0, vec1X,vec1Y));
	}
	public static double distance(float[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return Math.sqrt(sqDistance(vec0,off0, vec1X,vec1Y,vec1Z));
	}
	public static double distance(double[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return Math.sqrt(sqDistance(vec0,off0, vec1X,vec1Y,vec1Z));
	}
	/** @return dot product of vec0 and vec1 */
	public static double dot(float[] vec0, int off0, float[] vec1, int off1, int len) {
		double sum = 0;
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			// In the float overload each product vec0[j]*vec1[k] is computed in float and then
			// widened into the double sum; len 0 returns 0.
			sum += vec0[j]*vec1[k];
		}
		return sum;
	}
	/** @return dot product of vec0 and vec1 */
	public static double dot(double[] vec0, int off0, double[] vec1, int off1, int len) {
		double sum = 0;
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			sum += vec0[j]*vec1[k];
		}
		return sum;
	}
	/** @return dot product of vector2 and (x,y) */
	public static double dot(float[] vec0, int off0, double vec1X, double vec1Y) {
		// For example, (2,3) against (4,-1) gives 8 - 3 = 5.
		return vec0[off0]*vec1X + vec0[off0+1]*vec1Y;
	}
	/** @return dot product of vector2 and (x,y) */
	public static double dot(double[] vec0, int off0, double vec1X, double vec1Y) {
		return vec0[off0]*vec1X + vec0[off0+1]*vec1Y;
	}
	/** @return dot product of vector3 and (x,y,z) */
	public static double dot(float[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return vec0[off0]*vec1X + vec0[off0+1]*vec1Y + vec0[off0+2]*vec1Z;
	}
	/** @return dot product of vector3 and (x,y,z) */
	public static double dot(double[] vec0, int off0, double vec1X, double vec1Y, double vec1Z) {
		return vec0[off0]*vec1X + vec0[off0+1]*vec1Y + vec0[off0+2]*vec1Z;
	}
	
	/**
	 * Moves vec0 toward vec1 by a step of at most magnitude. If the remaining distance fits within
	 * the step, vec0 snaps exactly onto vec1; otherwise it moves the fraction magnitude/difference
	 * of the gap. With vec0 (0,0), vec1 (3,4) and magnitude 2, the distance is 5, the fraction is
	 * 0.4 and the result is (1.2,1.6), which lies 2 from the start.
	 */
	public static void tweak(float[] vec0, int off0, float[] vec1, int off1, int len, double magnitude) {
		double difference = distance(vec0,off0, vec1,off1, len);
		
		// The difference > 0 test keeps a zero distance with a negative magnitude from dividing by
		// zero. A negative magnitude with a positive distance moves vec0 away from vec1 by that
		// amount, and a NaN distance fails both tests and leaves vec0 unchanged.
		if (difference <= magnitude) {
			set(vec0,off0, vec1,off1, len);
		} else if (difference > 0) {
			for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
				vec0[j] = (float) (vec0[j] + (vec1[k] - vec0[j]) * magnitude/difference);
			}
		}
	}
	public static void tweak(double[] vec0, int off0, double[] vec1, int off1, int len, double magnitude) {
		double difference = distance(vec0,off0, vec1,off1, len);
		
		if (difference <= magnitude) {
			set(vec0,off0, vec1,off1, len);
		} else if (difference > 0) {
			for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
				vec0[j] += (vec1[k] - vec0[j]) * magnitude/difference;
			}
		}
	}
	public static void tweak(float[] vec0, int off0, Vector2D other, double magnitude) {
		// The distance comes from other.distance(vec0,off0) and the snap writes through
		// other.toArray(vec0,off0); the stepping arithmetic matches the array overloads.
		double difference = other.distance(vec0,off0);
		
		if (difference <= magnitude) {
			other.toArray(vec0,off0);
		} else if (difference > 0) {
			vec0[off0] = (float) (vec0[off0] + (other.x() - vec0[off0])*magnitude/difference);
			vec0[off0+1] = (float) (vec0[off0+1] + (other.y() - vec0[off0+1])*magnitude/difference);
		}
	}
	public static void tweak(double[] vec0, int off0, Vector2D other, double magnitude) {
		double difference = other.distance(vec0,off0);
		
		if (difference <= magnitude) {
			other.toArray(vec0,off0);
		} else if (difference > 0) {
			vec0[off0] += (other.x() - vec0[off0])*magnitude/difference;
			vec0[off0+1] += (other.y() - vec0[off0+1])*magnitude/difference;
		}
	}
	
	
	public static void tweak(float[] vec0, int off0, Vector3D other, double magnitude) {
		// Same step rule in three components, with z() read for the third slot.
		double difference = other.distance(vec0,off0);
		
		if (difference <= magnitude) {
			other.toArray(vec0,off0);
		} else if (difference > 0) {
			vec0[off0] = (float) (vec0[off0] + (other.x() - vec0[off0])*magnitude/difference);
			vec0[off0+1] = (float) (vec0[off0+1] + (other.y() - vec0[off0+1])*magnitude/difference);
			vec0[off0+2] = (float) (vec0[off0+2] + (other.z() - vec0[off0+2])*magnitude/difference);
		}
	}
	public static void tweak(double[] vec0, int off0, Vector3D other, double magnitude) {
		double difference = other.distance(vec0,off0);
		
		if (difference <= magnitude) {
			other.toArray(vec0,off0);
		} else if (difference > 0) {
			vec0[off0] += (other.x() - vec0[off0])*magnitude/difference;
			vec0[off0+1] += (other.y() - vec0[off0+1])*magnitude/difference;
			vec0[off0+2] += (other.z() - vec0[off0+2])*magnitude/difference;
		}
	}
	/**
	 * Moves vec0 the given fraction of the way to vec1 in place: factor 0 keeps vec0, factor 1
	 * gives vec1, and 0.25 from 0 toward 8 gives 2; factors outside 0..1 extrapolate.
	 */
	public static void lerp(float[] vec0, int off0, float[] vec1, int off1, int len, double factor) {
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			vec0[j] = (float) (vec0[j] + (vec1[k]-vec0[j]) * factor);
		}
	}
	public static void lerp(double[] vec0, int off0, double[] vec1, int off1, int len, double factor) {
		for (int i=0,j=off0,k=off1; i<len; i++,j++,k++) {
			vec0[j] += (vec1[k]-vec0[j]) * factor;
		}
	}
	public static void lerp(float[] vec0, int off0, Vector2D vec1, double factor) {
		// Reads the target coordinates through x() and y() and applies the same in-place rule to
		// two slots.
		vec0[off0] = (float) (vec0[off0] + (vec1.x()-vec0[off0]) * factor);
		vec0[off0+1] = (float) (vec0[off0+1] + (vec1.y()-vec0[off0+1]) * factor);
	}
	public static void lerp(double[] vec0, int off0, Vector2D vec1, double factor) {
		vec0[off0] += (vec1.x()-vec0[off0]) * factor;
		vec0[off0+1] += (vec1.y()-vec0[off0+1]) * factor;
	}
	public static void lerp(float[] vec0, int off0, Vector3D vec1, double factor) {
		vec0[off0] = (float) (vec0[off0] + (vec1.x()-vec0[off0]) * factor);
		vec0[off0+1] = (float) (vec0[off0+1] + (vec1.y()-vec0[off0+1]) * factor);
		vec0[off0+2] = (float) (vec0[off0+2] + (vec1.z()-vec0[off0+2]) * factor);
	}
	public static void lerp(double[] vec0, int off0, Vector3D vec1, double factor) {
		vec0[off0] += (vec1.x()-vec0[off0]) * factor;
		vec0[off0+1] += (vec1.y()-vec0[off0+1]) * factor;
		vec0[off0+2] += (vec1.z()-vec0[off0+2]) * factor;
	}
	/** {@code vec0 = (1-factor)*vec2 + factor*vec1;} */
	public static void lerp(float[] vec0, int off0,
	                        float[] vec1, int off1,
	                        float[] vec2, int off2,
	                        int len, double factor) {
		for (int k=0; k<len; k++) {
			// vec0 is only written, never read, so its old contents don't matter; factor 1 yields
			// vec1 and factor 0 yields vec2. For example, vec2 10 and vec1 20 with factor 0.3 give
			// 7 + 6 = 13. Each index reads both inputs before writing, so vec0 may be the very
			// same slice as either input.
			vec0[off0+k] = (float) ((1-factor)*vec2[off2+k] + factor*vec1[off1+k]);
		}
	}
	/** {@code vec0 = (1-factor)*vec2 + factor*vec1;} */
	public static void lerp(double[] vec0, int off0,
	                        double[] vec1, int off1,
	                        double[] vec2, int off2,
	                        int len, double factor) {
		for (int k=0; k<len; k++) {
			vec0[off0+k] = (1-factor)*vec2[off2+k] + factor*vec1[off1+k];
		}
	}
	/** <pre>
	 * if {@code vec.magnitude <= -amount}: {@code vec := zero vector}
	 * else: {@code vec := vec.mul(1 + amount/vec.magnitude)}
	 * </pre>
	 * Negative {@code amount} decelerates {@code vec}. */
	public static void accelerate(float[] vec, int off, int len, double amount) {
		// Changes the magnitude by amount while keeping the direction, since scaling by 1 +
		// amount/m gives a length of m + amount. With m 5 and amount -2 the factor is 0.6 and the
		// new length is 3; with amount -7, 5 <= 7, so the vector is zeroed rather than flipped.
		double magnitude = Vec.len(vec,off,len);
		
		if (magnitude <= -amount) {
			Arrays.fill(vec,off,off+len,0);
		} else if (magnitude > 0) {
			multiply(vec,off,len, 1 + amount/magnitude);
		}
	}
	/** <pre>
	 * if {@code vec.magnitude <= -amount}: {@code vec := zero vector}
	 * else: {@code vec := vec.mul(1 + amount/vec.magnitude)}
	 * </pre>
	 * Negative {@code amount} decelerates {@code vec}. */
	public static void accelerate(double[] vec, int off, int len, double amount) {
		// Same rule as the float overload, with multiply scaling the double slice directly.
		double magnitude = Vec.len(vec,off,len);
		
		if (magnitude <= -amount) {
			Arrays.fill(vec,off,off+len,0);
		} else if (magnitude > 0) {
			multiply(vec,off,len, 1 + amount/magnitude);
		}
	}
}
