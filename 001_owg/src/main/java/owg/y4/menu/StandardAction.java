/*
 * Lists the shared editing and navigation actions as templates, so that several plugins can each
 * register an Action under the same menu path and have MenuItems merge them into one entry. Each
 * constant holds a function that picks its parent menu out of a given RootMenu, a name, an order
 * within that menu, a default keystroke given as an AWT modifier mask and key code, and a
 * description. The Action(RootMenu, StandardAction) constructor reads these fields, so one
 * constant yields a separate Action in each plugin's tree.
 */
package owg.y4.menu;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Standard actions for the WIMP simulation, so different plugins can be wired
 * up at the menu level instead of the component level.
 */
public enum StandardAction {
	/**
	 * The parent is a function, not a stored menu, because each plugin builds its own RootMenu.
	 * Applied to that root it returns that tree's Navigate menu, so every plugin gets the path
	 * "./View/Navigate/Left" and gather() can match them.
	 */
	NAVIGATE_LEFT  (r -> r.navigate, "Left", 300, 0, KeyEvent.VK_LEFT, "Go to the left"),
	NAVIGATE_RIGHT (r -> r.navigate, "Right", 301, 0, KeyEvent.VK_RIGHT, "Go to the right"),
	NAVIGATE_UP    (r -> r.navigate, "Up", 302, 0, KeyEvent.VK_UP, "Go up"),
	NAVIGATE_DOWN  (r -> r.navigate, "Down", 303, 0, KeyEvent.VK_DOWN, "Go down"),
	
	/**
	 * Same arrow keys with the Alt mask, so each Keystroke differs from the plain navigation
	 * entries only in its modifier; orders 304 to 307 put them after those entries.
	 */
	FORCE_LEFT  (r -> r.navigate, "Force Left", 304, InputEvent.ALT_MASK, KeyEvent.VK_LEFT, "Go left, out of components that consume the regular navigation action"),
	FORCE_RIGHT (r -> r.navigate, "Force Right", 305, InputEvent.ALT_MASK, KeyEvent.VK_RIGHT, "Go right, out of components that consume the regular navigation action"),
	FORCE_UP    (r -> r.navigate, "Force Up", 306, InputEvent.ALT_MASK, KeyEvent.VK_UP, "Go up, out of components that consume the regular navigation action"),
	FORCE_DOWN  (r -> r.navigate, "Force Down", 307, InputEvent.ALT_MASK, KeyEvent.VK_DOWN, "Go down, out of components that consume the regular navigation action"),
	
	/**
	 * Shift variants, with orders continuing from 308 so they sort after the Force group in
	 * Navigate.
	 */
	SELECT_LEFT  (r -> r.navigate, "Select Left", 308, InputEvent.SHIFT_MASK, KeyEvent.VK_LEFT, "Go left while adding to the selection"),
	SELECT_RIGHT (r -> r.navigate, "Select Right", 309, InputEvent.SHIFT_MASK, KeyEvent.VK_RIGHT, "Go right while adding to the selection"),
	SELECT_UP    (r -> r.navigate, "Select Up", 310, InputEvent.SHIFT_MASK, KeyEvent.VK_UP, "Go up while adding to the selection"),
	SELECT_DOWN  (r -> r.navigate, "Select Down", 311, InputEvent.SHIFT_MASK, KeyEvent.VK_DOWN, "Go down while adding to the selection"),
	
	NAVIGATE_HOME (r -> r.navigate, "Home", 350, 0, KeyEvent.VK_HOME, "Go to the start of the line"),
	NAVIGATE_END  (r -> r.navigate, "End", 351, 0, KeyEvent.VK_END, "Go to the end of the line"),
	
	NAVIGATE_PGUP    (r -> r.navigate, "Page Up", 352, 0, KeyEvent.VK_PAGE_UP, "Go to the previous page"),
	NAVIGATE_PGDN    (r -> r.navigate, "Page Down", 353, 0, KeyEvent.VK_PAGE_DOWN, "Go to the next page"),

	NAVIGATE_WORD_LEFT  (r -> r.navigate, "Previous Word", 354, InputEvent.CTRL_MASK, KeyEvent.VK_LEFT, "Go to the previous word boundary"),
	NAVIGATE_WORD_RIGHT (r -> r.navigate, "Next Word", 355, InputEvent.CTRL_MASK, KeyEvent.VK_RIGHT, "Go to the next word boundary"),

	SELECT_HOME (r -> r.navigate, "Select Home", 360, InputEvent.SHIFT_MASK, KeyEvent.VK_HOME, "Go to the start of the line, adding to the selection"),
	SELECT_END  (r -> r.navigate, "Select End", 361, InputEvent.SHIFT_MASK, KeyEvent.VK_END, "Go to the end of the line, adding to the selection"),

