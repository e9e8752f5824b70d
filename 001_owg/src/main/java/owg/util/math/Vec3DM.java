package owg.util.math;

/**
 * Object based mutable 3d vector.
 */
public final class Vec3DM extends Vector3DMutable<Vec3DM> {


	/**
	 * The public fields are the only state, and writes through them show up in x(), y() and z() at
	 * once.
	 */
	public double x;
	public double y;
	public double z;
	
	
	/**
	 * Initialize, with a premultiplied initial value
	 * @param x
	 * @param y
	 * @param z
	 * @param s
	 */
	public Vec3DM (double x, double y, double z, double s) {
		this.x=x*s;
		this.y=y*s;
		this.z=z*s;
	}
	
	
	
	/**
	 * Initialize, with an initial value
	 * @param x
	 * @param y
	 * @param z
	 */
	public Vec3DM (double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	/**
	 * Leaves all three components at 0.
	 */
	public Vec3DM () {
	}
	
	/**
	 * Initialize, with  an initial value. String of the format x,y,z. Surrounding whitespace of each component is ignored.
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec3DM (String in) throws IllegalArgumentException {
		// The -1 limit keeps trailing empty pieces, so "1,2,3," splits into four and is rejected.
		String[] tmp=in.split(",",-1);
		if(tmp.length!=3)	throw new IllegalArgumentException("3D Vector must have 3 components, got "+tmp.length+" in: "+in);
		try {
			x=Double.parseDouble(tmp[0].trim());
			y=Double.parseDouble(tmp[1].trim());
			z=Double.parseDouble(tmp[2].trim());
		}catch(NumberFormatException e) {
			throw new IllegalArgumentException("Error in parsing vector string: "+in,e);
			}
	}
	
	
	
	/**
	 * Initialize, from part of a float array
	 * @param vec
	 * @param offset
	 */
	public Vec3DM (float vec[],int offset)  {
		// Floats widen to double; offset+2 must lie within the array.
		this(vec[offset],vec[offset+1],vec[offset+2]);
	}

	/**
	 * Initialize, from part of a double array
	 * @param vec
	 * @param offset
	 */
	public Vec3DM (double[] vec, int offset)
	{
		this(vec[offset],vec[offset+1],vec[offset+2]);
	}
	



	
	@Override
	public Vec3DM set(Vector3D val) {
		// Copies val's values as they are now; later changes to val are not tracked. set(this)
		// leaves the vector unchanged.
		x=val.x();
		y=val.y();
		z=val.z();
		return this;
	}


	@Override
	public Vec3DM set(double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
		return this;
	}


	@Override
	public Vec3DM x(double x) {
		this.x=x;
		return this;
	}


	@Override
	public Vec3DM y(double y) {
		this.y=y;
		return this;
	}


	@Override
	public Vec3DM z(double z) {
		this.z=z;
		return this;
	}

	/**
	 * Returns this typed as Vec3DM, the class's own type argument to Vector3DMutable.
	 */
	@Override
	protected Vec3DM self() {
		return this;
	}

	@Override
	public Vec3DM zero() {
		x=0;
		y=0;
		z=0;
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



	@Override
	public double z() {
		return z;
	}

}
