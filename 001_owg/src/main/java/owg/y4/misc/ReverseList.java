/*
 * Presents a list in reverse order without copying: view index i maps to backing index size-1-i,
 * and changes write through to the backing list.
 */
package owg.y4.misc;

import java.util.AbstractList;
import java.util.List;

public class ReverseList<T> extends AbstractList<T> {
	public final List<T> backingList;
	
	public ReverseList(List<T> backingList) {
		this.backingList = backingList;
	}

	protected int reverse(int index) {
		return (backingList.size() - 1) - index;
	}
	
	@Override
	public T get(int index) {
		return backingList.get(reverse(index));
	}
	
	@Override
	public int size() {
		return backingList.size();
	}
	
	@Override
	public T set(int index, T element) {
		return backingList.set(reverse(index), element);
	}
	
	@Override
	public void add(int index, T element) {
		// Inserting at view index i goes to backing index size-i; with size 3, index 0 appends, so
		// the element comes first in this view.
		backingList.add(this.size() - index, element);
	}
	
	@Override
	public T remove(int index) {
		return backingList.remove(reverse(index));
	}
	
	@Override
	public boolean remove(Object o) {
		// Removes the backing list's first match, which is the last match in this view's order.
		return backingList.remove(o);
	}
}
