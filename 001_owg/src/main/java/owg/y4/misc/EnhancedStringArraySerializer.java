/*
 * Writes and reads String arrays as a bracketed, comma-separated list of double-quoted strings,
 * passing each element through the same CharEscaper both ways. register installs one instance as
 * both parser and serializer for String[].
 */
package owg.y4.misc;

import java.util.ArrayList;

import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;
import owg.util.stringescaper.CharEscaper;

public class EnhancedStringArraySerializer implements Parser<String[]>, ShallowSerializer.ToString<String[]>{
	
	public static void register(){
		final EnhancedStringArraySerializer instance = new EnhancedStringArraySerializer();
		ShallowSerializer.registerInternalParser(String[].class, instance);
		ShallowSerializer.registerInternalSerializer(String[].class, instance);
	}
	
	protected CharEscaper esc = new CharEscaper('\\', '"', '"', 'n', '\n', 'r', '\r');
	
	@Override
	public String toString(String[] array){
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for(int i = 0; i < array.length; i++){
			if(i > 0) sb.append(", ");
			sb.append('"').append(esc.escape(array[i])).append('"');
		}
		sb.append(']');
		return sb.toString();
	}
	
	@Override
	public String[] parse(Class<String[]> type, String str, String[] ref) throws IllegalArgumentException{
		str = str.trim();
		if(str.isEmpty()) throw new IllegalArgumentException("Empty string");
		if(str.charAt(0) != '[') throw new IllegalArgumentException("String Array must start with [, got '" + str.charAt(0) + "' in string: " + str);
		ArrayList<String> out = new ArrayList<>();
		// Scans from just after '[' one character at a time; expectComma alternates between
		// wanting a quoted string and wanting a comma, and whitespace is skipped in either state.
		int s = 1;
		char sc;
		boolean expectComma = false;
		while(true){
			if(s >= str.length()) throw new IllegalArgumentException("String Array must end with ] in string: " + str);
			sc = str.charAt(s);
			if(Character.isWhitespace(sc)){ //Pass - skip
			}else if(sc == ']'){ //End
				return out.toArray(new String[out.size()]);
			}else if(expectComma){
				if(sc != ','){
					throw new IllegalArgumentException("Expected ',' or ']', got '" + sc + "' at position " + s + " in string: " + str);
				}
				expectComma = false;
			}else{
				if(sc != '"'){
					throw new IllegalArgumentException("Expected '\"' or ']', got '" + sc + "' at position " + s + " in string: " + str);
				}
				// esc.find locates the closing quote from s + 1; s is set onto it and the s++
				// below steps past it. For ["a", "b"] the first string spans positions 1 to 3, and
				// scanning resumes at 4 expecting a comma.
				int e = esc.find(str, '"', s + 1);
				if(e == -1){
					throw new IllegalArgumentException("Missing end quote in string at position " + s + " in string: " + str);
				}
				out.add(esc.unescape(str.substring(s + 1, e)));
				expectComma = true;
				s = e;
			}
			s++;
		}
	}
	
}
