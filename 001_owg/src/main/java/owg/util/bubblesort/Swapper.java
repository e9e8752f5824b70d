/*
 * Both overloads exchange two elements in place through a temporary, and i equal to j leaves the
 * array as it was.
 */
package owg.util.bubblesort;

/**
 * Swaps two array elements.
 */
public class Swapper {
	public static <T> void swap(T[] a, int i, int j) {
		// Both indices are read before the first write, so an out-of-range index throws and leaves
		// the array unchanged.
		T t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	public static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	protected Swapper() {
	}
}
