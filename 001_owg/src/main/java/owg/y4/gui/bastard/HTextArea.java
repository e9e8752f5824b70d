/*
 * Implements an editable text field of one or more lines that paints itself, tracks a caret and a
 * selection anchor, and turns pointer presses, drags, typed characters and standard actions into
 * edits. Subclasses supply the stored text through getText and setText, while editing works on the
 * cached line array editText, which validateEditText refills whenever the area is not the root's
 * selected component. Every edit passes through insert, delete or joinLines, then editTextChanged
 * writes the lines back, re-clamps the caret and marks the surface dirty. Caret moves go through
 * setCaret or moveCaret, which keep the caret on valid positions and scroll it into view via
 * internalScroll.
 */
package owg.y4.gui.bastard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import owg.bastardgui.HColor;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDocumented;
import owg.bastardgui.HFont;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HPressable;
import owg.bastardgui.HRoot;
import owg.bastardgui.PointerButton;
import owg.util.math.Clamp;
import owg.y4.gui.workspace.Workspace;
import owg.y4.input.Keyboard;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;

/**
 * Abstract because the stored text lives in the subclass; editText is only a working copy of it.
 */
public abstract class HTextArea extends HComponent implements HPressable, HTickable, StandardActionHandler, HDocumented {
	//-- State --\\
	// Presentation
	public final Workspace workspace;
	/**
	 * Font used both for layout of the prototype text and for drawing and measuring the edit text.
	 */
	public HFont font;
	/**
	 * Sample text whose size, split on newlines, sets the preferred size; null gives room for a
	 * single empty line.
	 */
	public String prototypeText;
	/**
	 * A null background makes paintBackground skip the frame entirely.
	 */
	public HColor background = skin().color("TEXT_BG");
	public HColor foreground = skin().color("TEXT_FG");
	public HColor selectionBackground = skin().color("TEXT_SELECTION_BG");
	public HColor selectionForeground = skin().color("TEXT_SELECTION_FG");
	// Dimension calculation
	protected HFont cachedProtoFont;
	/**
	 * Together with cachedProtoFont and cachedExtraWidth, the inputs last used to compute
	 * cachedProtoSize, so the size is rebuilt only when one of them changes.
	 */
	protected String cachedProtoText;
	protected int cachedExtraWidth;
	protected Dimension cachedProtoSize;
	/**
	 * When set, overrides the prototype-based size completely.
	 */
	protected Dimension preferredSize = null;
	// Selection/caret state
	protected Point selectionMarker = new Point(0, 0);
	protected Point caret = new Point(0, 0);
	/**
	 * Working copy of the text as lines; null means it must be reloaded from getText.
	 */
	protected String[] editText = null;
	/**
	 * Stored as a pixel offset inside the text, so moving up or down keeps the same visual column
	 * across lines of different length.
	 */
	protected int maxTraverseX; // internal text X kept while traversing vertically; 0 when unset
	// Click selection
	protected long lastPressTime = Long.MIN_VALUE;
	protected int clickCount = 0;
	/**
	 * Set by a double or triple click as {line, start column, end column} of the selected term;
	 * drags then extend from that term instead of from a single point.
	 */
	protected int[] wordDrag;
	// Padding for edit text
	public Insets insets;
	// Content scroll state
	private Point internalScroll = new Point();
	// Other
	public boolean multiline = false;
	/**
	 * Pixel width of the drawn caret, also the right margin ensureCaretInView keeps free.
	 */
	public int caretWidth = 1;
	/**
	 * Extra width painted after each fully selected line so a selected line break is visible.
	 */
	public int newlineWidth = 4;

	//-- Lifecycle --\\
	public HTextArea(HRoot root, Workspace workspace, String prototypeText) {
		// Uses the skin's "TEXT" font when no font is given.
		this(root, workspace, root.skin.font("TEXT"), prototypeText);
	}
	public HTextArea(HRoot root, Workspace workspace, HFont font, String prototypeText) {
		super(root);
		this.workspace = workspace;
		this.font = font;
		// Default padding of 4 on each side around the text.
		this.insets = skin().insets(4);
		this.prototypeText = prototypeText;
	}