	SELECT_PGUP    (r -> r.navigate, "Select Page Up", 362, InputEvent.SHIFT_MASK, KeyEvent.VK_PAGE_UP, "Go to the previous page, adding to the selection"),
	SELECT_PGDN    (r -> r.navigate, "Select Page Down", 363, InputEvent.SHIFT_MASK, KeyEvent.VK_PAGE_DOWN, "Go to the next page, adding to the selection"),

	/**
	 * Modifiers combine with bitwise OR, so Shift plus Ctrl becomes a single mask that is passed
	 * whole to Keystroke.
	 */
	SELECT_WORD_LEFT  (r -> r.navigate, "Select Word L", 364, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK, KeyEvent.VK_LEFT, "Go to the previous word boundary, adding to the selection"),
	SELECT_WORD_RIGHT (r -> r.navigate, "Select Word R", 365, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK, KeyEvent.VK_RIGHT, "Go to the next word boundary, adding to the selection"),

	DELETE     (r -> r.edit, "Delete", 250, 0, KeyEvent.VK_DELETE, "Delete the current selection"),
	SELECT_ALL (r -> r.edit, "Select All", 200, InputEvent.CTRL_MASK, KeyEvent.VK_A, "Select everything"),
	/**
	 * A key code of 0 means no default shortcut: the Action constructor creates a Keystroke only
	 * when defaultKeycode is non-zero, so this action gets none.
	 */
	SELECT_NONE(r -> r.edit, "Select None", 201, 0, 0, "Deselect everything"),
	
	/**
	 * These orders overlap with Select All and Select None, but those are children of Edit and
	 * these of Navigate, and order ranks items only among one parent's children.
	 */
	TRIGGER(r -> r.navigate, "Trigger", 200, 0, KeyEvent.VK_SPACE, "Trigger the default action of the selected item"),
	CONFIRM(r -> r.navigate, "Confirm", 201, 0, KeyEvent.VK_ENTER, "Apply the current value(s), or trigger the default action of the selected item"),
	TEXT_CONFIRM(r -> r.navigate, "Text Confirm", 202, InputEvent.CTRL_MASK, KeyEvent.VK_ENTER, "Alternative confirm action specific to text input boxes"),
	CANCEL  (r -> r.navigate, "Cancel", 203, 0, KeyEvent.VK_ESCAPE, "Cancel the current operation"),
	
	/**
	 * Orders 0 and 1 put Undo and Redo first in Edit, ahead of Select All at 200, Delete at 250
	 * and the clipboard group from 300.
	 */
	UNDO     (r -> r.edit, "Undo", 0, InputEvent.CTRL_MASK, KeyEvent.VK_Z, "Undo the last edit"),
	REDO     (r -> r.edit, "Redo", 1, InputEvent.CTRL_MASK, KeyEvent.VK_Y, "Redo the last edit"),
	
	CUT      (r -> r.edit, "Cut", 300, InputEvent.CTRL_MASK, KeyEvent.VK_X, "Copy the selection to the clipboard, then delete it"),
	COPY     (r -> r.edit, "Copy", 310, InputEvent.CTRL_MASK, KeyEvent.VK_C, "Copy the selection to the clipboard"),
	PASTE    (r -> r.edit, "Paste", 320, InputEvent.CTRL_MASK, KeyEvent.VK_V, "Paste items from the clipboard");
	
	/**
	 * The possible values of the enum
	 */
	public static List<StandardAction> VALUES = Collections.unmodifiableList(Arrays.asList(values()));

	
	/**
	 * Method to query and return the parent menu
	 */
	public final Function<RootMenu, Menu> getParent;

	/**
	 * The name of the action
	 */
	public final String name;

	/**
	 * The description
	 */
	public final String description;

	/**
	 * The modifier mask for the default keystroke
	 */
	public final int defaultModifierMask;

	/**
	 * The keycode for the default keystroke
	 */
	public final int defaultKeycode;
	
	/**
	 * The order hint in the parent menu to the Action's constructor when registering
	 * the standard action
	 */
	public final double order;

	/**
	 * Delegates with a null description; MenuItems.getStatus then shows only the name and any
	 * hotkey.
	 */
	private StandardAction(Function<RootMenu, Menu> getParent, String name, double order, int defaultModifierMask, int defaultKeycode) {
		this(getParent, name, order, defaultModifierMask, defaultKeycode, null);
	}

	/**
	 * Name is later turned into a path name in which any '/' becomes '_'.
	 */
	private StandardAction(Function<RootMenu, Menu> getParent, String name, double order, int defaultModifierMask, int defaultKeycode, String description) {
		this.getParent = getParent;
		this.name = name;
		this.order = order;
		this.defaultModifierMask = defaultModifierMask;
		this.defaultKeycode = defaultKeycode;
		this.description = description;
	}

	/**
	 * Returns the display name rather than the constant name, so VALUES shows entries such as
	 * "Select All".
	 */
	@Override
	public String toString() {
		return name;
	}

}
