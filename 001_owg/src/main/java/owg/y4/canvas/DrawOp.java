/*
 * Callback that draws using the given 2D transform.
 */
package owg.y4.canvas;

import owg.gl.shaderparam.Transform2D;

public interface DrawOp {
	public void draw(Transform2D transform);
}