	//-- Accessors --\\
	@Override
	public Dimension getPreferredSize() {
		// An explicit size from setPreferredSize wins over the computed one.
		if (preferredSize != null)
			return preferredSize;
		// Room for either the caret or the newline mark past the widest line.
		int extraWidth = Math.max(caretWidth, newlineWidth);
		// Only recalculate if required
		if (!Objects.equals(cachedProtoFont, font) || !Objects.equals(prototypeText, cachedProtoText)
				|| cachedExtraWidth != extraWidth) {
			if (prototypeText != null) {
				String[] brokenProtoText = prototypeText.split("\\n", -1);
				int maxWidth = 0;
				for (String line : brokenProtoText) {
					int width = font.stringWidth(line);
					maxWidth = Math.max(maxWidth, width);
				}
				cachedProtoSize = new Dimension(insets.left + maxWidth + extraWidth + insets.right,
						font.getHeight() * brokenProtoText.length + insets.top + insets.bottom);
			} else {
				// Without prototype text the size fits one empty line plus the caret or newline
				// width.
				cachedProtoSize = new Dimension(insets.left + Math.max(caretWidth, newlineWidth) + insets.right,
						insets.top + font.getHeight() + insets.bottom);
			}
			cachedProtoFont = font;
			cachedProtoText = prototypeText;
			cachedExtraWidth = extraWidth;
		}
		return cachedProtoSize;
	}
	public void setPreferredSize(Dimension dim) {
		preferredSize = dim;
	}
	/**
	 * Splits a string into workable edit text lines, keeping
	 * trailing empty lines.
	 *
	 * @param text  The text to split.
	 * @return the String lines.
	 */
	protected String[] toLines(String text) {
		// Same split as for the prototype: "a\n" yields {"a", ""}, so a trailing newline becomes a
		// real empty line the caret can sit on.
		return text.split("\n", -1);
	}
	/**
	 * @return the point at the start of the selection, which may
	 *         occur before the caret.
	 */
	public Point getSelectionStart() {
		// Orders caret and marker by line first, then by column on a shared line, so the result is
		// the earlier of the two.
		Point r = new Point();
		if (caret.y < selectionMarker.y) {
			r.x = caret.x;
			r.y = caret.y;
		} else if (caret.y > selectionMarker.y) {
			r.x = selectionMarker.x;
			r.y = selectionMarker.y;
		} else {
			r.y = caret.y;
			r.x = Math.min(caret.x, selectionMarker.x);
		}
		return r;
	}
	/**
	 * @return the point at the end of the selection, which may
	 *         occur after the caret.
	 */
	public Point getSelectionEnd() {
		// Mirror of getSelectionStart, returning the later of caret and marker.
		Point r = new Point();
		if (caret.y < selectionMarker.y) {
			r.x = selectionMarker.x;
			r.y = selectionMarker.y;
		} else if (caret.y > selectionMarker.y) {
			r.x = caret.x;
			r.y = caret.y;
		} else {
			r.y = caret.y;
			r.x = Math.max(caret.x, selectionMarker.x);
		}
		return r;
	}

	//-- Events --\\
	protected void paintBackground(HGraphics g) {
		if (background != null) {
			g.setColor(this.background);
			skin().drawRectangle(this, g, 0, 0, bounds.width, bounds.height,
					this.background, this.foreground, getStateBits());
		}
	}

	public void invalidateEditText() {
		// Forces the next validateEditText to reload the lines from getText.
		this.editText = null;
	}
	protected void validateEditText() {
		// While the area is selected, the cached lines are authoritative and are not reloaded, so
		// edits in progress are not overwritten by the stored text.
		if (root.getSelected() != this || editText == null) {
			editText = getText();
			if (editText.length == 0)
				editText = new String[] { "" };
			// Stored text may have changed length, so caret and marker are pulled back into range.
			clampState();
		}
	}
	public void editTextChanged() {
		// Pushes the edited lines to the subclass, then re-clamps because setText may not store
		// the lines exactly as given.
		setText(editText);
		clampState();
		root.markSurfaceDirty();
	}
	public abstract String[] getText();
	public abstract void setText(String[] lines);

	@Override
	public void paint(HGraphics graphics) {
		// Lines must be loaded before any measuring or drawing below indexes editText.
		validateEditText();
		paintBackground(graphics);
		// Clips and translates to the padded content area; since getTextX and getTextY include the
		// insets, they are subtracted again when drawing inside this area.
		graphics.push(insets.left, insets.top,
				bounds.width - insets.left - insets.right,
				bounds.height - insets.top - insets.bottom);
		// The finally block guarantees the pushed clip is popped even if drawing throws.
		try {
			Point selectionStart = getSelectionStart();
			Point selectionEnd = getSelectionEnd();
			// The selection highlight is painted only while this area is the root's selected
			// component and the root has focus.
			if (root.getSelected() == this && root.focused && !selectionStart.equals(selectionEnd)) {
				for (int y = selectionStart.y; y <= selectionEnd.y; y++) {
					int ty = getTextY(y);
					int sx = 0;
					if (y == selectionStart.y) {
						sx = selectionStart.x;
					}
					int tsx = getTextX(sx, y);
					int ex = editText[y].length();
					// Lines other than the last selected one are highlighted past their end by
					// newlineWidth to show the line break is included.
					int eol = this.newlineWidth;
					if (y == selectionEnd.y) {
						ex = selectionEnd.x;
						eol = 0;
					}
					int tex = getTextX(ex, y) + eol;
					graphics.setColor(selectionBackground);
					graphics.fillRect(tsx - insets.left, ty - insets.top, tex - tsx, font.getHeight());
				}
			}
			int textX = internalScroll.x;
			int textY = internalScroll.y;
			// Bit 1 of getPresentation requests strike-through, bit 2 underline.
			int dec = getPresentation();
			boolean strike = (dec & 1) != 0;
			boolean under = (dec & 2) != 0;
			for (int y = 0; y < editText.length; y++) {
				int lineY = textY + y * font.getHeight();
				// Lines touched by the selection are drawn in up to three runs (before, inside,
				// after the selection) so the selected run can use selectionForeground.
				if (root.getSelected() == this && root.focused && y >= selectionStart.y && y <= selectionEnd.y) {
					int strikeY = lineY + font.getMidline();
					int baseY = lineY + font.getBaseline();
					int x = 0;
					if (y == selectionStart.y && selectionStart.x > 0) {
						graphics.setColor(foreground);
						String s0 = editText[y].substring(0, selectionStart.x);
						font.draw(graphics, s0, textX + x, lineY);
						int w = font.stringWidth(s0);
						if (strike)
							graphics.drawLine(textX, strikeY, textX + w, strikeY);
						if (under)
							graphics.drawLine(textX, baseY + 1, textX + w, baseY + 1);
						x += w;
					}
					graphics.setColor(selectionForeground);
					String s1 = editText[y].substring(y == selectionStart.y ? selectionStart.x : 0,
							y == selectionEnd.y ? selectionEnd.x : editText[y].length());
					font.draw(graphics, s1, textX + x, lineY);
					int w = font.stringWidth(s1);
					if (strike)
						graphics.drawLine(textX + x, strikeY, textX + x + w, strikeY);
					if (under)
						graphics.drawLine(textX + x, baseY + 1, textX + x + w, baseY + 1);
					x += w;
					if (y == selectionEnd.y && selectionEnd.x < editText[y].length()) {
						graphics.setColor(foreground);
						String s2 = editText[y].substring(selectionEnd.x);
						font.draw(graphics, s2, textX + x, lineY);
						w = font.stringWidth(s2);
						if (strike)
							graphics.drawLine(textX + x, strikeY, textX + x + w, strikeY);
						if (under)
							graphics.drawLine(textX + x, baseY + 1, textX + x + w, baseY + 1);
					}
				} else {
					graphics.setColor(foreground);
					font.draw(graphics, editText[y], textX, lineY);
				}
			}
			if (root.getSelected() == this && root.focused) {
				// The caret is filled in XOR mode with white so it inverts whatever lies beneath
				// it and stays visible on any colours.
				graphics.setColor(() -> Color.WHITE);
				graphics.setXORMode();
				graphics.fillRect(getTextX(caret) - insets.left, getTextY(caret) - insets.top,
						this.caretWidth, font.getHeight());
			}
		} finally {
			graphics.pop();
		}
	}

