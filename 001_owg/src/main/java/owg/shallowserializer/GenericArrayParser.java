package owg.shallowserializer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an array written as "[e1, e2, e3]" with an element parser. ref[i], if present, is the
 * default passed for element i, and an element written as null becomes null.
 */
public class GenericArrayParser<Y> implements Parser<Y[]> {
	protected final Class<Y> elementType;
	protected final Parser<Y> elementParser;
	/** Fewer elements than this is an error. */
	protected final int minLength;
	
	public GenericArrayParser(Class<Y> elementType, Parser<Y> elementParser, int minLength) {
		this.elementType = elementType;
		this.elementParser = elementParser;
		this.minLength = minLength;
	}
	
	@Override
	public Y[] parse(Class<Y[]> type, String str, Y[] ref) throws IllegalArgumentException {
		List<String> parts = split(str);
		if (parts.size() < minLength)
			throw new IllegalArgumentException("Expected at least " + minLength + " elements, got " + parts.size() + " in: " + str);
		@SuppressWarnings("unchecked")
		Y[] r = (Y[]) Array.newInstance(elementType, parts.size());
		for (int i = 0; i < r.length; i++) {
			String e = parts.get(i);
			r[i] = e.equals("null") ? null : elementParser.parse(elementType, e, ref != null && i < ref.length ? ref[i] : null);
		}
		return r;
	}
	
	/**
	 * Splits "[a, b, c]" into its trimmed elements. Commas inside quotes (where a backslash escapes
	 * the next character) or inside nested brackets do not split. "[]" gives no elements.
	 */
	public static List<String> split(String str) throws IllegalArgumentException {
		str = str.trim();
		int n = str.length();
		if (n < 2 || str.charAt(0) != '[' || str.charAt(n - 1) != ']')
			throw new IllegalArgumentException("Array must be enclosed in [ and ], got: " + str);
		ArrayList<String> r = new ArrayList<>();
		int depth = 0, start = 1;
		boolean quoted = false;
		for (int i = 1; i < n - 1; i++) {
			char c = str.charAt(i);
			if (quoted) {
				if (c == '\\') i++;
				else if (c == '"') quoted = false;
			} else if (c == '"') quoted = true;
			else if (c == '[') depth++;
			else if (c == ']') depth--;
			else if (c == ',' && depth == 0) {
				r.add(str.substring(start, i).trim());
				start = i + 1;
			}
		}
		String last = str.substring(start, n - 1).trim();
		if (!last.isEmpty() || !r.isEmpty()) r.add(last);
		return r;
	}
}
