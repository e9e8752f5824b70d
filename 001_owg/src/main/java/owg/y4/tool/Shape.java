package owg.y4.tool;

import owg.util.math.Trig;
import owg.util.math.Vec2D;

/**
 * Collection of some simple base shapes.
 **/
public enum Shape {
    /**
     * Rectangular shape.
     * No rounded edges, unsurprisingly.
     **/
    RECTANGLE( "Rectangle", false) {
        @Override
        public Vec2D[] getContour( Vec2D origin, Vec2D endpoint ) {
            // Corners are normalised, so any drag direction gives the same rectangle.
            final float x0 = Math.min( origin.xf(), endpoint.xf() );
            final float y0 = Math.min( origin.yf(), endpoint.yf() );

            final float x1 = Math.max( origin.xf(), endpoint.xf() );
            final float y1 = Math.max( origin.yf(), endpoint.yf() );

            final Vec2D[] points = {
                new Vec2D( x0, y0 ),
                new Vec2D( x0, y1 ),
                new Vec2D( x1, y1 ),
                new Vec2D( x1, y0 )
            };

            return points;
        }
    },

    /**
     * Elliptical shape.
     * Marked as rounded.
     **/
    ELLIPSE( "Ellipse", true ) {
        @Override
        public Vec2D[] getContour( Vec2D origin, Vec2D endpoint ) {
            final double cx = (origin.x + endpoint.x) / 2;
            final double cy = (origin.y + endpoint.y) / 2;

            final double rx = Math.abs( endpoint.x - origin.x ) / 2;
            final double ry = Math.abs( endpoint.y - origin.y ) / 2;

            // point count grows with the radii, at least 8 points
            final int n = 4 * (int)((rx + ry) / 8) + 8;
            // Example: rx 20 and ry 12 give 4*(32/8)+8 = 24 points. A multiple of 4 keeps the
            // quadrants symmetric. A zero-size drag gives 8 coincident points.
            final Vec2D[] contour = new Vec2D[ n ];


            for( int i=0;  i < n;  ++i ) {
                // Angles are in degrees and offset by half a step, so no vertex lies on an axis.
                final double a = (i + .5) * 360.0 / n;
                contour[ i ] = new Vec2D(
                    cx + rx * Trig.cos( a ),
                    cy - ry * Trig.sin( a )
                );
            }

            return contour;
        }
    };

    /** Friendly/pretty name of this shape. */
    public final String friendlyName;
    /** Whether this shape results in rounded fillings or not. */
    public final boolean rounded;

    /**
     * Creates the initial shape.
     * @param name friendly/pretty name of this shape
     * @param rounded whether this shape is rounded
     **/
    Shape( String name, boolean rounded ) {
        friendlyName = name;
        this.rounded = rounded;
    }

    @Override
    public String toString() {  return friendlyName;  }



    /**
     * Returns the shape outlined by the given points.
     * @param origin point considered to be the origin
     * @param endpoint point considered to be the endpoint
     * @return the contour points of the shape
     **/
    public abstract Vec2D[] getContour( Vec2D origin, Vec2D endpoint );
}
