package owg.util.bubblesort;

/**
 * Bubble sort over an index range of anything the callbacks can compare and swap.
 */
public class BubbleSort {
	public interface IndexPredicate {
		boolean test(int i, int j);
	}

	public interface IndexSwapper {
		void swap(int i, int j);
	}

	/**
	 * Sorts the indices from (inclusive) to to (exclusive). Adjacent elements i, i+1 are swapped
	 * when outOfOrder(i, i+1) is true, so (i, j) -> a[i] > a[j] sorts ascending. Each pass moves
	 * the last element of the remaining range into place, so this ends after n-1 passes even if
	 * outOfOrder holds for equal elements.
	 */
	public static void sort(int from, int to, IndexPredicate outOfOrder, IndexSwapper swapper) {
		for (int end = to - 1; end > from; end--) {
			boolean swapped = false;
			for (int i = from; i < end; i++) {
				if (outOfOrder.test(i, i + 1)) {
					swapper.swap(i, i + 1);
					swapped = true;
				}
			}
			if (!swapped)
				return;
		}
	}

	protected BubbleSort() {
	}
}
