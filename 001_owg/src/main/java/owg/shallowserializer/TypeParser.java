package owg.shallowserializer;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import owg.util.stringescaper.CharEscaper;

/**
 * Reads the text that {@link ShallowSerializer#toString(Class, Object)} writes. In order: "null"
 * (for reference types), a registered parser, primitives and their wrappers, String (quoted and
 * escaped, or else taken as is), enums by name, arrays as "[a, b]", and otherwise a public
 * constructor taking a String.
 */
public class TypeParser {
	static final CharEscaper ESC = new CharEscaper('\\', '"', '"', 'n', '\n', 'r', '\r');
	
	public static <X> X parse(Class<X> type, String str) throws IllegalArgumentException {
		return parse(type, str, null);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <X> X parse(Class<X> type, String str, X ref) throws IllegalArgumentException {
		str = str.trim();
		if (!type.isPrimitive() && str.equals("null")) return null;
		Parser<X> p = (Parser<X>) ShallowSerializer.PARSERS.get(type);
		if (p != null) return p.parse(type, str, ref);
		Object r;
		Class<?> t = wrap(type);
		if (t == Integer.class) r = Integer.valueOf(str);
		else if (t == Long.class) r = Long.valueOf(str);
		else if (t == Float.class) r = Float.valueOf(str);
		else if (t == Double.class) r = Double.valueOf(str);
		else if (t == Short.class) r = Short.valueOf(str);
		else if (t == Byte.class) r = Byte.valueOf(str);
		else if (t == Boolean.class) {
			if (!str.equalsIgnoreCase("true") && !str.equalsIgnoreCase("false")) throw new IllegalArgumentException("Not a boolean: " + str);
			r = Boolean.valueOf(str);
		} else if (t == Character.class) {
			String s = unquote(str);
			if (s.length() != 1) throw new IllegalArgumentException("Not a single character: " + str);
			r = s.charAt(0);
		} else if (type == String.class) r = unquote(str);
		else if (type.isEnum()) r = Enum.valueOf((Class) type, str);
		else if (type.isArray()) {
			Class<Object> c = (Class<Object>) type.getComponentType();
			List<String> parts = GenericArrayParser.split(str);
			r = Array.newInstance(c, parts.size());
			for (int i = 0; i < parts.size(); i++)
				Array.set(r, i, parse(c, parts.get(i), ref != null && i < Array.getLength(ref) ? Array.get(ref, i) : null));
		} else {
			try {
				r = type.getConstructor(String.class).newInstance(str);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof IllegalArgumentException ? (IllegalArgumentException) e.getCause() : new IllegalArgumentException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("No way to parse " + type.getName() + " from: " + str, e);
			}
		}
		return (X) r;
	}
	
	/** A quoted string is unescaped; anything else is taken as it is. */
	static String unquote(String str) {
		if (!str.startsWith("\"")) return str;
		if (str.length() < 2 || !str.endsWith("\"") || ESC.find(str, '"', 1) != str.length() - 1)
			throw new IllegalArgumentException("Bad quoted string: " + str);
		return ESC.unescape(str.substring(1, str.length() - 1));
	}
	
	static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive()) return t;
		if (t == int.class) return Integer.class;
		if (t == long.class) return Long.class;
		if (t == float.class) return Float.class;
		if (t == double.class) return Double.class;
		if (t == boolean.class) return Boolean.class;
		if (t == short.class) return Short.class;
		if (t == byte.class) return Byte.class;
		if (t == char.class) return Character.class;
		return Void.class;
	}
	
	/**
	 * Whether values of type t can be written and read back. The class is initialized first, since
	 * many types register their parser in a static initializer.
	 */
	static boolean isSupported(Class<?> t) {
		if (t.isArray()) return isSupported(t.getComponentType());
		if (t.isPrimitive() || t.isEnum() || t == String.class || t == Character.class) return true;
		if (!ShallowSerializer.PARSERS.containsKey(t)) {
			try {
				Class.forName(t.getName(), true, t.getClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				return false;
			}
		}
		if (ShallowSerializer.PARSERS.containsKey(t)) return true;
		try {
			t.getConstructor(String.class);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
