/*
 * Caches the wrapped lines and measured size of a text, so that repeated validate calls re-split
 * and re-measure only when the text, font, wrap width or margins change. validate() fills
 * brokenText and lineWidths for drawing, and textSize and layoutSize for layout. A separate
 * layoutText can set the size while a different text is drawn. drawText reads brokenText and
 * cachedFont, so validate must run before it.
 */
package owg.bastardgui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Objects;

public class HTextState {
	/**
	 * Bit flags for the presentation argument of drawText; they can be combined with OR.
	 */
	public static final int P_STRIKETHROUGH = 1;
	public static final int P_UNDERLINE = 2;
	
	public final HRoot root;
	
	public final Dimension textSize = new Dimension();
	public final Dimension layoutSize = new Dimension();
	
	protected int cachedHMargin;
	protected int cachedVMargin;
	protected int cachedMinHeight;
	protected int cachedMaxWidth;
	protected HFont cachedFont;
	protected String cachedLayoutText;
	protected String cachedText;
	/**
	 * Parallel to brokenText: entry i is the pixel width of line i, used for alignment and for
	 * underline length.
	 */
	public int[] lineWidths;
	public int widestLineWidth;
	public String[] brokenText;
	
	public HTextState(HRoot root) {
		this.root = root;
	}

	/**
	 * The wrap width passed to split is maxWidth minus hMargin, and any result of zero or less
	 * turns off word wrapping. For example, maxWidth 0 with hMargin 10 gives -10, so the text
	 * splits only at newlines. The final flag decides whether a change in layoutSize marks the
	 * root layout dirty.
	 */
	public void validate(HFont font, String text, String layoutText, int hMargin, int vMargin, int maxWidth, int minHeight, boolean markDirtyIfLayoutSizeChanged) {
		// Word wrap text if needed
		if (text == null) {
			if (cachedText != null) {
				brokenText = null;
				lineWidths = null;
				widestLineWidth = 0;
				cachedText = null;
			}
		} else if (!text.equals(cachedText) || !Objects.equals(font, cachedFont) || maxWidth != cachedMaxWidth || hMargin != cachedHMargin) {
			brokenText = split(text, font, maxWidth - hMargin);
			lineWidths = new int[brokenText.length];
			widestLineWidth = 0;
			for (int i = 0; i < brokenText.length;i++) {
				String s = brokenText[i];
				lineWidths[i] = font.stringWidth(s);
				widestLineWidth = Math.max(widestLineWidth, lineWidths[i]);
			}
			cachedText = text;
		}
		
		// Get layout size
		
		if (layoutText == null) layoutText = text;
		boolean textSizeChanged = false;
		if (layoutText == null) {
			cachedLayoutText = null;
			if (textSize.width != 0 || textSize.height != 0) {
				textSize.width = 0;
				textSize.height = 0;
				textSizeChanged = true;
			}
		} else if (!layoutText.equals(cachedLayoutText) || !Objects.equals(font, cachedFont) || maxWidth != cachedMaxWidth || hMargin != cachedHMargin) {
			// Get line widths and widest line width
			int width;
			int count;
			// This is an identity check. When layoutText is the same object that was just cached
			// as cachedText, such as when a null layoutText was replaced by text, the lines
			// already split above are reused; an equal but distinct string is split again.
			if (layoutText != cachedText) {
				String[] lines = split(layoutText, font, maxWidth - hMargin);
				width = 0;
				count = lines.length;
				for (String line : lines) {
					width = Math.max(width, font.stringWidth(line));
				}
			} else {
				width = widestLineWidth;
				count = brokenText.length;
			}
			
			int w = (int) Math.ceil(width);
			// Height is the line count times the font height; for example, 3 lines at 16 px give
			// 48.
			int h = count * font.getHeight();
			if (w != textSize.width || h != textSize.height) {
				textSize.width = w;
				textSize.height = h;
				textSizeChanged = true;
			}
			cachedLayoutText = layoutText;
		}
		// The font and max width are stored only after both cache checks above, because both
		// checks compare against the previous values.
		cachedFont = font;
		cachedMaxWidth = maxWidth;
		
		// The margins and minimum height are cached only inside this block. A margin change alone
		// still recomputes layoutSize even when textSize is unchanged.
		if (textSizeChanged
				|| cachedHMargin != hMargin
				|| cachedVMargin != vMargin
				|| cachedMinHeight != minHeight) {
			layoutSize.width = textSize.width + hMargin;
			// minHeight applies to the text height before vMargin is added. For example, a 24 px
			// icon, 16 px text and vMargin 4 give 28.
			layoutSize.height = Math.max(minHeight, textSize.height) + vMargin;
			cachedHMargin = hMargin;
			cachedVMargin = vMargin;
			cachedMinHeight = minHeight;
			if (markDirtyIfLayoutSizeChanged) root.markLayoutDirty();
		}
	}
	
