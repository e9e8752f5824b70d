package owg.util.iorderset;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash set that keeps insertion order and can iterate in both directions, also starting from
 * any element. Elements are linked, so removing other elements while iterating is safe.
 */
public class IOrderHashSet<E> extends AbstractSet<E> {
	protected static class Node<E> {
		final E e;
		Node<E> prev, next;
		boolean removed;
		Node(E e) {this.e = e;}
	}

	protected final HashMap<E, Node<E>> map = new HashMap<>();
	protected Node<E> first, last;

	public IOrderHashSet() {
	}

	@Override public int size() {return map.size();}

	@Override public boolean contains(Object o) {return map.containsKey(o);}

	/** Appends e at the end, unless it is already present. */
	@Override public boolean add(E e) {
		if (map.containsKey(e)) return false;
		Node<E> n = new Node<>(e);
		map.put(e, n);
		n.prev = last;
		if (last == null) first = n;
		else last.next = n;
		last = n;
		return true;
	}

	@Override public boolean remove(Object o) {
		Node<E> n = map.remove(o);
		if (n == null) return false;
		unlink(n);
		return true;
	}

	protected void unlink(Node<E> n) {
		// The removed node keeps its own links, so an iterator standing on it can still move on.
		if (n.prev == null) first = n.next;
		else n.prev.next = n.next;
		if (n.next == null) last = n.prev;
		else n.next.prev = n.prev;
		n.removed = true;
	}

	@Override public void clear() {
		map.clear();
		for (Node<E> n = first; n != null; n = n.next) n.removed = true;
		first = last = null;
	}

	/** The last added element. */
	public E last() {
		if (last == null) throw new NoSuchElementException();
		return last.e;
	}

	@Override public Iterator<E> iterator() {return new It(first, true);}

	/** Iterates from start (inclusive) towards the end. */
	public Iterator<E> iterator(E start) {return new It(node(start), true);}

	public Iterator<E> descendingIterator() {return new It(last, false);}

	/** Iterates from start (inclusive) towards the beginning. */
	public Iterator<E> descendingIterator(E start) {return new It(node(start), false);}

	protected Node<E> node(E start) {
		Node<E> n = map.get(start);
		if (n == null) throw new NoSuchElementException("Not in set: " + start);
		return n;
	}

	protected class It implements Iterator<E> {
		protected final boolean forward;
		protected Node<E> next, current;

		protected It(Node<E> next, boolean forward) {
			this.next = next;
			this.forward = forward;
		}

		@Override public boolean hasNext() {
			// Skips nodes that were removed after this iterator had reached them.
			while (next != null && next.removed) next = forward ? next.next : next.prev;
			return next != null;
		}

		@Override public E next() {
			if (!hasNext()) throw new NoSuchElementException();
			current = next;
			next = forward ? next.next : next.prev;
			return current.e;
		}

		@Override public void remove() {
			if (current == null || current.removed) throw new IllegalStateException();
			IOrderHashSet.this.remove(current.e);
		}
	}
}
