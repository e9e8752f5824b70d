/*
 * Shows the options of an HDropDownButton as a grid of PopupButton entries and writes the user's
 * choice back to that button. The constructor builds one PopupButton per index, places them row by
 * row and selects the entry for the current index. Selecting an entry changes the button's value
 * at once, so the button previews the option while the popup stays open. A click on an entry, a
 * click outside any pressable component, or Enter ends the edit through editDone; a secondary
 * click calls editCancelled. Each update also runs type-ahead search over the entry texts.
 * getBounds places the popup just below the button, or above it when there is no room.
 */
package owg.y4.gui.bastard;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HPressable;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HSelection;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.PointerButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.IntDiv;
import owg.util.math.Vec2D;
import owg.y4.input.Keyboard;

public class HDropDownPopup extends BastardPopup {
	
	public final HDropDownButton button;
	
	/**
	 * Grid entry bound to one option index of the owning drop-down button, with its icon and text
	 * copied from that index.
	 */
	protected class PopupButton extends HButton {
		public final int index;
		
		public PopupButton(int index) {
            super(HDropDownPopup.this.root, HDropDownPopup.this.button.getIcon(index), HDropDownPopup.this.button.getText(index), 4, 4, 4);
			this.index = index;
			xAlign = 0;
		}
		
		@Override
		protected boolean fire() {
			HDropDownPopup.this.destroy();
			button.setSelectedIndex(index);
			button.editDone();
			return false;
		}

		@Override
		public boolean secondary() {
			HDropDownPopup.this.destroy();
			button.editCancelled();
			return false;
		}

		/**
		 * Runs when the root selects this entry, whether by pointer, keyboard or type-ahead, so
		 * the button's value follows the highlighted entry before the edit is confirmed.
		 */
		@Override
		public HSelection selection(HSelection source) {
			if (button.getSelectedIndex() != index) {
				button.setSelectedIndex(index);
				button.root.markSurfaceDirty();
			}
			
			return super.selection(source);
		}
		
	}
	
	protected final ArrayList<PopupButton> items;
	protected final HSizedGrid list;
	
	public HDropDownPopup(HDropDownButton button) {
		this(button, 1, -1);
	}

	public HDropDownPopup(HDropDownButton button, int width, int height) {
        super(button.gui.getPlugin());
		this.button = button;
		int count = button.getUpperBound();
		// A height of -1 means enough rows for all entries plus one: for example, 5 entries in 1
		// column give ceilDiv(5, 1) + 1 = 6 rows.
		if (height == -1) {
            height = IntDiv.ceilDiv(count, width) + 1;
        }

		items = new ArrayList<>(count);
		list = new HSizedGrid(root, width, height);
		list.setInsets(0);
		list.xSpacing = 0;
		list.ySpacing = 0;
		int i = button.getSelectedIndex();
		PopupButton toSelect = null;
		int x = 0;
		int y = 0;
		// Entries are filled row by row: x moves right and wraps to the next row once it reaches
		// width.
		for (int j = 0; j < count; j++) {
			PopupButton b;
			list.add(b = new PopupButton(j), x, y);
			items.add(b);
			if (j == i) {
				toSelect = b;
			}
			
			x++;
			if (x >= width) {
				x = 0;
				y++;
			}
		}
		root.add(list);
		
		// toSelect stays null when the button's index matches no entry, for example -1, and then
		// nothing is preselected.
		if (toSelect != null) {
			root.select(toSelect, null);
		}
	}
	
	@Override
	protected BastardState createBState() {
		return new BastardState(workspace, root, true) {
			@Override
			protected void doMouseButtonsEvents(int mouseButton, PointerButton guiButton, Vec2D guiMouse) {
                                // A press that the root does not handle and that is not over an
                                // HPressable closes the popup and commits whatever entry is
                                // currently set on the button.
                                if (workspace.mouse.pressing(mouseButton) && !root.press(guiButton, (int) guiMouse.x, (int) guiMouse.y) && root.query((int) guiMouse.x, (int) guiMouse.y, c -> c instanceof HPressable) == null) {
                                    HDropDownPopup.this.destroy();
                                    button.editDone();
				}
				if (workspace.mouse.releasing(mouseButton)) {
					root.release(guiButton, (int) guiMouse.x, (int) guiMouse.y);
				}
			}
		};
	}
	
	
	/**
	 * Letters typed since the last pause, kept in lower case.
	 */
	public final StringBuilder typedText = new StringBuilder();
	
	/**
	 * Stays true while every typed letter equals the first one, which switches the search from
	 * prefix matching to cycling.
	 */
	public boolean samey = true;
	
	protected HScrollpane scrollPane = null;
	/**
	 * Starts at Long.MIN_VALUE so the first update always clears the typed text.
	 */
	public long lastTypeTime = Long.MIN_VALUE;

