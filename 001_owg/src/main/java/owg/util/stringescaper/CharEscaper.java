package owg.util.stringescaper;

/**
 * Escapes characters as escapeChar followed by a code character, e.g. a newline as \n. The escape
 * character itself is escaped by doubling it.
 */
public class CharEscaper {
	protected final char escapeChar;
	protected final char[] codes, raws;

	/**
	 * @param pairs (code, raw) pairs: raw is written as escapeChar followed by code
	 */
	public CharEscaper(char escapeChar, char... pairs) {
		if (pairs.length % 2 != 0) throw new IllegalArgumentException("Odd number of pair characters");
		this.escapeChar = escapeChar;
		codes = new char[pairs.length / 2];
		raws = new char[pairs.length / 2];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = pairs[2 * i];
			raws[i] = pairs[2 * i + 1];
		}
	}

	protected static int indexOf(char[] a, char c) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == c) return i;
		return -1;
	}

	public String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int k = indexOf(raws, c);
			if (c == escapeChar) sb.append(escapeChar).append(escapeChar);
			else if (k >= 0) sb.append(escapeChar).append(codes[k]);
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Reverses escape. An escape character followed by an unknown code yields the code itself, and
	 * one at the very end is kept.
	 */
	public String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == escapeChar && i + 1 < s.length()) {
				char code = s.charAt(++i);
				int k = indexOf(codes, code);
				sb.append(code != escapeChar && k >= 0 ? raws[k] : code);
			} else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the index of the first c at or after from that is not part of an escape sequence, or -1
	 */
	public int find(String s, char c, int from) {
		for (int i = from; i < s.length(); i++) {
			char x = s.charAt(i);
			if (x == escapeChar) i++;
			else if (x == c) return i;
		}
		return -1;
	}
}
