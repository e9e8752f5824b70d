/*
 * Smooths a stroke by turning each run of three consecutive control points into a cubic curve from
 * the midpoint of the first two to the midpoint of the last two, bent toward the middle point. The
 * flattened curve points go to the wrapped tracer, which also supplies the bounds. The first
 * control point is passed on directly, and close() adds the last one.
 */
package owg.y4.tool;

import java.util.ArrayList;

import owg.util.math.Vec3D;
import owg.util.math.Vector3D;
import owg.y4.misc.AGGCurve4;

/**
 * {@link Tracer} that traces out a cubic spline through a set of
 * control points. Delegates to a {@link Tracer} for the actual
 * rendering.
 **/
public class CubicStepTracer implements Tracer {

    /** the used tracer DDA **/
    public final Tracer lineTracer;

    /** the control points of the spline **/
    protected ArrayList<Vec3D> controlPoints = new ArrayList<>();
    /** the extra values of the spline points **/
    protected ArrayList<float[]> controlExtras = new ArrayList<>();


    public CubicStepTracer( Tracer lineTracer ) {
        this.lineTracer = lineTracer;
    }




    @Override
    public void addPoint( Vector3D p, float[] e ) {
        controlPoints.add( p.freeze() );
        controlExtras.add( e );

        // With exactly two points nothing is drawn yet, since a segment needs a neighbour on each
        // side of its middle point.
        if( controlPoints.size() == 1 ) lineTracer.addPoint( p, e );
        else
            if( controlPoints.size() >= 3 ) {
                final Vec3D p1 = controlPoints.get( controlPoints.size() - 2 );
                final float[] e1 = controlExtras.get( controlExtras.size() - 2 );
                // The segment starts halfway between the point before p1 and p1, e.g. (0,0) and
                // (4,0) give (2,0), which is where the previous segment ended, so consecutive
                // curves join.
                final Vec3D  p0 = controlPoints.get(
                    Math.max( 0, controlPoints.size()-3 )
                ).lerped( p1, .5 );
                final float[] e0 = Tracer.interpolate(
                    controlExtras.get( Math.max( 0, controlExtras.size()-3 ) ), e1, .5
                );


                final Vec3D p2 = controlPoints.get( controlPoints.size() - 1 ).lerped( p1, .5 );
                final float[] e2 = Tracer.interpolate(
                    controlExtras.get( controlExtras.size() - 1 ), e1, .5
                );



                // Both inner handles lie on the lines from p1 to the midpoints, so the tangent
                // direction stays continuous where segments meet.
                final Vec3D p11 = p1.lerped( p0, .25 );
                final Vec3D p12 = p1.lerped( p2, .25 );

                // Each emitted point carries its parameter t, which interpolates z and the extras
                // linearly between the segment's ends.
                AGGCurve4.curve4Div(
                    p0.x, p0.y, p11.x, p11.y, p12.x, p12.y, p2.x, p2.y,
                    1, .1, .26,
                    (o, x, y, t) -> lineTracer.addPoint(
                        new Vec3D( x, y, p0.z*(1-t) + p2.z*t ),
                        Tracer.interpolate( e0, e2, t )
                    ),
                    null
                );
            }
    }

    @Override
    public boolean close() {
        if( controlPoints.isEmpty() )  return false;

        // The curves stop at the last midpoint, so the final control point is added to carry the
        // stroke to its end.
        lineTracer.addPoint(
            controlPoints.get( controlPoints.size() - 1 ),
            controlExtras.get( controlExtras.size()-1 )
        );
        lineTracer.close();
        return true;
    }

    @Override public double getMinX() {  return lineTracer.getMinX();  }
    @Override public double getMinY() {  return lineTracer.getMinY();  }
    @Override public double getMaxX() {  return lineTracer.getMaxX();  }
    @Override public double getMaxY() {  return lineTracer.getMaxY();  }

}
