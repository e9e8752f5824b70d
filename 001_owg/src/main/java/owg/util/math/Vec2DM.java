package owg.util.math;

/**
 * Mutable variant of 2d vector
 */
public final class Vec2DM extends Vector2DMutable<Vec2DM> {

	/**
	 * The public fields are the only state; the no-arg constructor leaves both at 0.
	 */
	public double x;
	public double y;
	
	/**
	 * Initialize, the value initialized to 0, 0.
	 */
	public Vec2DM () {

	}
	
	
	/**
	 * Initialize, with a premultiplied initial value
	 * @param x
	 * @param y
	 * @param s
	 */
	public Vec2DM (double x, double y, double s) {
		this.x=x*s;
		this.y=y*s;
	}
	
	
	/**
	 * Initialize, with an initial value
	 * @param x
	 * @param y
	 */
	public Vec2DM (double x, double y) {
		this.x=x;
		this.y=y;
	}
	
	
	/**
	 * Initialize, with and initial value. Surrounding whitespace of each component is ignored.
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec2DM (String in) throws IllegalArgumentException {
		String[] tmp=in.split(",",-1);
		if(tmp.length!=2)	throw new IllegalArgumentException("2D Vector must have 2 components, got "+tmp.length+" in: "+in);
		try {
			// A failed y parse after x is set still throws, so no half-built vector is returned.
			x=Double.parseDouble(tmp[0].trim());
			y=Double.parseDouble(tmp[1].trim());
			
		}catch(NumberFormatException e) {
			throw new IllegalArgumentException("Error in parsing vector string: "+in,e);
			}
	}
	

	/**
	 * Inialize a 2d vector from two elements of a float array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec2DM(float in[], int offset) {
		// Floats widen to double; offset+1 must be inside the array.
		this (in[offset],in[offset+1]);
	}
	
	/**
	 * Inialize a 2d vector from two elements of a double array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec2DM(double in[], int offset) {
		this (in[offset],in[offset+1]);
	}
	

	
	
	/**
	 * Returns this so calls can be chained.
	 */
	@Override
	public Vec2DM set(double x, double y) {
		this.x=x;
		this.y=y;
		return this;
	}

	/**
	 * Returns this typed as Vec2DM, the class's own type argument to Vector2DMutable.
	 */
	@Override
	protected Vec2DM self() {
		return this;
	}

	@Override
	public Vec2DM zero() {
		x=0;
		y=0;
		return this;
	}


	@Override
	public Vec2DM x(double x) {
		this.x=x;
		return this;
	}


	@Override
	public Vec2DM y(double y) {
		this.y=y;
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

}