	public int getTextY(Point caretPos) {
		return getTextY(caretPos.y);
	}
	public int getTextY(int caretY) {
		// Screen Y of a line's top includes top padding and vertical scroll.
		return insets.top + internalScroll.y + getInternalTextY(caretY);
	}
	protected int getInternalTextY(int caretY) {
		return font.getHeight() * caretY;
	}
	public int getTextX(Point caretPos) {
		return getTextX(caretPos.x, caretPos.y);
	}
	public int getTextX(int caretX, int caretY) {
		validateEditText();
		// Screen X includes left padding and horizontal scroll; validates first because
		// getInternalTextX indexes editText.
		return insets.left + internalScroll.x + getInternalTextX(caretX, caretY);
	}
	protected int getInternalTextX(int caretX, int caretY) {
		// Pixel width of the text before the caret column on that line.
		return font.stringWidth(editText[caretY].substring(0, caretX));
	}
	public boolean isBetween(int lineNumber, int charPos, int startLineNumber, int startCharPos, int endLineNumber,
			int endCharPos) {
		// Range test with an inclusive start and exclusive end, both given as (line, column);
		// press widens the end by one so a click right at the selection end still counts.
		if (lineNumber >= startLineNumber && lineNumber <= endLineNumber) {
			boolean ret = true;
			if (lineNumber == startLineNumber) {
				ret &= charPos >= startCharPos;
			}
			if (lineNumber == endLineNumber) {
				ret &= charPos < endCharPos;
			}
			return ret;
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		validateEditText();
		// Validates first so the printed lines are current.
		return new StringBuilder(getClass().getSimpleName()).append(": \"").append(Arrays.toString(editText))
				.append("\"").toString();
	}

	//-- Library --\\
	protected void clampState() {
		// A caret past the last line moves to the end of the last line; one past a line's end is
		// pulled back to that end.
		if (caret.y >= editText.length) {
			caret.y = editText.length - 1;
			caret.x = editText[caret.y].length();
		} else if (caret.x >= editText[caret.y].length()) {
			caret.x = editText[caret.y].length();
		}
		if (selectionMarker.y >= editText.length) {
			selectionMarker.y = editText.length - 1;
			selectionMarker.x = editText[selectionMarker.y].length();
		} else if (selectionMarker.x >= editText[selectionMarker.y].length()) {
			selectionMarker.x = editText[selectionMarker.y].length();
		}
		// Scroll is reset and then recomputed from the caret, so after a text change the view
		// starts again from the top-left as far as the caret allows.
		internalScroll.setLocation(0, 0);
		ensureCaretInView();
	}
	protected void clearCaretAndSelectionState() {
		// Returns caret, anchor, vertical memory and scroll to the very start of the text.
		caret.x = 0;
		caret.y = 0;
		selectionMarker.x = 0;
		selectionMarker.y = 0;
		maxTraverseX = 0;
		internalScroll.setLocation(0, 0);
	}

	//-- Selectability --\\
	@Override
	protected boolean isSelectableImpl() {
		return true;
	}
	//-- Scrollable --\\
	@Override
	public boolean scroll(int x, int y, int direction) {
		validateEditText();
		// Scrolls by one line height per unit of direction, bounded between 0 and the negative
		// overflow. Example: line height 16, 10 lines (160 px) in a 100 px area gives a bound of
		// -60, so direction 1 from 0 goes to -16. If the text is shorter than the area the bound
		// is positive and the result stays 0.
		int internalHeight = bounds.height - insets.top - insets.bottom;
		int textHeight = font.getHeight() * editText.length;
		int newScrollY = Math.min(Math.max(internalScroll.y - font.getHeight() * direction,
				-(textHeight - internalHeight)), 0);
		if (newScrollY != internalScroll.y) {
			internalScroll.y = newScrollY;
			return true;
		} else {
			return false;
		}
	}

	//-- Presses --\\
	@Override
	public boolean press(PointerButton button, Point p) {
		// Only accept press if primary button
		if (button != PointerButton.PRIMARY_BUTTON)
			return false;
		validateEditText();
		// Press position converted to a (column, line) caret position.
		Point mouseCaret = getCaretForLocation(p.x, p.y);
		long time = System.currentTimeMillis();
		Point s = getSelectionStart();
		Point e = getSelectionEnd();
		// A press within 500 ms of the previous one and inside or at the end of the current
		// selection counts as a repeated click; any other press is a plain click.
		if (time < lastPressTime + 500 && isBetween(mouseCaret.y, mouseCaret.x, s.y, s.x, e.y, e.x + 1)) {
			// Multiple clicks
			clickCount++;
			int sX, eX;
			// Second click selects the run of letters and digits around the press. Example: "foo
			// bar" clicked at column 5 scans back to 4 and forward to 7, selecting "bar". On a
			// non-word character nothing extra is selected.
			if (clickCount == 1) {
				// Double click
				if (caret.x < editText[caret.y].length()
						&& Character.isLetterOrDigit(editText[caret.y].charAt(caret.x))) {
					// Select word
					for (sX = mouseCaret.x; sX > 0 && Character.isLetterOrDigit(editText[mouseCaret.y].charAt(sX - 1)); sX--)
						;
					for (eX = mouseCaret.x + 1; eX < editText[mouseCaret.y].length()
							&& Character.isLetterOrDigit(editText[mouseCaret.y].charAt(eX)); eX++)
						;
				} else {
					sX = mouseCaret.x;
					eX = mouseCaret.x;
				}
			} else if (clickCount == 2) {
				// Triple click
				// Select line
				sX = 0;
				// Third click selects the whole line, without its newline.
				eX = editText[mouseCaret.y].length();
			} else {
				// Too many clicks?
				sX = mouseCaret.x;
				eX = mouseCaret.x;
				// A fourth click falls back to a point selection and restarts the count.
				clickCount = 0;
			}
			// Term-select
			this.wordDrag = new int[] { mouseCaret.y, sX, eX };
			// First call sets both anchor and caret at the term start, the second moves only the
			// caret, leaving the term selected.
			setCaret(sX, mouseCaret.y, false);
			setCaret(eX, mouseCaret.y, true);
		} else {
			// Simple click
			setCaret(mouseCaret.x, mouseCaret.y, false);
			clickCount = 0;
			this.wordDrag = null;
		}
		// Recorded for every press so the next press can be judged as a repeat.
		lastPressTime = time;
		return true;
	}
	@Override
	public boolean release(PointerButton button, boolean hover) {
		// Releases are not consumed; all pointer work happens on press and drag.
		return false;
	}
	public boolean confirm() {
		return false;
	}
	public boolean cancel() {
		return false;
	}

	//-- Clicks --\\
	@Override
	public boolean trigger() {
		return false;
	}
	@Override
	public boolean hover(Point p) {
		return false;
	}

	//-- Drags --\\
	@Override
	public boolean drag(PointerButton button, Point p) {
		// Only the primary button extends the selection.
		if (button != PointerButton.PRIMARY_BUTTON)
			return false;
		Point mouseCaret = getCaretForLocation(p.x, p.y);
		// Only reacts when the caret would actually move, which avoids repaints for drags within
		// one character.
		if (!mouseCaret.equals(caret)) {
			if (this.wordDrag != null) {
				// Dragging above the term line anchors at the term end so the whole term stays
				// selected while extending upward.
				if (mouseCaret.y < this.wordDrag[0]) {
					setCaret(this.wordDrag[2], this.wordDrag[0], false);
					setCaret(mouseCaret.x, mouseCaret.y, true);
				} else if (mouseCaret.y > this.wordDrag[0]) {
					setCaret(this.wordDrag[1], this.wordDrag[0], false);
					setCaret(mouseCaret.x, mouseCaret.y, true);
				} else if (mouseCaret.x < (this.wordDrag[1] + this.wordDrag[2]) / 2) {
					setCaret(this.wordDrag[2], this.wordDrag[0], false);
					setCaret(Math.min(mouseCaret.x, this.wordDrag[1]), this.wordDrag[0], true);
				} else {
					setCaret(this.wordDrag[1], this.wordDrag[0], false);
					setCaret(Math.max(mouseCaret.x, this.wordDrag[2]), this.wordDrag[0], true);
				}
			} else {
				setCaret(mouseCaret.x, mouseCaret.y, true);
			}
			return true;
		}
		return false;
	}
	public Point getCaretForLocation(int x, int y) {
		validateEditText();
		// Converts component coordinates to text-internal ones by removing padding and scroll.
		return getCaretForInternalLocation(x - insets.left - internalScroll.x, y - insets.top - internalScroll.y);
	}
	protected Point getCaretForInternalLocation(int x, int y) {
		Point mouseCaret = new Point();
		int lineHeight = font.getHeight();
		// Integer division by line height picks the line under the point.
		mouseCaret.y = Clamp.clampH(y / lineHeight, 0, editText.length);
		String line = editText[mouseCaret.y];
		mouseCaret.x = 0;
		StringBuilder sb = new StringBuilder();
		int x0 = 0;
		// A character is counted as passed when the point lies beyond the middle of its glyph.
		// Example: with 10 px glyphs, x = 14 passes the first (midpoint 5) but not the second
		// (midpoint 15), giving column 1.
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			sb.append(c);
			int x1 = font.stringWidth(sb.toString());
			if (x < (x0 + x1) / 2) {
				break;
			}
			mouseCaret.x++;
			x0 = x1;
		}
		return mouseCaret;
	}

