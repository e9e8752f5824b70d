package owg.util.math;

/**
 * Simple immutable Vector2D implementation. Use {@link Vec2DM} when a
 * vector should be mutated in place instead of creating a new one each time.
 */
public final class Vec2D extends Vector2D {

	/**
	 * Fields are final, so freeze() can hand back this instead of a copy.
	 */
	public final double x;
	public final double y;
	
	/**
	 * Shared instances; the class cannot change after construction, so callers may reuse them
	 * freely.
	 */
	public static final Vec2D ZERO=new Vec2D(0,0);
	public static final Vec2D X=new Vec2D(1,0);
	public static final Vec2D Y=new Vec2D(0,1);
	public static final Vec2D NEG_X=new Vec2D(-1,0);
	public static final Vec2D NEG_Y=new Vec2D(0,-1);
	
	/**
	 * Initialize a new vector2D of the given x and y value, premultiplied by a scalar.
	 * @param x
	 * @param y
	 * @param s
	 */
	public Vec2D (double x, double y, double s) {
		this.x=x*s;
		this.y=y*s;
	}
	
	/**
	 * Initialize a new vector2D of the given x and y values
	 * @param x
	 * @param y
	 */
	public Vec2D (double x, double y) {
		this.x=x;
		this.y=y;
	}
	
	/**
	 * Initalizes a vector from the string format x,y. Decimal. Surrounding whitespace is ignored.
	 * If there are more or less inputs, or the format is otherwise incorrect, an
	 * IllegalArgumentException is thrown.
	 * 
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec2D(String in) throws IllegalArgumentException {
		// The -1 limit keeps trailing empty pieces, so "1,2," splits into three and is rejected
		// instead of being read as 1,2.
		String[] tmp=in.split(",",-1);
		if(tmp.length!=2)	throw new IllegalArgumentException("2D Vector must have 2 components, got "+tmp.length+" in: "+in);
		try {
			x=Double.parseDouble(tmp[0].trim());
			y=Double.parseDouble(tmp[1].trim());
		}catch(NumberFormatException e) {
			// NumberFormatException is wrapped so callers only need to handle
			// IllegalArgumentException; the cause is kept.
			throw new IllegalArgumentException("Error in parsing vector string: "+in,e);
			}
	}
	
	/**
	 * Inialize a 2d vector from two elements of a float array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec2D(float in[], int offset) {
		// offset+1 must lie inside the array, otherwise ArrayIndexOutOfBoundsException. Floats
		// widen to double.
		this (in[offset],in[offset+1]);
	}
	
	/**
	 * Inialize a 2d vector from two elements of a double array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec2D(double in[], int offset) {
		this (in[offset],in[offset+1]);
	}
	
	@Override
	public Vec2D freeze() {
		return this;
	}
	


	@Override
	public double x() {
		return x;
	}


	@Override
	public double y() {
		return y;
	}
	

	/**
	 * Makes a vector with components randomly distributed in the unit square
	 * @return
	 */
	public static Vec2D manhattanRandom() {
		return new Vec2D(1-2*Random.randd(),1-2*Random.randd());
	}
	
	/**
	 * Makes a vector with a random uniformly distributed direction and length 1
	 * @return
	 */
	public static Vec2D unitRandom() {
		// A uniform angle in [0, 2π) gives a uniformly distributed direction on the unit circle.
		double ang=Math.PI*2*Math.random();
		return new Vec2D(Math.cos(ang),Math.sin(ang));
	}
	
	/**
	 * Makes a vector from it's polar length ('radius') and angle.
	 * Angle is in degrees; the y component is negated, so y points down.
	 * @param angle
	 * @param length
	 * @return
	 */
	public static Vec2D fromPolar(double angle, double length) {
		// The factor is π/180, degrees to radians, so 90 becomes π/2.
		return fromPolarRad(angle * 0.017453292519943295, length);
	}
	
	
	/**
	 * Makes a vector from it's polar length ('radius') and angle.
	 * Angle is in radians; the y component is negated, so y points down.
	 * @param angle
	 * @param length
	 * @return
	 */
	public static Vec2D fromPolarRad(double angle, double length) {
		// y is negated, so fromPolarRad(π/2, 2) gives about (0, -2): positive angles turn toward
		// negative y.
		return new Vec2D(length*Math.cos(angle),-length*Math.sin(angle));
	}
	
	
	/**
	 * Makes a vector by projecting 1 length out at the given angle in degrees
	 * @param angle
	 * @return
	 */
	public static Vec2D fromUnitPolar(double angle) {
		return fromUnitPolarRad(angle * 0.017453292519943295);
	}
	
	/**
	 * Makes a vector by projecting 1 length out at the given angle in radians
	 * @param rad
	 * @return
	 */
	public static Vec2D fromUnitPolarRad(double rad) {
		return new Vec2D( Math.cos(rad),-Math.sin(rad));
		
	}

}
