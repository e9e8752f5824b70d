package owg.y4.tool.select.intsci;

import owg.util.math.Vec2D;

/**
 * Grid connectivity of the live-wire search over the (width+1)x(height+1) pixel-corner grid.
 * Direction k steps from a corner q to q + (X[k], Y[k]), with x to the right and y down. The
 * directions go round in steps of 360/length degrees starting at +x, so k points at angle
 * k*360/length (towards +y first) and (k + length/2) % length is the opposite direction:
 * EIGHT is E(1,0), SE(1,1), S(0,1), SW(-1,1), W(-1,0), NW(-1,-1), N(0,-1), NE(1,-1).
 */
public enum Neighborhood {
    FOUR(4),
    EIGHT(8),
    ;

    /** The number of directions. */
    public final int length;
    /** Step offsets of each direction. */
    public final int[] X, Y;
    /** Length of each step (1 along an axis, sqrt(2) on a diagonal), the weight of its cost. */
    public final double[] D;
    /** Unit vector of each step. */
    public final Vec2D[] U;

    Neighborhood(int length) {
        this.length = length;
        X = new int[length];
        Y = new int[length];
        D = new double[length];
        U = new Vec2D[length];
        for (int k = 0; k < length; k++) {
            double a = 2 * Math.PI * k / length;
            X[k] = (int) Math.round(Math.cos(a));
            Y[k] = (int) Math.round(Math.sin(a));
            D[k] = Math.sqrt(X[k] * X[k] + Y[k] * Y[k]);
            U[k] = new Vec2D(X[k] / D[k], Y[k] / D[k]);
        }
    }
}
