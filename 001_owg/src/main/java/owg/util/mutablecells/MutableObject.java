package owg.util.mutablecells;

/**
 * A reference that lambdas and inner classes can change.
 */
public class MutableObject<T> {
	public T value;

	public MutableObject(T value) {
		this.value = value;
	}
}
