package owg.util.math;

/*
 * 4x4 float matrices stored as float[16] in column-major order.
 */
public class Matrix4x4F {

	public static float[] newIdentityMatrix4x4F() {
		return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	protected Matrix4x4F() {
	}
}
