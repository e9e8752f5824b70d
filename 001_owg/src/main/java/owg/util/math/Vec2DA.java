package owg.util.math;

/**
 * Array-backed Vec2D.
 */
public final class Vec2DA extends Vector2DMutable<Vec2DA> {

	/**
	 * Components live at vec[offset] and vec[offset+1]. Both fields are public and reassignable,
	 * and reassigning them retargets the view.
	 */
	public double[] vec;
	
	public int offset;
	
	/**
	 * Initialize, with a new backing array.
	 */
	public Vec2DA () {
		this.vec=new double[2];
		offset=0;
	}
	
	
	/**
	 * Initialize, with a new backing array and a premultiplied initial value
	 * @param x
	 * @param y
	 * @param s
	 */
	public Vec2DA (double x, double y, double s) {
		vec=new double[] {x*s,y*s};
		offset=0;
	}
	
	
	/**
	 * Initialize, with a new backing array and an initial value
	 * @param x
	 * @param y
	 */
	public Vec2DA (double x, double y) {
		vec=new double[] {x,y};
		offset=0;
	}
	
	
	/**
	 * Initialize, with a new backing array and an initial value. Surrounding whitespace of each component is ignored.
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec2DA (String in) throws IllegalArgumentException {
		String[] tmp=in.split(",",-1);
		if(tmp.length!=2)	throw new IllegalArgumentException("2D Vector must have 2 components, got "+tmp.length+" in: "+in);
		try {
			vec=new double[] {Double.parseDouble(tmp[0].trim()),Double.parseDouble(tmp[1].trim())};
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
	public Vec2DA(double[] vec, int offset)
	{
		// The caller's array is kept, not copied. Writes go straight into it and are seen by every
		// other view on it. Bounds are checked only on access.
		this.vec=vec;
		this.offset=offset;
		
	}
	
	@Override
	public Vec2DA set(double x, double y) {
		vec[offset]=x;
		vec[offset+1]=y;
		return this;
	}

	@Override
	protected Vec2DA self() {
		return this;
	}

	@Override
	public Vec2DA zero() {
		vec[offset]=0;
		vec[offset+1]=0;
		return this;
	}


	@Override
	public Vec2DA x(double x) {
		vec[offset]=x;
		return this;
	}


	@Override
	public Vec2DA y(double y) {
		vec[offset+1]=y;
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
	public Vec2DA set(Vector2D v) {
		// v.y() is read after x is written, so a source view on the same array whose y slot is
		// this x slot reads the new x.
		vec[offset]=v.x();
		vec[offset+1]=v.y();
		return this;
	}

}