	@Override
	public void update(Transform2D transform, Vec2D workspaceSize, Vec2D workspaceMouse) {
		long time = System.currentTimeMillis();
		// More than 1000 ms without a printable key starts a new search.
		if (time > lastTypeTime + 1000) {
			typedText.setLength(0);
			samey = true;
		}
		String typedChars = workspace.keyboard.typedString();
        if (!typedChars.isEmpty()) {
            for (int i = 0; i < typedChars.length(); i++) {
            	    char c = typedChars.charAt(i);
            	    if (Keyboard.isPrintableChar(c)) {
                    c = Character.toLowerCase(c);

                    if (typedText.length() > 0 && c != typedText.charAt(0)) {
                        samey = false;
                    }

                    typedText.append(c);
                    lastTypeTime = time;

                    int index = button.getSelectedIndex();
                    // Cycling starts at the entry after the current one and checks the other size
                    // - 1 entries, so the current entry is never chosen again: with apple, avocado
                    // and banana and apple selected, "a" picks avocado, and a second "a" skips
                    // banana and wraps to apple.
                    if (samey) {
                        for (int k = 1; k < items.size(); k++) {
                            index = (index + 1) % items.size();
                            String text = items.get(index).getText();
                            if (text != null && text.length() > 0 && Character.toLowerCase(text.charAt(0)) == c) {
                                root.select(items.get(index), null);
                                break;
                            }
                        }
                    } else {
                        String typed = typedText.toString();
                        // The prefix search starts at the current entry itself, and at 0 when
                        // nothing is selected, so an entry that still matches the longer prefix
                        // stays selected.
                        index = Math.max(0, index);
                        for (int k = 0; k < items.size(); k++) {
                            String text = items.get(index).getText();
                            if (text != null && text.length() >= typedText.length() && text.substring(0, typedText.length()).equalsIgnoreCase(typed)) {
                                root.select(items.get(index), null);
                                break;
                            }
                            index = (index + 1) % items.size();
                        }
                    }
                } else {
                    // Enter presses the selected entry and returns at once, so super.update is
                    // skipped for that frame and any later characters are ignored.
                    if (c == '\n') {
                        HComponent s = root.getSelected();
                        if (s instanceof HPressable) {
                            ((HPressable) s).trigger();
                        }
                        return;
                    } else if (c == '\b') {
                        typedText.setLength(Math.max(0, typedText.length() - 1));
                    }
                }
            }
        }
		super.update(transform, workspaceSize, workspaceMouse);
	}

	@Override
	public boolean consumesCharacterInput(int modifierMask, int keycode) {
        // Claims every key except Enter.
        if (keycode != KeyEvent.VK_ENTER) {
            return true;
        }
        return false;
	}

	@Override
	public Rectangle2D getBounds(Vec2D workspaceSize) {
		// pb holds two points, (minX, minY) and (maxX, maxY): the button's root-space rectangle is
		// mapped through the GUI's root transform and then from normalized device coordinates into
		// workspace coordinates.
		Rectangle b = button.rootBounds();
		float[] pb = new float[]{ (float) b.getMinX(), (float) b.getMinY(), (float) b.getMaxX(), (float) b.getMaxY() };
		button.gui.rootTransform.getTransform().transform(pb, 0, pb, 0, 2);
		workspace.ndcToWorkspace(pb, 0, 2);
		
		Dimension size = root.getPreferredSize();
		// The list is moved into a scroll pane only once, the first time its height exceeds the
		// workspace; the non-null scrollPane stops this from happening again.
		if (size.height > (int) workspaceSize.y && scrollPane == null) {
			// shove it into a scroll pane !!!
			root.remove(list);
			scrollPane = new HScrollpane(root, size.width, size.height);
			scrollPane.viewport.add(list);
            root.add(scrollPane);
			size = root.getPreferredSize();
		}
		
		int minWidth = (int) Math.min(workspaceSize.x, pb[2] - pb[0]);
		if (size.width < minWidth) {
			size.width = minWidth;
		}
		
		double x = pb[0];
		// When the popup would run past the right edge, it is aligned to the button's right edge
		// instead: in an 800-wide workspace, a button spanning 700 to 760 and a popup 150 wide
		// give x = max(0, 760 - 150) = 610.
		if (x + size.width >= workspaceSize.x) {
			x = Math.max(0, pb[2] - size.width);
		}
		double y = pb[3];
		if (y + size.height >= workspaceSize.y) {
			y = Math.max(0, pb[1] - size.height);
		}
		// The final size is capped to the workspace, so a popup wider or taller than the workspace
		// is cut to fit.
		return new Rectangle((int) x, (int) y, Math.min(size.width, (int) workspaceSize.x), Math.min(size.height, (int) workspaceSize.y));
	}

}
