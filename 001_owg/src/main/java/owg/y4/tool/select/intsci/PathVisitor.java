/*
 * Callback that receives each point of a path in turn.
 */
package owg.y4.tool.select.intsci;

import java.awt.Point;

public interface PathVisitor {
    void visit(Point p);
}