	//-- Caret --\\
	public void setCaret(int x, int y, boolean drag) {
		// Out-of-range coordinates are clamped: y to the existing lines first, then x to that
		// line's length.
		validateEditText();
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		if (y >= editText.length)
			y = editText.length - 1;
		if (x > editText[y].length())
			x = editText[y].length();
		caret.setLocation(x, y);
		if (!drag) {
			// Without drag the anchor follows the caret, collapsing the selection.
			selectionMarker.setLocation(caret);
		}
		// Any explicit caret placement forgets the remembered vertical-travel X.
		maxTraverseX = 0;
		ensureCaretInView();
		root.markSurfaceDirty();
	}
	/**
	 * dx of -1/1 moves one character, -2/2 one word, below -2 or above 2 to the line start or end;
	 * dy of -1/1 moves one line, below -1 or above 1 to the start or end of the whole text.
	 * Returns whether anything changed.
	 */
	public boolean moveCaret(int dx, int dy, boolean drag) {
		validateEditText();
		boolean ret = true;
		// X axis
		if (dx == -1) {
			// Moving left from column 0 wraps to the end of the previous line; at the very start
			// nothing moves.
			if (caret.x <= 0) {
				if (caret.y <= 0) {
					ret = false;
				} else {
					caret.y--;
					caret.x = editText[caret.y].length();
				}
			} else {
				caret.x--;
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dx == 1) {
			// Moving right past a line end wraps to the start of the next line.
			if (caret.x >= editText[caret.y].length()) {
				if (caret.y >= editText.length - 1) {
					ret = false;
				} else {
					caret.y++;
					caret.x = 0;
				}
			} else {
				caret.x++;
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dx == -2) {
			// Steps back over non-word characters until at least one letter or digit has been
			// passed, then stops just after the first non-word character found. Example: "foo bar"
			// with caret at 7 ends at column 4. Crossing a line break counts as a non-word
			// character.
			boolean hasLetterDigit = false;
			Point lastCaret = new Point(caret);
			while (true) {
				boolean isLetterDigit;
				if (caret.x <= 0) {
					if (caret.y <= 0) {
						break;
					} else {
						caret.y--;
						caret.x = editText[caret.y].length();
						isLetterDigit = false;
					}
				} else {
					caret.x--;
					isLetterDigit = Character.isLetterOrDigit(editText[caret.y].charAt(caret.x));
				}
				if (isLetterDigit) {
					hasLetterDigit = true;
				} else if (hasLetterDigit) {
					caret.setLocation(lastCaret);
					break;
				}
				lastCaret.setLocation(caret);
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dx == 2) {
			// Steps forward until the character under the caret is a non-word character after at
			// least one word character. Example: "f" caret at 1 in "foo bar" stops at 3; from 3 it
			// stops at 7.
			boolean hasLetterDigit = caret.x < editText[caret.y].length()
					? Character.isLetterOrDigit(editText[caret.y].charAt(caret.x))
					: false;
			while (true) {
				if (caret.x >= editText[caret.y].length()) {
					if (caret.y >= editText.length - 1) {
						break;
					} else {
						caret.y++;
						caret.x = 0;
					}
				} else {
					caret.x++;
				}
				boolean isLetterDigit = caret.x < editText[caret.y].length()
						? Character.isLetterOrDigit(editText[caret.y].charAt(caret.x))
						: false;
				if (isLetterDigit) {
					hasLetterDigit = true;
					continue;
				} else if (hasLetterDigit) {
					break;
				}
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dx < -2) {
			if (caret.x <= 0) {
				ret = false;
			} else {
				caret.x = 0;
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dx > 2) {
			if (caret.x >= editText[caret.y].length()) {
				ret = false;
			} else {
				caret.x = editText[caret.y].length();
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		}
		// Y axis
		if (dy < -1) {
			// Returns false only when already at the very start, so the request is not reported as
			// handled.
			if (caret.x <= 0 && caret.y <= 0) {
				ret = false;
			} else {
				caret.x = 0;
				caret.y = 0;
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dy > 1) {
			if (caret.x >= editText[editText.length - 1].length() && caret.y >= editText.length - 1) {
				ret = false;
			} else {
				caret.y = editText.length - 1;
				caret.x = editText[editText.length - 1].length();
			}
			this.maxTraverseX = 0; // Reset vertical traversal state
		} else if (dy == -1) {
			if (caret.y <= 0) {
				ret = false;
			} else {
				// The pixel X is remembered on the first vertical step only, so a sequence of up
				// and down moves returns to the original visual column; at column 0 it is
				// recomputed each step, which yields 0 again.
				if (this.maxTraverseX == 0) {
					this.maxTraverseX = getInternalTextX(caret.x, caret.y);
				}
				caret.y--;
				// The same hit test as for mouse clicks picks the nearest column on the new line.
				caret.x = getCaretForInternalLocation(this.maxTraverseX, getInternalTextY(caret.y)).x;
			}
		} else if (dy == 1) {
			if (caret.y >= editText.length - 1) {
				ret = false;
			} else {
				if (this.maxTraverseX == 0) {
					this.maxTraverseX = getInternalTextX(caret.x, caret.y);
				}
				caret.y++;
				caret.x = getCaretForInternalLocation(this.maxTraverseX, getInternalTextY(caret.y)).x;
			}
		}
		// A non-drag move collapses an existing selection to the new caret and counts as a change
		// even if the caret itself could not move, so the selection is cleared and repainted.
		if (!drag && !isSelectionEmpty()) {
			selectionMarker.setLocation(caret);
			ret = true;
		}
		// These assertions run only when Java assertions are enabled.
		sanity();
		if (ret) {
			ensureCaretInView();
			root.markSurfaceDirty();
			return true;
		}
		return false;
	}
	protected void sanity() {
		String[] names = { "caret", "selectionMarker" };
		Point[] values = { caret, selectionMarker };
		for (int i = 0; i < 2; i++) {
			// Invariant for both caret and anchor: non-negative, on an existing line and at most
			// at that line's end.
			assert values[i].x >= 0 : names[i] + ".x must be >= 0, was " + values[i].x;
			assert values[i].y >= 0 : names[i] + ".y must be >= 0, was " + values[i].y;
			assert values[i].y < editText.length
					: names[i] + ".y must be < " + editText.length + ", was " + values[i].y;
			assert values[i].x <= editText[values[i].y].length()
					: names[i] + ".x must be <= " + editText[values[i].y].length() + ", was " + values[i].x;
		}
	}
	public void insert(String substring) {
		validateEditText();
		// Typing over a selection replaces it.
		if (!isSelectionEmpty()) {
			delete();
		}
		if (!multiline) {
			// A single-line area drops newline characters before inserting.
			substring = substring.replaceAll("\n", "");
		}
		// Lines before and after the caret line are taken from the current array before editText
		// is replaced below.
		List<String> preList = Arrays.asList(editText).subList(0, caret.y);
		List<String> postList = Arrays.asList(editText).subList(caret.y + 1, editText.length);
		String prefix = editText[caret.y].substring(0, caret.x);
		String suffix = editText[caret.y].substring(caret.x);
		String[] substrings = toLines(substring);
		substrings[0] = prefix + substrings[0];
		// The new caret column is the length of the last inserted piece, taken before the suffix
		// is appended. Example: ["ab","cd"], caret (1,0), insert "X\nY" gives ["aX","Yb","cd"]
		// with the caret at (1,1).
		int caretX = substrings[substrings.length - 1].length();
		substrings[substrings.length - 1] = substrings[substrings.length - 1] + suffix;
		ArrayList<String> newLines = new ArrayList<>(preList.size() + postList.size() + substrings.length);
		newLines.addAll(preList);
		newLines.addAll(Arrays.asList(substrings));
		newLines.addAll(postList);
		editText = newLines.toArray(new String[newLines.size()]);
		// The caret moves down one line for each newline inserted.
		int caretY = caret.y + substrings.length - 1;
		setCaret(caretX, caretY, false);
		editTextChanged();
	}
	public void delete() {
		validateEditText();
		if (!isSelectionEmpty()) {
			Point selectionStart = getSelectionStart();
			Point selectionEnd = getSelectionEnd();
			ArrayList<String> newLines = new ArrayList<>();
			// Lines before and after the selection are copied; the selected span is replaced by
			// one line joining the text before the start with the text after the end, then y skips
			// past the span. Example: selection (2,0)-(1,1) on ["abc","def"] gives ["abef"].
			for (int y = 0; y < editText.length;) {
				if (y < selectionStart.y) {
					newLines.add(editText[y]);
					y++;
				} else if (y > selectionEnd.y) {
					newLines.add(editText[y]);
					y++;
				} else {
					newLines.add(editText[selectionStart.y].substring(0, selectionStart.x)
							+ editText[selectionEnd.y].substring(selectionEnd.x));
					y = selectionEnd.y + 1;
				}
			}
			editText = newLines.toArray(new String[newLines.size()]);
			// The caret lands where the selection started, with the selection collapsed.
			setCaret(selectionStart.x, selectionStart.y, false);
		} else if (caret.x == editText[caret.y].length()) {
			// At a line end, deleting joins the next line onto this one; on the last line
			// joinLines does nothing.
			joinLines(caret.y, caret.y + 1);
		} else {
			// Otherwise the single character right of the caret is removed.
			StringBuilder sb = new StringBuilder();
			sb.append(editText[caret.y], 0, caret.x);
			sb.append(editText[caret.y], caret.x + 1, editText[caret.y].length());
			editText[caret.y] = sb.toString();
		}
		maxTraverseX = 0; // NOT setCaret - caret unchanged
		// Deletion can shrink the text, so scroll is pulled back within the new content.
		clampInternalScroll();
		editTextChanged();
	}
	protected void ensureCaretInView() {
		// Before layout assigns bounds there is no viewport to scroll.
		if (this.bounds == null)
			return;
		Dimension internalSize = this.bounds.getSize();
		internalSize.width -= insets.left + insets.right;
		internalSize.height -= insets.top + insets.bottom;
		float x = getInternalTextX(caret.x, caret.y) + this.internalScroll.x;
		float y = getInternalTextY(caret.y) + this.internalScroll.y;
		// The horizontal margin is the caret width and the vertical one a full line height, so the
		// caret and its whole line fit in view.
		float hpad = this.caretWidth;
		float vpad = this.font.getHeight();
		boolean mod = false;
		if (x < 0) {
			this.internalScroll.x -= x;
			x = 0;
			mod = true;
		}
		// Example: a 100 px wide area, caret width 1 and caret at internal X 150 with scroll 0
		// exceeds 99, so scroll.x becomes -51.
		if (x > internalSize.width - hpad) {
			this.internalScroll.x -= x - (internalSize.width - hpad);
			mod = true;
		}
		if (y < 0) {
			this.internalScroll.y -= y;
			y = 0;
			mod = true;
		}
		if (y > internalSize.height - vpad) {
			this.internalScroll.y -= y - (internalSize.height - vpad);
			mod = true;
		}
		if (mod)
			this.root.markSurfaceDirty();
	}
	protected void clampInternalScroll() {
		Dimension internalSize = this.bounds.getSize();
		internalSize.width -= insets.left + insets.right;
		internalSize.height -= insets.top + insets.bottom;
		boolean mod = false;
		int textWidth = 0;
		for (String l : this.editText) {
			int width = this.font.stringWidth(l);
			textWidth = Math.max(textWidth, width);
		}
		// Content width includes room for the caret or newline mark past the longest line.
		textWidth += Math.max(this.caretWidth, this.newlineWidth);
		int textHeight = this.font.getHeight() * this.editText.length;
		// Scroll is kept between the negative overflow and zero; text smaller than the area always
		// gets zero.
		int newScrollX = Math.min(Math.max(this.internalScroll.x, -(textWidth - internalSize.width)), 0);
		if (newScrollX != this.internalScroll.x) {
			this.internalScroll.x = newScrollX;
			mod = true;
		}
		int newScrollY = Math.min(Math.max(this.internalScroll.y, -(textHeight - internalSize.height)), 0);
		if (newScrollY != this.internalScroll.y) {
			this.internalScroll.y = newScrollY;
			mod = true;
		}
		if (mod)
			this.root.markSurfaceDirty();
	}
	protected boolean isSelectionEmpty() {
		// Empty when caret and anchor coincide.
		return selectionMarker.equals(caret);
	}
	protected void joinLines(int lineNo1, int lineNo2) {
		// Joining a line with itself is rejected with a warning and no change.
		if (lineNo1 == lineNo2) {
			System.err.println("Warning: attempting to join the same line: " + lineNo1 + ", " + lineNo2);
			return;
		}
		// Order of the arguments does not matter; the lower line receives the text of the higher.
		if (lineNo1 > lineNo2) {
			int tmp = lineNo2;
			lineNo2 = lineNo1;
			lineNo1 = tmp;
		}
		// Out-of-range line numbers are silently ignored.
		if (lineNo1 < 0)
			return;
		if (lineNo2 >= editText.length)
			return;
		String[] oldLines = editText;
		// The new array is one line shorter: the merged text sits at lineNo1's index and lineNo2
		// is dropped.
		editText = new String[editText.length - 1];
		int index = 0;
		for (int oldIndex = 0; oldIndex < oldLines.length; oldIndex++) {
			if (oldIndex == lineNo1) {
				editText[index] = oldLines[lineNo1] + oldLines[lineNo2];
				index++;
			} else if (oldIndex == lineNo2) {
				// skip
			} else {
				editText[index] = oldLines[oldIndex];
				index++;
			}
		}
		// The caret is clamped into the shorter text; setCaret also collapses the selection.
		int caretY = Math.min(caret.y, editText.length - 1);
		this.setCaret(Math.min(editText[caretY].length(), caret.x), caretY, false);
	}

	//-- Clipboard and editing --\\
	@Override
	public boolean deselected() {
		// Losing selection is not consumed.
		return false;
	}
	public void paste() {
		try {
			// Requests the system clipboard as a string; anything that fails, including non-text
			// content, is printed and leaves the text unchanged.
			String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			if (data != null) {
				insert(data);
			}
		} catch (Exception err) {
			System.err.println("Warning: error in retrieving clipboard: ");
			err.printStackTrace();
		}
	}
	public void copy() {
		try {
			final String selectedText = getSelectedText();
			// An empty selection leaves the clipboard as it was.
			if (!selectedText.isEmpty()) {
				StringSelection ss = new StringSelection(selectedText);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
			}
		} catch (Exception err) {
			System.err.println(
					"Warning: error in setting clipboard with marks " + caret + ", " + selectionMarker + ":");
			err.printStackTrace();
		}
	}
	public void backspace() {
		// At the very start with no selection backspace does nothing.
		if (caret.x > 0 || caret.y > 0 || !isSelectionEmpty()) {
			// With no selection the caret first steps one character back (wrapping to the previous
			// line end), so delete then removes that character or joins the two lines; with a
			// selection only the selection is deleted.
			if (isSelectionEmpty()) {
				moveCaret(-1, 0, false);
			}
			delete();
		}
	}
	public void selectAll() {
		validateEditText();
		final int tY = editText.length - 1;
		final int tX = editText[tY].length();
		// Skips the work when everything is already selected with the anchor at the start and
		// caret at the end.
		if (selectionMarker.x != 0 || selectionMarker.y != 0 || caret.x != tX || caret.y != tY) {
			// Anchor at the start of the text, caret at the end of the last line.
			setCaret(0, 0, false);
			setCaret(tX, tY, true);
		}
	}
	public void selectNone() {
		// Re-placing the caret without drag moves the anchor onto it.
		setCaret(caret.x, caret.y, false);
	}
	public String getSelectedText() {
		validateEditText();
		Point selectionStart = getSelectionStart();
		Point selectionEnd = getSelectionEnd();
		StringBuilder sb = new StringBuilder();
		// Only the first line starts at the selection start column; later lines start at column 0
		// and every line but the last gets a newline.
		int sx = selectionStart.x;
		for (int y = selectionStart.y; y <= selectionEnd.y; y++) {
			boolean isEnd = y == selectionEnd.y;
			int ex = isEnd ? selectionEnd.x : editText[y].length();
			sb.append(editText[y].substring(sx, ex));
			if (!isEnd)
				sb.append('\n');
			sx = 0;
		}
		return sb.toString();
	}

	//-- Properties --\\
	public int getPresentation() {
		// Decoration bits for paint; 0 means neither strike-through nor underline.
		return 0;
	}
	public boolean isEditable() {
		// Editing follows the enabled state unless a subclass overrides it.
		return isEnabled();
	}

	//-- Keyboard --\\
	@Override
	public void tick(boolean popupOpen) {
		// Shows the text cursor while hovered in a focused root, even when not editable.
		if (root.focused && root.hover == this) {
			workspace.cursor = workspace.skin.cursors.text;
		}
		if (!isEditable())
			return;
		// Typed characters are handled in order, so a backspace after a letter in one tick removes
		// that letter.
		String typed = workspace.keyboard.typedString();
		for (int i = 0; i < typed.length(); i++) {
			char c = typed.charAt(i);
			if (Keyboard.isPrintableChar(c)) {
				insert(String.valueOf(c));
			} else if (c == '\n') {
				if (multiline) {
					insert("\n");
				}
			} else if (c == '\t') {
				// Tab inserts spaces up to the next multiple of 4 from the selection start column.
				// Example: column 6 gives alignment 2 and inserts 2 spaces, reaching column 8.
				int alignment = Math.min(caret.x, selectionMarker.x) % 4;
				char[] tab = new char[4 - alignment];
				Arrays.fill(tab, ' ');
				insert(new String(tab));
			} else if (c == '\b') {
				backspace();
			}
		}
	}
	@Override
	public boolean consumesCharacterInput(int modifierMask, int keycode) {
		// A single-line area declines Enter as character input; all other keys are claimed.
		if (!multiline && keycode == KeyEvent.VK_ENTER)
			return false;
		return true;
	}
	
	//-- StandardActionHandler --\\
	@Override
	public String testEnablement(StandardAction action, String defaultMessage) {
		// Returns null when the action is available, otherwise a message; navigation, selection
		// and copy are always available here.
		switch (action) {
		case NAVIGATE_LEFT:
		case NAVIGATE_RIGHT:
		case NAVIGATE_UP:
		case NAVIGATE_DOWN:
		case SELECT_LEFT:
		case SELECT_RIGHT:
		case SELECT_UP:
		case SELECT_DOWN:
		case NAVIGATE_HOME:
		case NAVIGATE_END:
		case NAVIGATE_PGUP:
		case NAVIGATE_PGDN:
		case NAVIGATE_WORD_LEFT:
		case NAVIGATE_WORD_RIGHT:
		case SELECT_HOME:
		case SELECT_END:
		case SELECT_PGUP:
		case SELECT_PGDN:
		case SELECT_WORD_LEFT:
		case SELECT_WORD_RIGHT:
		case SELECT_ALL:
		case SELECT_NONE:
		case COPY:
			return null;
		// Actions that change the text require isEditable.
		case DELETE:
		case CUT:
		case PASTE:
			if (isEditable())
				return null;
			else
				return "The selected text area is not editable.";
		case CONFIRM:
		case TEXT_CONFIRM:
		case CANCEL:
			if (isEnabled())
				return null;
			else
				return "The selected text area is disabled.";
		// Actions this area does not know keep the caller's default message.
		default:
			return defaultMessage;
		}
	}
	@Override
	public boolean handle(StandardAction action) {
		switch (action) {
		case NAVIGATE_LEFT:
			// Keyboard actions map onto moveCaret codes; the select variants pass drag = true to
			// keep the anchor.
			return moveCaret(-1, 0, false);
		case NAVIGATE_RIGHT:
			return moveCaret(1, 0, false);
		case NAVIGATE_UP:
			return moveCaret(0, -1, false);
		case NAVIGATE_DOWN:
			return moveCaret(0, 1, false);
		case SELECT_LEFT:
			return moveCaret(-1, 0, true);
		case SELECT_RIGHT:
			return moveCaret(1, 0, true);
		case SELECT_UP:
			return moveCaret(0, -1, true);
		case SELECT_DOWN:
			return moveCaret(0, 1, true);
		case NAVIGATE_HOME:
			return moveCaret(-3, 0, false);
		case NAVIGATE_END:
			return moveCaret(3, 0, false);
		case NAVIGATE_PGUP:
			// Page up and down use the dy codes that jump to the start or end of the whole text.
			return moveCaret(0, -2, false);
		case NAVIGATE_PGDN:
			return moveCaret(0, 2, false);
		case NAVIGATE_WORD_LEFT:
			return moveCaret(-2, 0, false);
		case NAVIGATE_WORD_RIGHT:
			return moveCaret(2, 0, false);
		case SELECT_HOME:
			return moveCaret(-3, 0, true);
		case SELECT_END:
			return moveCaret(3, 0, true);
		case SELECT_PGUP:
			return moveCaret(0, -2, true);
		case SELECT_PGDN:
			return moveCaret(0, 2, true);
		case SELECT_WORD_LEFT:
			return moveCaret(-2, 0, true);
		case SELECT_WORD_RIGHT:
			return moveCaret(2, 0, true);
		case DELETE:
			if (isEditable()) {
				delete();
				return true;
			}
			return false;
		case SELECT_ALL:
			selectAll();
			return true;
		case SELECT_NONE:
			selectNone();
			return true;
		case CONFIRM:
			// Plain CONFIRM applies only to single-line areas, where Enter is not consumed as
			// text; TEXT_CONFIRM works in both modes.
			if (isEnabled() && !multiline) {
				if (confirm())
					return true;
			}
			return false;
		case TEXT_CONFIRM:
			if (isEnabled()) {
				if (confirm())
					return true;
			}
			return false;
		case CANCEL:
			if (isEnabled()) {
				if (cancel())
					return true;
			}
			return false;
		case CUT:
			if (isEditable()) {
				// Copy must run before delete, which removes the selected text.
				copy();
				delete();
				return true;
			}
			return false;
		case COPY:
			copy();
			return true;
		case PASTE:
			if (isEditable()) {
				paste();
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	//-- HDocumented --\\
	@Override
	public boolean isDocumented() {
		// Counts as documented only when a description exists; the defaults here return null.
		if (getDescription() != null)
			return true;
		return false;
	}
	@Override
	public String getTitle() {
		return null;
	}
	@Override
	public HIcon getIcon() {
		return null;
	}
	@Override
	public String getDescription() {
		return null;
	}
}
