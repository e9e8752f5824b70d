package owg.shallowserializer;

/**
 * The parser {@link TypeParser} uses for a type: a registered parser if there is one, otherwise the
 * built-in form (primitives, String, enums, arrays, or a constructor taking a String).
 */
public class DefaultParser<T> implements Parser<T> {
	public final Class<T> type;
	
	public DefaultParser(Class<T> type) {
		this.type = type;
	}
	
	@Override
	public T parse(Class<T> type, String str, T ref) throws IllegalArgumentException {
		return TypeParser.parse(type == null ? this.type : type, str, ref);
	}
}
