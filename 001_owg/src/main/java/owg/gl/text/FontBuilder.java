package owg.gl.text;

/**
 * Lays out text into a {@link Text}. A maxWidth of 0 or less means no wrapping, and a lineHeight
 * below 0 means {@link #getDefaultLineHeight()}.
 */
public interface FontBuilder
{
	/** The width of the widest line. */
	int getWidth(CharSequence str, int maxWidth);

	int getDefaultLineHeight();

	int getHeight(CharSequence str, int lineHeight, int maxWidth);

	/**
	 * Lays str out into output: prepare, one putChar per drawn glyph, then finish. An align of 0
	 * puts the start of the line or block at the origin, 0.5 centres it and 1 puts the end there.
	 */
	void build(Text output, CharSequence str, int lineHeight, int maxWidth, float halign, float valign);

	int getBaseline();
}