	/**
	 * Split text such that it does not exceed the specified maximum width under the specified font. Word boundaries are considered.
	 * 
	 * @param text text to split.
	 * @param font font to render text width under.
	 * @param maxWidth maximum line width; if not positive, text is only split at line breaks.
	 * @return the resulting lines.
	 */
	protected String[] split(String text, HFont font, int maxWidth) {
		// The -1 limit keeps trailing empty strings, so "a\n" yields two lines: "a" and "".
		if (maxWidth <= 0) return text.split("\\n", -1);
		
		ArrayList<String> output = new ArrayList<>();
		
		int lineStartIndex = 0;
		int lastSpaceIndex = -1;

		// Text narrower than maxWidth and without line breaks is returned as a single entry.
		if (font.stringWidth(text) >= maxWidth || text.indexOf('\n') != -1) {
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == ' ') {
					lastSpaceIndex = i;
				}
				
				int lineEndIndex = -1;
				if (text.charAt(i) == '\n') {
					lineEndIndex = i;
				} else if (font.stringWidth(text.substring(lineStartIndex,  i + 1)) >= maxWidth) {
					// if none of the spaces since last line could fit, break at end.
					if (lastSpaceIndex == -1) {
						lineEndIndex = i;
					} else {
						lineEndIndex = lastSpaceIndex;
					}
				}
				
				if (lineEndIndex != -1) {
					output.add(text.substring(lineStartIndex, lineEndIndex));
					// After a break at a space or newline, that separator is dropped. After a
					// forced break mid-word, the next line starts at the overflowing character so
					// it is kept. For example, "hello world" broken at the space (index 5) gives
					// "hello" and a next line starting at index 6.
					if (lastSpaceIndex != lineEndIndex && text.charAt(lineEndIndex) != '\n') {
						lineStartIndex = lineEndIndex;
					} else {
						lineStartIndex = lineEndIndex + 1;
					}
					lastSpaceIndex = -1;
				}
			}
			
			// Whatever follows the last break becomes the final line, and it may be empty.
			output.add(text.substring(lineStartIndex, text.length()));
		} else {
			output.add(text);
		}
		
		return output.toArray(new String[output.size()]);
	}
	
	public FontMetrics metrics(Font currentFont) {
		return Toolkit.getDefaultToolkit().getFontMetrics(currentFont);
	}
	
	public void drawText(HGraphics g, int x, int y, int width, int height, double xAlign, double yAlign, HColor fgColor, int presentation) {
		g.setColor(fgColor);
		
		if (brokenText == null) return;

		int lineHeight = cachedFont.getHeight();
		
		// Get vertically aligned top left point
		int yOffset = y + (int) Math.ceil((height - textSize.height) * yAlign);
		
		boolean strike = (presentation & P_STRIKETHROUGH) != 0;
		boolean under = (presentation & P_UNDERLINE) != 0;
		
		for (int i = 0; i < brokenText.length; i++) {
			String s = brokenText[i];
			
			// Get horizontally aligned x offset
			int lineX = x + (int) ((width - lineWidths[i]) * xAlign);
			
			cachedFont.draw(g, s, lineX, yOffset);
			
			// The underline sits one pixel below the font baseline and spans exactly the measured
			// line width.
			if (under) g.drawLine(lineX, yOffset + cachedFont.getBaseline() + 1, lineX + lineWidths[i], yOffset + cachedFont.getBaseline() + 1);
			if (strike) g.drawLine(lineX, yOffset + cachedFont.getMidline(), lineX + lineWidths[i], yOffset + cachedFont.getMidline());

			yOffset += lineHeight;
		}
	}
}
