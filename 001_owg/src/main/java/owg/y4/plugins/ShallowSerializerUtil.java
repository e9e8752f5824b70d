/*
 * Helpers for ShallowSerializer: a test for the "~" separator line, and registration of a text
 * format for a concrete List type built from a per-element serializer and parser.
 */
package owg.y4.plugins;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

import owg.shallowserializer.GenericArrayParser;
import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;
import owg.shallowserializer.ShallowSerializer.ToString;
import owg.shallowserializer.TerminationCondition;

public class ShallowSerializerUtil {

public static final String SERIALIZER_SEPARATOR_STRING="~";
/**
 * Matches a line whose content, ignoring surrounding whitespace, is exactly the separator, e.g. "
 * ~ ".
 */
public static final TerminationCondition<Object> SERIALIZER_SEPARATOR_CONDITION=
	state->state.getLine().trim().equals(SERIALIZER_SEPARATOR_STRING);
	
public static <Y,X extends List<Y>> void registerListSerializer(
	Class<X> type,
	Class<Y> elementType,
	ToString<Y> elementSerializer,
	Parser<Y> elementParser
) {
	ShallowSerializer.registerInternalSerializer(type,new ToString<X>() {
		@Override public String toString(X list) {
			// Produces bracketed, comma-space separated text: elements rendering as a and b give
			// "[a, b]", and an empty list gives "[]".
			StringBuilder sb=new StringBuilder();
			sb.append('[');
			for (int i=0;i<list.size();i++) {
				if (i!=0) sb.append(", ");
				sb.append(elementSerializer.toString(list.get(i)));
			}
			sb.append(']');
			return sb.toString();
		}
	});
	ShallowSerializer.registerInternalParser(type,new Parser<X>() {
		@Override public X parse(Class<X> type, String str, X ref)throws IllegalArgumentException{
			GenericArrayParser<Y> arrayParser=new GenericArrayParser<Y>(elementType,elementParser,0);
			@SuppressWarnings("unchecked")
			Y[] defaultValue=(Y[]) Array.newInstance(elementType,ref.size());
			@SuppressWarnings("unchecked")
			Class<Y[]> arrayType=(Class<Y[]>) defaultValue.getClass();
			ref.toArray(defaultValue);
			Y[] array=arrayParser.parse(arrayType,str,defaultValue);
			try {
				// The list type needs an accessible no-argument constructor; otherwise parsing
				// fails with IllegalArgumentException.
				X result=type.newInstance();
				result.addAll(Arrays.asList(array));
				return result;
			} catch (InstantiationException|IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	});
}

}
