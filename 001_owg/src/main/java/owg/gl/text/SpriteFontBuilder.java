package owg.gl.text;

/**
 * Lays out a monospaced font in which every character takes a charWidth by charHeight cell.
 */
public class SpriteFontBuilder implements FontBuilder {
	public interface Indexer {
		/** Return false to skip rendering the character. */
		public boolean getTexCoords(char ch, TexCoords result);
	}
	
	/**
	 * Maps ' ' to layer 0, '!' to 1 and so on, and leaves x0..y1 untouched so each layer is used
	 * whole.
	 */
	public final static Indexer defaultIndexer = (c, o) -> { o.z = c-' '; return true; };
	
	public class TexCoords {
		public float z = 0, x0 = 0, y0 = 0, x1 = 1, y1 = 1;
	}
	
	public final int charWidth;
	public final int charHeight;
	public final Indexer indexer;
	/**
	 * One TexCoords is reused for every character, and values from the previous call remain, so an
	 * Indexer must set every field it relies on.
	 */
	protected final TexCoords texCoords;

	
	public SpriteFontBuilder(int width, int height) {
		this(width, height, defaultIndexer);
	}

	public SpriteFontBuilder(int width, int height, Indexer indexer) {
		this.charWidth = width;
		this.charHeight = height;
		this.indexer = indexer;
		this.texCoords = new TexCoords();
	}
	
	
	/** Find the index of the end of the line when word wrapping the given
	 * string starting from lineStart and moving forward as long as there
	 * is room to fit characters in the maxWidth. The line end will either
	 * be the index of a newline character, the index of the last whitespace
	 * seen before running out of room, the index where room ran out,
	 * or the length of the string if the remaining text will fit. */
	protected int findLineEnd(CharSequence str, int lineStart, int maxWidth) {
		// A chkI of 0 means no break point has been seen. E.g. with charWidth 8, maxWidth 40 and
		// "ab cdef", 'e' would need 48, so the line ends at the space (2).
		int cx = 0, chkI = 0;
		for(int i=lineStart;i<str.length();i++) {
			char ch = str.charAt(i);
			if(ch == '\n') return i;
			if(cx + charWidth > maxWidth) {
				if(i == lineStart) return i + 1;
				if(chkI > 0) return chkI;
				return i;
			}
			if(Character.isWhitespace(ch)) chkI = i;
			cx += charWidth;
		}
		return str.length();
	}
	
	/**
	 * Skips the single whitespace or newline that ended the previous line. A mid-word break keeps
	 * its character for the next line.
	 */
	protected int findLineStart(CharSequence str, int i) {
		if(i == str.length()) return i;
		if(Character.isWhitespace(str.charAt(i))) return i + 1;
		else return i;
	}
	
	@Override
	public int getWidth(CharSequence str, int maxWidth) {
		// A maxWidth of 0 or less disables wrapping.
		if(maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
		int width = 0;
		for(int lineStart = 0;lineStart < str.length();) {
			int lineEnd = findLineEnd(str, lineStart, maxWidth);
			int lineWidth = (lineEnd-lineStart)*charWidth;
			if(lineWidth > width) width = lineWidth;
			lineStart = findLineStart(str, lineEnd);
		}
		return width;
	}

	@Override
	public int getDefaultLineHeight() {
		return charHeight;
	}
	
	@Override
	public int getHeight(CharSequence str, int lineHeight, int maxWidth) {
		if(lineHeight < 0) lineHeight = charHeight;
		if(maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
		return getHeightImpl(str, lineHeight, maxWidth);
	}
	
	protected int getHeightImpl(CharSequence str, int lineHeight, int maxWidth) {
		// A trailing newline adds no line, and empty text has height 0.
		int height = 0;
		for(int lineStart = 0;lineStart < str.length();) {
			int lineEnd = findLineEnd(str, lineStart, maxWidth);
			height += lineHeight;
			lineStart = findLineStart(str, lineEnd);
		}
		return height;
	}
	
	@Override
	public void build(Text output, CharSequence str, int lineHeight, int maxWidth, float halign, float valign) {
		if(maxWidth <= 0) maxWidth = Integer.MAX_VALUE;
		if(lineHeight < 0) lineHeight = charHeight;
		output.prepare(str.length());
		int lineEnd = findLineEnd(str, 0, maxWidth);
		int lineWidth = lineEnd*charWidth;
		
		int stringHeight = getHeightImpl(str, lineHeight, maxWidth);
		
		// An align of 0 puts the start of the line or block at the origin, 0.5 centres it, and 1
		// puts the end there.
		int cx = -(int)(lineWidth*halign);
		int cy = -(int)(stringHeight*valign);
		chars: for(int i=0;i<str.length();i++) {
			while(i == lineEnd) {
				// Move to next line
				i = findLineStart(str, i);
				if(i >= str.length()) break chars;
				lineEnd = findLineEnd(str, i, maxWidth);
				lineWidth = (lineEnd - i) * charWidth;
				cx = -(int)(lineWidth*halign);
				cy += lineHeight;
			}

			char ch = str.charAt(i);
			
			int x0 = cx;
			int y0 = cy;
			int x1 = x0 + charWidth;
			// The quad is always charHeight tall, whatever lineHeight spaces the lines by.
			int y1 = y0 + charHeight;
			// A character the indexer skips still takes up its cell.
			if(indexer.getTexCoords(ch, texCoords)) {
				output.putChar(str, i,
					texCoords.z,
					x0, y0, texCoords.x0, texCoords.y0,
					x1, y1, texCoords.x1, texCoords.y1
				);
			}
			
			cx += charWidth;
		}
		output.finish();
	}


	@Override
	public int getBaseline() {
		return charHeight;
	}

}
