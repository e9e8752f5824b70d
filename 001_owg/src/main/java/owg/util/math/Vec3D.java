package owg.util.math;

/**
 * Simple immutable Vector3D implementation. Use {@link Vec3DM} when a
 * vector should be mutated in place instead of creating a new one each time.
 */
public final class Vec3D extends Vector3D {

	/**
	 * Final fields make the object immutable, which is why freeze() returns this.
	 */
	public final double x;
	public final double y;
	public final double z;
	
	public static final Vec3D ZERO=new Vec3D(0,0,0);
	public static final Vec3D X=new Vec3D(1,0,0);
	public static final Vec3D Y=new Vec3D(0,1,0);
	public static final Vec3D Z=new Vec3D(0,0,1);
	public static final Vec3D NEG_X=new Vec3D(-1,0,0);
	public static final Vec3D NEG_Y=new Vec3D(0,-1,0);
	public static final Vec3D NEG_Z=new Vec3D(0,0,-1);
	
	/**
	 * Initialize a new vector3D of the given x, y and z values, premultiplied by a scalar.
	 * @param x
	 * @param y
	 * @param z
	 * @param s
	 */
	public Vec3D (double x, double y, double z, double s) {
		this.x=x*s;
		this.y=y*s;
		this.z=z*s;
	}
	
