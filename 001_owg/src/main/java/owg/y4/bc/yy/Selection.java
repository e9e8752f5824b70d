/*
 * Layer subtype adding an unserialized shader slot and private bezier point arrays.
 */
package owg.y4.bc.yy;

import java.awt.geom.Point2D;

public class Selection extends Layer
{
	private static final long serialVersionUID = -2666688021744038287L;
	private transient Void edgeShader;
	private Point2D.Float[] 
			bezierPoints, 
			bezierHandles;
}
