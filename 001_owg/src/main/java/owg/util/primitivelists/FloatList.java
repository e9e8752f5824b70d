package owg.util.primitivelists;

import java.util.Arrays;

/**
 * A growable float array. Only the first length entries of data are in use; set length to 0 to
 * clear.
 */
public class FloatList {
	public float[] data;
	public int length;

	public FloatList() {
		data = new float[16];
	}

	public void add(float v) {
		if (length == data.length) data = Arrays.copyOf(data, Math.max(16, length * 2));
		data[length++] = v;
	}
}
