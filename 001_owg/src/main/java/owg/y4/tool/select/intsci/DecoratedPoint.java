/*
 * Pairs an AWT point with an auto flag, both fixed at construction.
 */
package owg.y4.tool.select.intsci;

import java.awt.Point;

public class DecoratedPoint {

    public final Point point;
    public final boolean auto;

    public DecoratedPoint(Point point, boolean auto) {
        this.point = point;
        this.auto = auto;
    }

}
