package owg.util.arraymerge;

import java.lang.reflect.Array;

/**
 * Concatenation of arrays.
 */
public class ArrayMerge {
	/**
	 * A new array of the given element type holding the elements of all arrays, in order.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayMerge(Class<T> type, T[]... arrays) {
		int n = 0;
		for (T[] a : arrays)
			n += a.length;
		T[] r = (T[]) Array.newInstance(type, n);
		n = 0;
		for (T[] a : arrays) {
			System.arraycopy(a, 0, r, n, a.length);
			n += a.length;
		}
		return r;
	}

	protected ArrayMerge() {
	}
}
