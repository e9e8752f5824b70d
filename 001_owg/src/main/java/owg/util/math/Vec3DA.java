package owg.util.math;

/**
 * Array-backed Vec3D. Several vectors can operate on the same backing
 * array at different offsets.
 */
public final class Vec3DA extends Vector3DMutable<Vec3DA>{

	/**
	 * Components occupy vec[offset] to vec[offset+2]. Several views may share vec at different
	 * offsets, and both fields are public and reassignable.
	 */
	public double[] vec;
	
	public int offset;
	
	/**
	 * Initialize, with a new backing array.
	 */
	public Vec3DA () {
		this.vec=new double[3];
		offset=0;
	}

	
	
	/**
	 * Initialize, with a new backing array and a premultiplied initial value
	 * @param x
	 * @param y
	 * @param z
	 * @param s
	 */
	public Vec3DA (double x, double y, double z, double s) {
		this.vec=new double[] {x*s,y*s,z*s};
		offset=0;
	}
	
	
	/**
	 * Initialize, with a new backing array and an initial value
	 * @param x
	 * @param y
	 * @param z
	 */
	public Vec3DA (double x, double y, double z) {
		this.vec=new double[] {x,y,z};
		offset=0;
	}
	
	
	/**
	 * Initialize, with a new backing array and an initial value. Surrounding whitespace of each component is ignored.
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec3DA (String in) throws IllegalArgumentException {
		String[] tmp=in.split(",",-1);
		if(tmp.length!=3)	throw new IllegalArgumentException("3D Vector must have 3 components, got "+tmp.length+" in: "+in);
		try {
			this.vec=new double[] {Double.parseDouble(tmp[0].trim()),Double.parseDouble(tmp[1].trim()),Double.parseDouble(tmp[2].trim())};
			offset=0;
		}catch(NumberFormatException e) {
			throw new IllegalArgumentException("Error in parsing vector string: "+in,e);
			}
	}
	
	
	/**
	 * Initalize as an array backed reference into the argument array, at the indicated offset from the beginning
	 * @param vec
	 * @param offset
	 */
	public Vec3DA(double[] vec, int offset)
	{
		// The array is kept, not copied. offset is not checked until a component is accessed, and
		// offset+2 must be in range.
		this.vec=vec;
		this.offset=offset;
	}
	
	/**
	 * Freezing means creating an immutable copy of this object. 
	 * @return
	 */
	
	@Override
	public Vec3D freeze() {
		// Copies the current three values, so later writes to the array do not reach the frozen
		// vector.
		return new Vec3D(x(),y(),z());
	}

	@Override
	public Vec3DA set(Vector3D val) {
		// val is read one component at a time between writes, so a val on the same array whose
		// slots overlap this one's can read values already overwritten here.
		vec[offset]=val.x();
		vec[offset+1]=val.y();
		vec[offset+2]=val.z();
		return this;
	}


	@Override
	public Vec3DA set(double x, double y, double z) {
		// The values come in as arguments, so views overlapping this one cannot change what gets
		// written.
		vec[offset]=x;
		vec[offset+1]=y;
		vec[offset+2]=z;
		return this;
	}


	@Override
	public Vec3DA x(double x) {
		vec[offset]=x;
		return this;
	}


	@Override
	public Vec3DA y(double y) {
		vec[offset+1]=y;
		return this;
	}


	@Override
	public Vec3DA z(double z) {
		vec[offset+2]=z;
		return this;
	}


	@Override
	protected Vec3DA self() {
		return this;
	}


	@Override
	public Vec3DA zero() {
		vec[offset]=0;
		vec[offset+1]=0;
		vec[offset+2]=0;
		return this;
	}


	@Override
	public double x() {
		return vec[offset];
	}


	@Override
	public double y() {
		return vec[offset+1];
	}

	@Override
	public double z() {
		return vec[offset+2];
	}

}