	/**
	 * Initialize a new vector3D of the given x, y and z values
	 * @param x
	 * @param y
	 * @param z
	 */
	public Vec3D (double x, double y, double z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	/**
	 * Initalizes a vector from the string format x,y,z. Decimal. Surrounding whitespace is ignored.
	 * If there are more or less inputs, or the format is otherwise incorrect, an
	 * IllegalArgumentException is thrown.
	 * 
	 * @param in
	 * @throws IllegalArgumentException
	 */
	public Vec3D(String in) throws IllegalArgumentException {
		// The -1 limit keeps trailing empty pieces, so "1,2,3," gives four pieces and is rejected.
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
	


	@Override
	public Vec3D freeze() {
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
	
	/**
	 * Inialize a 3d vector from three elements of a float array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec3D(float in[], int offset) {
		// offset+2 must lie within the array; floats widen to double.
		this (in[offset],in[offset+1],in[offset+2]);
	}
	
	/**
	 * Inialize a 3d vector from three elements of a double array, starting at offset.
	 * @param in
	 * @param offset
	 */
	public Vec3D(double in[], int offset) {
		this (in[offset],in[offset+1],in[offset+2]);
	}
	
	
	/**
	 * Creates a unit vector from v, made orthogonal to the axis pointing from p1 to p2
	 * @param v
	 * @param p1
	 * @param p2
	 */
	public static Vec3D orthonormal (Vector3D v, Vector3D p1, Vector3D p2) {
		double x0,y0,z0,l;

		l=p1.distance(p2);
		// Coincident or non-finite points fall back to (0,1,0) as the axis to remove.
		if (l==0 || !Double.isFinite(l)) {
			x0=0;
			y0=1;
			z0=0;
		}else{
			x0=(p2.x()-p1.x())/l;
			y0=(p2.y()-p1.y())/l;
			z0=(p2.z()-p1.z())/l;
		}
		
		// dp is v's component along the unit axis, and subtracting it leaves the part of v
		// perpendicular to the axis. For v=(1,1,0), p1 at the origin and p2=(1,0,0), dp is 1 and
		// the result is (0,1,0).
		double dp =v.dot(x0, y0, z0);
		
		//take the dp off the axis and normalize
		x0=v.x()-x0*dp;
		y0=v.y()-y0*dp;
		z0=v.z()-z0*dp;
		
		// If v is zero or parallel to the axis, l is 0 and the divisions give NaN, which the
		// finiteness test turns into Z.
		l=Trig.dist(x0, y0, z0);
		
		x0=x0/l;
		y0=y0/l;
		z0=z0/l;
		
		if (Double.isFinite(x0) && Double.isFinite(y0) && Double.isFinite(z0))
			return new Vec3D(x0,y0,z0);
		
		//if vector is junk, return vertical basis, whatever
		return Vec3D.Z;
	}
	
	
	/**
	 * Creates an arbitrary orthonormal in respect to the given vector
	 * @param v
	 */
	public static Vec3D orthonormal (Vector3D v) {
		double x0,y0,z0,l;


		// A zero or non-finite v makes these NaN or infinite, which skips to the Z fallback.
		l=v.len();
		
		x0=v.x()/l;
		y0=v.y()/l;
		z0=v.z()/l;
		
		if (Double.isFinite(x0) && Double.isFinite(y0) && Double.isFinite(z0)) {	
			//pick a basis axis that is not parallel to v
			Vec3D axis;
			// The chosen axis never holds v's strictly largest component, so it cannot be parallel
			// to a nonzero v. Its sign makes its dot with v zero or negative. For v=(0,0,2) this
			// picks Y and returns (0,1,0).
			if (Math.abs(v.x())<	Math.abs(v.y())) {
				if (Math.abs(v.z())<	Math.abs(v.x()))
					axis = v.z() <= 0 ?  Z : NEG_Z;
				else
					axis = v.x() <= 0 ?  X : NEG_X;
			}else {
				axis = v.y() <= 0 ?  Y : NEG_Y;
			}
			
			double dp =axis.dot(x0, y0, z0);
			
			//take the dp off the axis and normalize
			x0=axis.x()-x0*dp;
			y0=axis.y()-y0*dp;
			z0=axis.z()-z0*dp;
			
			// Because the axis is not parallel to v, l stays above zero, so no finiteness check
			// follows.
			l=Trig.dist(x0, y0, z0);
			
			x0=x0/l;
			y0=y0/l;
			z0=z0/l;
			
			return new Vec3D(x0,y0,z0);
		}
		
		//if vector is junk, return vertical basis, whatever
		return Vec3D.Z;
	}
	
	
	/**
	 * Planar normal vector based on three coplaner vectors
	 * @return
	 */
	public static Vec3D planeNormal(Vector3D a, Vector3D b, Vector3D c) {
		double v0x,v0y,v0z,v1x,v1y,v1z,xc,yc,zc,l;

		// The normal is (a-c)×(a-b), and swapping b and c flips it. For a at the origin, b=(1,0,0)
		// and c=(0,1,0) the result is (0,0,-1).
		v0x=a.x()-c.x();
		v0y=a.y()-c.y();
		v0z=a.z()-c.z();
		
		v1x=a.x()-b.x();
		v1y=a.y()-b.y();
		v1z=a.z()-b.z();
		
		//cross product of the two edges
		xc=v0y*v1z-v0z*v1y;
		yc=v0z*v1x-v0x*v1z;
		zc=v0x*v1y-v0y*v1x;
		
		// Collinear or coincident points make l zero, and the resulting NaN sends the result to Z.
		l=Trig.dist(xc, yc, zc);
		
		xc=xc/l;
		yc=yc/l;
		zc=zc/l;
		if (Double.isFinite(xc) && Double.isFinite(yc) && Double.isFinite(zc))
			return new Vec3D(xc,yc,zc);
		else
			return Z;	
	}
	
	
	/**
	 * Makes a vector with components randomly distributed in the unit cube
	 * @return
	 */
	public static Vec3D manhattanRandom() {
		return new Vec3D(1-2*Random.randd(),1-2*Random.randd(),1-2*Random.randd());
	}
	
	
	
	/**
	 * Makes a vector with a random uniformly distributed direction and length 1
	 * 
	 * @return
	 */
	public static Vec3D unitRandom() {
		// z uniform in (-1, 1] plus an independent uniform angle gives a uniform point on the unit
		// sphere; r keeps the length at 1.
		double theta = 2 * Math.PI * Math.random();
		double z = 1 - 2 * Math.random();
		double r = Math.sqrt(1 - z * z);
		return new Vec3D(r * Math.cos(theta), r * Math.sin(theta), z);
	}
	
	

	
	
	/**
	 * Makes a vector from yaw and pitch angles with the given length. Angles are in degrees.
	 * pitch=0 is a horizontal vector, +90 is straight up.
	 * @param yaw
	 * @param pitch
	 * @param length
	 * @return
	 */
	public static Vec3D fromSpherical(double yaw, double pitch, double length) {
		// The factor is π/180, degrees to radians.
		return fromSphericalRad (yaw * 0.017453292519943295, pitch * 0.017453292519943295, length);
	}
	
	
	
	
	/**
	 * Makes a vector from yaw and pitch angles with the given length. Angles are in radians.
	 * pitch=0 is a horizontal vector, +pi/2 is straight up.
	 * @param yaw
	 * @param pitch
	 * @param length
	 * @return
	 */
	public static Vec3D fromSphericalRad(double yaw, double pitch, double length) {
		// z is up and y is negated as in Vec2D, so yaw π/2 at pitch 0 points along -y. length
		// scales all three components, so a negative length reverses the direction.
		double hh=Math.cos(yaw);
		double hv=-Math.sin(yaw);
		double vh=Math.cos(pitch);
		double vv=Math.sin(pitch);
		return new Vec3D(length*hh*vh,length*hv*vh,length*vv);

	}
	
	
	/**
	 * Makes a vector from yaw and pitch angles with length 1. 
	 * pitch=0 is a horizontal vector +90 is straight up. Angles are in degrees
	 * @param yaw
	 * @param pitch
	 * @return
	 */
	public static Vec3D fromUnitSpherical(double yaw, double pitch) {
		return fromUnitSphericalRad ( yaw * 0.017453292519943295,  pitch * 0.017453292519943295);
	}
	
	
	/**
	 * Makes a vector from yaw and pitch angles with length 1. 
	 * pitch=0 is a horizontal vector +pi/2 is straight up. Angles are in radians
	 * @param yaw
	 * @param pitch
	 * @return
	 */
	public static Vec3D fromUnitSphericalRad(double yaw, double pitch) {
		double hh=Math.cos(yaw);
		double hv=-Math.sin(yaw);
		double vh=Math.cos(pitch);
		double vv=Math.sin(pitch);
		return new Vec3D(hh*vh,hv*vh,vv);

	}
}
