package owg.shallowserializer;

/**
 * Reads a value of type T from its text form. ref is the current value of the field or element
 * being read (its default), or null if there is none.
 */
@FunctionalInterface
public interface Parser<T> {
	public T parse(Class<T> type, String str, T ref) throws IllegalArgumentException;
}
