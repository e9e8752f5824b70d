package owg.util.enumutil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Enum helpers.
 */
public class EnumUtil {
	protected static final ConcurrentHashMap<Class<?>, Object[]> CONSTANTS = new ConcurrentHashMap<>();

	/**
	 * The constants of the enum in declaration order. The array is shared, do not modify it.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Enum<E>> E[] getEnumConstants(Class<E> type) {
		return (E[]) CONSTANTS.computeIfAbsent(type, Class::getEnumConstants);
	}

	protected EnumUtil() {
	}
}
