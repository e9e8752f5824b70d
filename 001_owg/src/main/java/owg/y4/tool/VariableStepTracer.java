/*
 * Turns input points into stamps spaced along the stroke by a distance that grows with pressure
 * (z) and with per-stamp step fractions from getStep. The first point is stamped directly. Each
 * later point is walked from the previous stamp, placing interpolated stamps until the walked
 * fraction passes one. Every stamp goes through add, which grows the bounding box, calls addImpl
 * and records the state the next walk starts from.
 */
package owg.y4.tool;

import owg.util.math.Vec3D;
import owg.util.math.Vector3D;

public abstract class VariableStepTracer implements Tracer{

	protected double minX, minY, maxX, maxY;
	protected Vec3D lastPoint = null;
	protected float[] lastExtras = null;
	protected double lastDiameter;
	protected float nextStep;
	protected float lastStep;

	public final float size;
	public final float minSize;
	public final boolean fractionalMetrics;

	/**
	 * The box starts inverted (min at width/height, max at 0), so the first stamp sets it.
	 */
	public VariableStepTracer(int width, int height, float size, float minSize, boolean fractionalMetrics){
		this.minX = width;
		this.minY = height;
		maxX = 0;
		maxY = 0;
		this.size = size;
		this.minSize = minSize;
		this.fractionalMetrics = fractionalMetrics;
	}

	@Override
	public void addPoint(Vector3D p, float[] e){

		double diameter = Math.max(minSize, p.z()*size);
		Vec3D modP;
		if(fractionalMetrics){
			modP = p.freeze();
		}else{
			// Without fractional metrics, a diameter whose remainder modulo 2 is below 1 snaps to
			// integers (4 gives remainder 0); otherwise it snaps to pixel centres (3 gives
			// remainder 1, so x.5).
			if((diameter%2)<1){
				modP = new Vec3D(Math.round(p.x()), Math.round(p.y()), p.z());
			}else{
				modP = new Vec3D((int)p.x()+0.5f, (int)p.y()+0.5f, p.z());
			}
		}

		if(lastPoint != null){
			final Vec3D lastP = lastPoint;
			final float[] lastE = lastExtras;
			double dist = p.distance(lastP);
			// Dropped points leave lastPoint unchanged, so short moves add up until one lands a
			// unit away.
			if(dist < 1){
				return;
			}
			double pDiff = p.z()-lastP.z;
			final float radius = size/2;
			double coverage = 0;
			for(;;){

				double div = 1.0-pDiff*radius*nextStep/dist;
				if(div<1e-6){
					break;
				}
				double nextPressure = (lastP.z+pDiff*coverage+pDiff*radius*lastStep*lastPoint.z)/div;
				// For example, with size 10, both steps 0.25 and pressure 1, the step is
				// 5*(0.25+0.25)=2.5, so over a distance of 10 the coverage grows by 0.25 per
				// stamp.
				double stepSize = Math.max(1.0, radius*(lastStep*lastPoint.z+nextStep*nextPressure));

				coverage += stepSize/dist;
				if(coverage>1){
					break;
				}

				Vec3D intP = lastP.lerped(p, coverage);
				float[] intE = Tracer.interpolate(lastE, e, coverage);
				roundAndAdd(intP, intE);

			}
		}else{
			// nextStep must be set before add, because add copies it into lastStep for the first
			// spacing.
			nextStep = getStep();
			add(modP, e, diameter);
		}

	}

	protected void roundAndAdd(Vec3D p, float[] e){
		double diameter = Math.max(minSize, p.z*size);
		if(fractionalMetrics){
			add(p, e, diameter);
		}else{
			if((diameter%2)<1){
				add(new Vec3D(Math.round(p.x), Math.round(p.y), p.z), e, diameter);
			}else{
				add(new Vec3D((int)p.x+0.5f, (int)p.y+0.5f, p.z), e, diameter);
			}
		}
	}

	/**
	 * lastStep takes the old nextStep before a fresh one is drawn, so each stamp's step value
	 * counts on both sides of its spacing.
	 */
	protected void add(Vec3D p, float[] e, double diameter){
		minX = Math.min(minX, p.x);
		minY = Math.min(minY, p.y);
		maxX = Math.max(maxX, p.x);
		maxY = Math.max(maxY, p.y);
		addImpl(p, e, diameter);
		lastPoint = p;
		lastExtras = e;
		lastDiameter = diameter;
		lastStep = nextStep;
		nextStep = getStep();
	}

	protected abstract float getStep();
	protected abstract void addImpl(Vec3D p, float[] e, double diameter);

	@Override
	public boolean close(){
		return false;
	}

	@Override
	public double getMinX(){
		return minX;
	}

	@Override
	public double getMinY(){
		return minY;
	}

	@Override
	public double getMaxX(){
		return maxX;
	}

	@Override
	public double getMaxY(){
		return maxY;
	}
}
