package owg.util.math;

/**
 * Static helpers for single signed values, treating them as one-dimensional
 * vectors whose magnitude is handled independently of their sign.
 */
public class Vec1 {
	
	/**
	 * Raises the magnitude of v to the power n, keeping the sign of v.
	 * @param v
	 * @param n
	 * @return
	 */
	public static double pow(double v, double n) {
		// Negating around Math.pow avoids NaN for a negative base with a fractional n; pow(-8,
		// 1.0/3) gives about -2.
		return v < 0 ? -Math.pow(-v, n) : Math.pow(v, n);
	}
	
	/**
	 * Limits the magnitude of a to at most b, keeping the sign of a.
	 * @param a
	 * @param b
	 */
	public static double min(double a, double b) {
		// b is taken as a non-negative bound; min(-5, 3) gives -3. A NaN a fails both tests and
		// comes back as -b.
		if (a >= -b && a <= b)
			return a;
		return a >= 0 ? b : -b;
	}
	
	/**
	 * Raises the magnitude of the input to at least max, keeping its sign.
	 * @param in
	 * @param max
	 * @return
	 */
	public static double max(double in, double max) {
		if (in <= -max || in >= max)
			return in;
		// Inputs strictly inside (-max, max) are pushed out to the bound, and zero goes to +max.
		return in >= 0 ? max : -max;
		
	}
	

	
	
	/**
	 * Clamps the magnitude into [min, max] and keeps the sign, so clamp(-0.5, 1, 3) is -1. Zero
	 * takes the positive branch and becomes min.
	 */
	public static double clamp(double val, double min, double max) {
		if (val < 0) {
			if (val > -min )
				return -min;
			else if (val < -max)
				return -max;
			else
				return val;
		}else {
			if (val < min)
				return min;
			else if (val > max)
				return max;
			else
				return val;
		}
		
	}
	
	
	/**
	 * The value closest to 0. Signed. 
	 * @param a
	 * @param b
	 * @return
	 */
	public static double lesser(double a, double b) {
		// On equal magnitudes a is returned.
		if (Math.abs(a) > Math.abs(b))
			return b;
		else
			return a;
	}
	
	
	/**
	 * The value furthest from 0. Signed. 
	 * @param a
	 * @param b
	 * @return
	 */
	public static double greatest(double a, double b) {
		if (Math.abs(a)>=Math.abs(b))
			return a;
		else
			return b;
	}
	
	
	/**
	 * Accelerate: change the velocity value by the given amount, snapping to zero when it would cross over.
	 * 
	 * @param val
	 * @param accel
	 * @return
	 */
	public static double accelerate (double val, double accel) {
		// A positive accel grows the magnitude; a negative one shrinks it and snaps to 0 instead
		// of crossing. (3, -2) gives 1, (1, -2) gives 0, (-3, -2) gives -1. A zero val takes the
		// second branch, so a positive accel yields -accel.
		if (val>0)
			if (val < -accel)
				return 0;	
			else
				return val+accel;	
		else
			if (val > accel)
				return 0;
			else
				return val-accel;
	}
	
	
	
	

}
