/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.owner;

import java.awt.Point;
import java.awt.geom.Point2D;

/** The area of the screen a pen owner covers. */
public interface PenClip {
	void evalLocationOnScreen(Point pointOnScreen);

	boolean contains(Point2D.Float point);
}
