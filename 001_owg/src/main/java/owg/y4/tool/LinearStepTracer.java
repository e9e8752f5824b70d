package owg.y4.tool;

import owg.util.math.Vec3D;
import owg.util.math.Vector3D;
import owg.y4.misc.PixelLines;

/**
 * {@link Tracer Tracer} that draws a linear spline between points with a variable
 * step size. Acts as a helper to calculate steps and track some extra values.
 **/
public abstract class LinearStepTracer implements Tracer {

    /** current known bounds for the drawn image **/
    protected double minX, minY, maxX, maxY;

    /** last known point on the contour. **/
    protected Vec3D lastPoint = null;
    /** last known extra point values. **/
    protected float[] lastExtras = null;

    /** base size to use for tracing **/
    public final float size;
    /** minimum size to use for tracing **/
    public final float minSize;
    /** relative (to size) step interval value **/
    public final float step;
    /** whether fractional metrics are to be used or not. **/
    public final boolean fractionalMetrics;


    /**
     * Quick constructor with everything you'll need to get started.
     * @param width the width to limit the image to
     * @param height the height to limit the image to
     * @param size the base size to trace with
     * @param minSize the minimum size to trace with
     * @param step the relative step size (size * step = step size IN PIXEL)
     * @param fractionalMetrics whether fractional metrics to be used when rendering
     **/
    public LinearStepTracer(
        int width, int height, float size, float minSize, float step, boolean fractionalMetrics
    ) {
        // convenience, set up the bounds
        this.minX = width;
        // Bounds start inverted, so min never exceeds width or height and max never falls below 0.
        this.minY = height;
        this.maxX = 0;
        this.maxY = 0;

        this.size = size;
        this.minSize = minSize;
        this.step = step;
        this.fractionalMetrics = fractionalMetrics;
    }



    @Override
    public void addPoint( Vector3D p, float[] e ) {
        final double diameter = Math.max( minSize, p.z() * size );

        // snap the new point depending on metrics and diameter
        Vec3D modP;
        if( fractionalMetrics )  modP = p.freeze();
        else {
            // Snapping keeps stamps pixel-aligned. If diameter % 2 < 1 (e.g. 4.3) the point goes
            // to the integer grid; otherwise (e.g. 3.2) it goes to a pixel centre at +.5.
            if( diameter % 2 < 1 )  modP = new Vec3D( Math.round( p.x() ), Math.round( p.y() ), p.z() );
            else                    modP = new Vec3D( (int)p.x() + .5f,    (int)p.y() + .5f,    p.z() );
        }


        if( lastPoint == null )  add( modP, e, diameter);
        else {
            // add() overwrites lastPoint with each stamp, so the next call resumes from the last
            // stamp, not from p. Leftover distance carries over.
            final Vec3D lastP  = lastPoint;
            final float[] lastE = lastExtras;


            // thin lines are rasterized pixel by pixel
            if( size < 1.5 ) {
                // Every pixel on the line is stamped, with depth, extras and diameter interpolated
                // by the line fraction f.
                final float x0 = lastP.xf(),  y0 = lastP.yf();
                final float x1 = modP.xf(),   y1 = modP.yf();

                PixelLines.rasterize(
                    x0,y0, x1,y1, true,
                    (x,y,f) -> add(
                        new Vec3D(
                            x, y,
                            lastP.z + f*(p.z() - lastP.z)
                        ),
                        Tracer.interpolate( lastE, e, f ),
                        Math.max( minSize, (lastP.z*(1-f) + modP.z*f) * size )
                    )
                );

            }
            else {
                final double d = p.distance( lastP );
                // Moves under one pixel are dropped without updating lastPoint, so small movements
                // accumulate until they reach a pixel.
                if( d < 1 )  return;

                // different approach for dynamically sized stamps
                if( minSize < size ) {
                    // This average only estimates the step count. Each step's size is then sampled
                    // half a step ahead on the depth ramp. Example: size 10, step .25, depth 1 to
                    // .6 and d 20 give an average of 2 and 10 steps. The first step is 2.5*(1 -
                    // .4*.05) = 2.45.
                    final double avgStepSize = Math.max( 1, size * step * (lastP.z + p.z()) / 2 );
                    final double approxStepCount = d / avgStepSize;

                    double coverage = 0;


                    // we'll step while we can
                    while( true ) {
                        // calculate step size
                        final double approxStepSize = Math.max( 1, size * step * (
                            lastP.z + (p.z() - lastP.z) * (coverage + (.5/approxStepCount) )
                        ) );

                        // increase covered area
                        coverage += (approxStepSize / d);

                        // nothing more to draw
                        if( coverage > 1 )  return;

                        // next point location & extra values
                        final Vec3D intP = lastP.lerped( p, coverage );
                        final float[] intE = Tracer.interpolate( lastE, e, coverage );

                        roundAndAdd( intP, intE );
                    }

                }
                else {
                    // evenly spaced stamps
                    final double stepSize = Math.max( 1, size * step );
                    // Truncated: d 10 with step 3 stamps at 3, 6 and 9, and the remaining 1
                    // carries into the next segment. A segment shorter than one step stamps
                    // nothing.
                    final int stepCount = (int) (d / stepSize);


                    // simple lerp points
                    for( int i=1;  i <= stepCount;  ++i ) {
                        final double f = (i * stepSize) / d;
                        final Vec3D intP = lastP.lerped( p, f );
                        final float[] intE = Tracer.interpolate( lastE, e, f );

                        roundAndAdd( intP, intE );
                    }


                }

            }

        }


    }

    /**
     * Rounds a point and adds it as known location and extra data.
     * @param p the point to round and add
     * @param e the extra data to add
     * @see #add(Vec3D, float[], double)
     **/
    protected void roundAndAdd( Vec3D p, float[] e ) {
        final double diameter = Math.max( minSize, p.z * size );

        if( fractionalMetrics )  add( p, e, diameter );
        else {
            if( diameter % 2 < 1 )  add( new Vec3D( Math.round( p.x ), Math.round( p.y ), p.z ), e, diameter );
            else                    add( new Vec3D( (int)p.x + .5f,    (int)p.y + .5f,    p.z ), e, diameter );
        }
    }

    /**
     * Adds a known location and extra data.
     * @param p point to add as known location
     * @param e extra data to add
     * @param diameter the size of the point, passed on to the implementation
     **/
    protected void add( Vec3D p, float[] e, double diameter ) {
        // Bounds track stamp centres only, not the stamp diameter.
        minX = Math.min( minX, p.x );
        minY = Math.min( minY, p.y );
        maxX = Math.max( maxX, p.x );
        maxY = Math.max( maxY, p.y );

        // the implementation can do what it wants with the bit of info now
        addImpl( p, e, diameter );

        // tracking
        lastPoint  = p;
        lastExtras = e;
    }

    /**
     * Adds a known location and extra data. Bounds are already updated when this is called.
     * @param p point to add as known location
     * @param e extra data to add
     * @param d the size of the point to add
     **/
    protected abstract void addImpl( Vec3D p, float[] e, double d );


    /** Linear steps have pointy, open ends. **/
    @Override public boolean close() {  return false;  }

    @Override public double getMinX() {  return minX;  }
    @Override public double getMinY() {  return minY;  }
    @Override public double getMaxX() {  return maxX;  }
    @Override public double getMaxY() {  return maxY;  }

}
