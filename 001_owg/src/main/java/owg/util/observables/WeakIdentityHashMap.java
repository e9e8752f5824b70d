/*
 * Map whose keys are compared by identity and held weakly, so an entry disappears once its key is
 * collected. Entries live in a HashMap keyed by WIKey references. put registers each stored key on
 * a queue, and clean drains that queue to delete stale entries before most operations. The entry,
 * key and value views read through to the same HashMap, and their iterators skip keys that are
 * already collected but not yet purged.
 */
package owg.util.observables;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WeakIdentityHashMap<K, V> implements Map<K, V> {
	// Caches the identity hash at construction, so a key still lands in the same bucket after its
	// referent is cleared; equality compares referents with ==.
	protected static class WIKey<T> extends WeakReference<T> {
		public final int hashCode;

		/**
		 * Probe keys without a queue are used only for lookups and removals and are never stored,
		 * so they need no cleanup.
		 */
		public WIKey(T ref) {
			super(ref);
			hashCode = System.identityHashCode(ref);
		}

		public WIKey(T ref, ReferenceQueue<T> refs) {
			super(ref, refs);
			hashCode = System.identityHashCode(ref);
		}

		@Override public int hashCode() {return hashCode;}

		@Override public boolean equals(Object obj) {
			if(obj instanceof WIKey && ((WIKey<?>)obj).get()==get()) return true;
			return false;
		}

		@Override public String toString() {return '<'+String.valueOf(get())+'>';}
	}

	// Pairs the strong key captured during iteration with the live HashMap entry, so setValue
	// writes straight through to the map.
	protected class WIEntry implements Entry<K, V> {
		protected final K key;
		protected final Entry<WIKey<K>, V> src;
		public WIEntry(K key, Entry<WIKey<K>, V> src) {
			this.key = key;
			this.src = src;
		}

		@Override public K getKey() {return key;}

		@Override public V getValue() {return src.getValue();}

		@Override public V setValue(V value) {return src.setValue(value);}

		@Override public boolean equals(Object obj) {
			if(!(obj instanceof Entry)) return false;
			if(((Entry<?, ?>)obj).getKey()==key
			&& Objects.equals(((Entry<?, ?>)obj).getValue(), src.getValue()))
				return true;
			return false;
		}

		@Override public String toString() {
			return '<'+String.valueOf(key)+", "+String.valueOf(src.getValue())+'>';
		}
	}

	protected HashMap<WIKey<K>, V> m = new HashMap<>();
	// Only keys created by put and putIfAbsent are registered on this queue.
	protected ReferenceQueue<K> refs = new ReferenceQueue<>();

	// Drains the keys whose referents were collected and removes their entries, finding each
	// bucket through the cached hash.
	protected void clean() {
		Reference<? extends K> k;
		while((k = refs.poll())!=null) m.remove(k);
	}

	protected abstract class WIIterator<T> implements Iterator<T> {
		protected final Iterator<Entry<WIKey<K>, V>> src;
		protected T next;
		protected boolean prefetched;

		protected WIIterator() {
			src = m.entrySet().iterator();
			next = null;
		}

		/**
		 * Loops until it holds a live element or runs out; reading the key strongly here keeps its
		 * referent alive until makeNext has built the element.
		 */
		@Override public boolean hasNext() {
			for(;;) {
				if(prefetched) return true;
				if(!src.hasNext()) return false;
				Entry<WIKey<K>, V> entry = src.next();
				K key = entry.getKey().get();
				if(key!=null) {next = makeNext(key, entry); prefetched = true;}
			}
		}

		protected abstract T makeNext(K key, Entry<WIKey<K>, V> entry);

		@Override public T next() {
			if(hasNext()) {
				// consume the prefetched element so the iterator advances
				T result = next;
				next = null;
				prefetched = false;
				return result;
			}
			throw new NoSuchElementException();
		}

		@Override public void remove() {src.remove();}
	}

	@Override public int size() {clean(); return m.size();}

	@Override public boolean isEmpty() {clean(); return m.isEmpty();}

	@Override public boolean containsKey(Object key) {clean();
		// A fresh probe works because lookup uses the identity hash and == on referents; for
		// example, two equal strings that are distinct objects count as different keys.
		return m.containsKey(new WIKey<>(key));
	}

	@Override public boolean containsValue(Object value) {
		clean();
		return m.containsValue(value);
	}

	@Override public V get(Object key) {
		clean();
		return m.get(new WIKey<>(key));
	}

	// Registers the key on the queue so its entry is purged after collection; on an existing key
	// HashMap keeps the stored key object and replaces only the value.
	@Override public V put(K key, V value) {
		clean();
		WIKey<K> k = new WIKey<>(key, refs);
		return m.put(k, value);
	}

	@Override public V remove(Object key) {clean();
		return m.remove(new WIKey(key));
	}

	@Override public void putAll(Map<? extends K, ? extends V> m) {
		clean();
		for(Entry<? extends K, ? extends V> e: m.entrySet())
			put(e.getKey(), e.getValue());
	}

	// Clearing each key first keeps it from being queued later, after its entry is already gone.
	@Override public void clear() {
		for(WIKey<K> k: m.keySet()) k.clear();
		m.clear();
	}

	// Each view is created once per map and reads through to m, so a change made through either
	// side shows in the other at once.
	protected Set<Entry<K, V>> entrySet = new AbstractSet<Entry<K, V>>() {
		@Override public int size() {return WeakIdentityHashMap.this.size();}

		@Override public void clear() {WeakIdentityHashMap.this.clear();}

		@Override public boolean contains(Object o) {
			clean();
			if(!(o instanceof Entry)) return false;
			{Object ka = ((Entry<?, ?>)o).getKey();
				// Null keys never match, so a null-keyed entry is reported absent.
				if(ka==null) return false;
				WIKey<?> kb = new WIKey<>(ka);
				if(!m.containsKey(kb)) return false;
				if(!Objects.equals(m.get(kb), ((Entry<?, ?>)o).getValue())) return false;
				return true;
			}
		}

		@Override public boolean remove(Object o) {
			clean();
			if(!(o instanceof Entry)) return false;
			{Object ka = ((Entry<?, ?>)o).getKey();
				if(ka==null) return false;
				WIKey<?> kb = new WIKey<>(ka);
				return m.remove(kb, ((Entry<?, ?>)o).getValue());
			}
		}

		@Override public Iterator<Entry<K, V>> iterator() {clean();
			return new WIIterator<Entry<K, V>>() {
				@Override protected Entry<K, V> makeNext(K key, Entry<WIKey<K>, V> entry) {
					return new WIEntry(key, entry);
				}
			};
		}
	};

	@Override public Set<Entry<K, V>> entrySet() {return entrySet;}

	protected Set<K> keySet = new AbstractSet<K>() {
		@Override public int size() {return WeakIdentityHashMap.this.size();}

		@Override public void clear() {WeakIdentityHashMap.this.clear();}

		@Override public boolean contains(Object key) {
			return containsKey(key);
		}

		@Override public boolean remove(Object key) {
			if(WeakIdentityHashMap.this.remove(key)!=null) return true;
			return false;
		}

		@Override public Iterator<K> iterator() {clean();
			return new WIIterator<K>() {
				@Override protected K makeNext(K key, Entry<WIKey<K>, V> entry) {
					return key;
				}
			};
		}
	};

	@Override public Set<K> keySet() {return keySet;}

	protected Collection<V> values = new AbstractCollection<V>() {
		@Override public int size() {return WeakIdentityHashMap.this.size();}

		@Override public void clear() {WeakIdentityHashMap.this.clear();}

		@Override public boolean contains(Object o) {clean();
			return m.containsValue(o);
		};

		@Override public Iterator<V> iterator() {
			return new WIIterator<V>() {
				@Override protected V makeNext(K key, Entry<WIKey<K>, V> entry) {
					return entry.getValue();
				}
			};
		}
	};

	@Override public Collection<V> values() {return values;}

	// Snapshots the live entries first; for example, a map with two live keys equals another map
	// only if that map has size two and holds the same value under each key, looked up with the
	// other map's own key rules.
	@Override public boolean equals(Object obj) {
		if(obj==this) return true;
		if(!(obj instanceof Map)) return false;
		Map<?, ?> map = (Map<?, ?>)obj;
		Object[] entries = entrySet.toArray();
		if(map.size()!=entrySet.size()) return false;
		for(int i = 0; i<entries.length; i++) {
			Entry<?, ?> e = (Entry<?, ?>)entries[i];
			if(!map.containsKey(e.getKey())) return false;
			if(!Objects.equals(e.getValue(), map.get(e.getKey()))) return false;
		}
		return true;
	}

	@Override public int hashCode() {clean(); return m.hashCode();}

	@Override public V getOrDefault(Object key, V defaultValue) {
		return m.getOrDefault(new WIKey<>(key), defaultValue);
	}

	// When a value is already present the new key is not stored, so it is cleared to keep it off
	// the queue.
	@Override public V putIfAbsent(K key, V value) {
		WIKey<K> k = new WIKey<>(key, refs);
		V rem = m.putIfAbsent(k, value);
		if(rem!=null) k.clear();
		return rem;
	}

	@Override public boolean remove(Object key, Object value) {
		return m.remove(new WIKey(key), value);
	}

	// The copy gets its own queue and keys and takes only live entries, while the key and value
	// objects themselves are shared.
	@Override public WeakIdentityHashMap<K, V> clone() {
		WeakIdentityHashMap<K, V> r = new WeakIdentityHashMap<>();
		r.putAll(this);
		return r;
	}
}
