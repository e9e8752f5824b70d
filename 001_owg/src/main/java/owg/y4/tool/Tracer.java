/*
 * Receives stroke points with optional extra values and reports the bounding box of what was
 * drawn.
 */
package owg.y4.tool;

import owg.util.math.Vec;
import owg.util.math.Vector3D;

public interface Tracer{

	default void addPoint(Vector3D point){
		addPoint(point, null);
	}

	void addPoint(Vector3D p, float e[]);

	boolean close();

	double getMinX();
	double getMinY();
	double getMaxX();
	double getMaxY();

	/**
	 * A null from gives null; otherwise the result is a lerped copy of from.
	 */
	static float[] interpolate(float[] from, float[] to, double t){
		if(from == null){
			return null;
		}
		float[] result = from.clone();
		Vec.lerp(result, 0, to, 0, from.length, t);
		return result;
	}

}
