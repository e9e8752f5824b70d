/*
 * A popup that lets the user view and rebind the keystroke of every menu action. The constructor
 * builds a split layout: a scrolling list on the left, filled by populate, which walks the menu
 * tree from "." and adds one selectable row per action, and a button column on the right, partly
 * built by makeControls once for each key map. Selecting a row stores its path in selectedPath.
 * The Reset, Reassign and Unassign buttons act on that path, and rows compare against it when
 * painting. Edits go straight into the maps of the Hotkeys instance passed in, so OK and Cancel
 * both end in dispose().
 */
package owg.y4.input;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import owg.bastardgui.HButton;
import owg.bastardgui.HColor;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HHBox;
import owg.bastardgui.HIcon;
import owg.bastardgui.HPressableComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HSelection;
import owg.bastardgui.HText;
import owg.bastardgui.HTextIcon;
import owg.bastardgui.HTextState;
import owg.bastardgui.HVBox;
import owg.util.math.Vec2D;
import owg.util.mutablecells.MutableObject;
import owg.util.verticallayout.VerticalLayout;
import owg.y4.ResourceNotFoundException;
import owg.y4.Y4;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.menu.MenuItem;
import owg.y4.menu.MenuItems;
import owg.y4.menu.StandardAction;

public class HotkeyEditor extends BastardPopup {
	public final Hotkeys hotkeys;

	/**
	 * Null until the user selects an action row; while null, Reset, Reassign and Unassign report
	 * themselves disabled through isEnabled.
	 */
	protected String selectedPath = null;

	public HotkeyEditor(final Hotkeys hotkeys) {
		// The popup size is 640x480 multiplied by the skin scale, so a scale of 1.5 gives 960x720.
		super(hotkeys.workspace, new Vec2D(640,480).multd(hotkeys.workspace.skin.getScale()));

		this.hotkeys = hotkeys;

		root.bgColor = null;

		final HHBox hsplit = new HHBox(root);
		hsplit.bgColor = skin().color("CONTROL_BG");
		root.add(hsplit);

		final HScrollpane leftPanel = new HScrollpane(root, 0, 0);
		leftPanel.bgColor = skin().color("WINDOW_BG");
		hsplit.add(leftPanel, 1);

		final HVBox rightPanel = new HVBox(root);
		hsplit.add(rightPanel, 0);

		final HVBox actionTable = new HVBox(root);
		leftPanel.viewport.add(actionTable);

		// "." is the root path handed to MenuItems.gatherChildren; nested menus recurse with their
		// own path.
		populate(actionTable, ".");

		rightPanel.add(new HText(root, "Primary"));
		makeControls(rightPanel, hotkeys.primaryKeyMap, true);
		rightPanel.add(new HButton(root, "Reset") {
			@Override
			public boolean isEnabled() {
				if (selectedPath != null) {
					return true;
				}
				else {
					return false;
				}
			}
			@Override
			protected boolean fire() {
				// Removing the primary override makes Hotkeys.processHotkeys fall back to the
				// action's mDefaultKeystroke again.
				hotkeys.primaryKeyMap.remove(selectedPath);
				return true;
			}
		});
		rightPanel.add(new HText(root, "Secondary"));
		makeControls(rightPanel, hotkeys.secondaryKeyMap, false);
		rightPanel.add(new HEmpty(root), 1);

		final HButton ok = new HButton(root, "OK") {
			@Override
			protected boolean fire() {
				HotkeyEditor.this.confirm();
				return false;
			}
		};
		rightPanel.add(ok);
		final HButton cancel = new HButton(root, "Cancel") {
			@Override
			protected boolean fire() {
				HotkeyEditor.this.dispose();
				return false;
			}
		};
		rightPanel.add(cancel);

		// OK gets the initial selection; only action rows override selection, so selectedPath
		// stays null until the user picks a row.
		root.select(ok, null);
	}

	/**
	 * Adds Reassign and Unassign buttons bound to one key map; the primary flag only changes what
	 * Unassign does.
	 */
	protected void makeControls(final HVBox rightPanel, final HashMap<String, Keystroke> keyMap, final boolean primary) {
		rightPanel.add(new HButton(root, "Reassign") {
			@Override
			public boolean isEnabled() {
				if (selectedPath != null) {
					return true;
				}
				else {
					return false;
				}
			}
			@Override
			protected boolean fire() {
				// Runs on the Swing event thread. The modal dialog's setVisible blocks until the
				// dialog is disposed, so the code after it runs only once a key is captured or the
				// dialog is cancelled.
				SwingUtilities.invokeLater(() -> {
					// A mutable holder is used because the key listener lambda cannot assign a
					// local; it stays null when Cancel is pressed or the dialog is closed.
					final MutableObject<Keystroke> assignment = new MutableObject<Keystroke>(null);

					final JDialog dialog = new JDialog(Y4.y4.frame, "Enter Hotkey", true);
					final JPanel panel = new JPanel(new VerticalLayout(5, 0));
					panel.add(Box.createVerticalStrut(5));
					final JLabel label;
					panel.add(label = new JLabel(" Please enter a new key combination "));
					label.setFocusable(true);
					label.addKeyListener(new KeyAdapter() {
	@Override
						public void keyPressed(KeyEvent e) {
							// A bare modifier press is ignored so the dialog keeps waiting for the
							// real key; holding Ctrl then pressing S records the Ctrl mask with
							// VK_S.
							if (e.getKeyCode() == KeyEvent.VK_CONTROL
							 || e.getKeyCode() == KeyEvent.VK_SHIFT
							 || e.getKeyCode() == KeyEvent.VK_ALT
							 || e.getKeyCode() == KeyEvent.VK_META) {
								return;
							}

							// getModifiers gives AWT mask bits, the same kind of mask Hotkeys
							// compares with the keyboard state and writes to the settings file.
							assignment.value = new Keystroke(e.getModifiers(), e.getKeyCode());

							dialog.dispose();
						}
					});

					final JButton button;
					panel.add(button = new JButton("Cancel"));
					// Kept unfocusable so key presses stay with the label that carries the
					// listener.
					button.setFocusable(false);
					button.addActionListener((e) -> {
						dialog.dispose();
					});

					dialog.add(panel);
					dialog.pack();
					dialog.setLocationRelativeTo(Y4.y4.frame);
					label.requestFocusInWindow();
					dialog.setVisible(true);

					// selectedPath is read only after the modal dialog closes; the user cannot
					// change the selection while the dialog is open.
					if (assignment.value != null) {
						keyMap.put(selectedPath, assignment.value);
					}
					// There's no automatic tracking of whether relevant changes occurred
					root.markSurfaceDirty();
				});
				return true;
			}
		});
		rightPanel.add(new HButton(root, "Unassign") {
			@Override
			public boolean isEnabled() {
				if (selectedPath != null) {
					return true;
				}
				else {
					return false;
				}
			}
			@Override
			protected boolean fire() {
				if (primary) {
					// The primary map stores an explicit Keystroke(0, 0) rather than removing the
					// entry, because removal would restore the action's default. Hotkeys.check and
					// the row painting both treat keycode 0 as no binding.
					keyMap.put(selectedPath, new Keystroke(0, 0));
				}
				else {
					// Deleting from the secondary map should give the default
					keyMap.remove(selectedPath);
				}
				return true;
			}
		});
	}

	/**
	 * Adds one entry to actionList for each child of path. Menus become a header label followed by
	 * an indented nested box filled recursively; actions become selectable rows painted with their
	 * current hotkeys.
	 */
	protected void populate(final HVBox actionList, final String path) {
		final HRoot actionRoot = actionList.root;

		final MenuItems[] items = MenuItems.gatherChildren(path, null);
		for (final MenuItems item : items) {
			if (item.key.isMenu) {
				final HText label = new HText(
					actionRoot,
					null,
					skin().color("WINDOW_FG"),
					0,
					0,
					skin().font("HEADER"),
					item.name + ":"
				);
				label.insets.set(4, 0, 4, 0);
				actionList.add(label);

				final HVBox children = new HVBox(actionRoot);
				// The 16-unit left inset indents each nesting level under its header.
				children.insets.set(0, 16, 0, 0);
				children.spacing = 0;
				populate(children, item.key.path); // Recursively populate
				actionList.add(children);
			}
			else {
				HIcon actionIcon;
				try {
					actionIcon = workspace.skin.icon(MenuItem.toIconName(item.key.path));
				}
				catch (ResourceNotFoundException e) {
					// A missing icon leaves the row with a null icon rather than failing the whole
					// list.
					actionIcon = null;
				}

				final Insets insets = skin().insets(8, 4);

				final HTextIcon actionItem = new HTextIcon(
					root,
					actionIcon,
					4,
					null,
					skin().color("CONTROL_FG"),
					skin().font("BUTTON"),
					item.name
				);
				// Two prebuilt labels that differ only in foreground colour; paint chooses one by
				// whether this row's path is selected.
				final HTextIcon selectedItem = new HTextIcon(
					root,
					actionIcon,
					4,
					null,
					skin().color("TEXT_SELECTION_FG"),
					skin().font("BUTTON"),
					item.name
				);
				final HPressableComponent component = new HPressableComponent(root) {

					// Per-row text state, reused on every paint to lay out the hotkey label.
					HTextState hotkeyText = new HTextState(actionRoot);

					@Override
					protected boolean isSelectableImpl() {
						return true;
					}
					@Override
					public HSelection selection(final HSelection source) {
						// The path is stored in the shared field, so the previously selected row
						// paints as unselected on its next paint, because paint compares paths
						// rather than keeping a flag.
						selectedPath = item.key.path;
						return super.selection(source);
					}
					@Override
					public void paint(final HGraphics g) {
						final boolean s = item.key.path.equals(selectedPath);
						final HColor bgColor = s ? skin().color("TEXT_SELECTION_BG") : skin().color("CONTROL_BG");
						final HTextIcon icon = s ? selectedItem : actionItem;

						// Bindings are read fresh on each paint, so a change shows as soon as the
						// surface repaints, for example after markSurfaceDirty in Reassign.
						final Keystroke hotkeyA = item.getPrimaryHotkey(HotkeyEditor.this.workspace.hotkeys);
						final Keystroke hotkeyB = item.getSecondaryHotkey(HotkeyEditor.this.workspace.hotkeys);

						skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, bgColor, icon.fgColor, getStateBits());

						if (item.key.path.equals(selectedPath)) {
							selectedItem.paintIcon(null, g, insets.left, insets.top);
						}
						else {
							actionItem.paintIcon(null, g, insets.left, insets.top);
						}

						// The label shows the primary binding only if its keycode is non-zero,
						// then appends the secondary. Both bindings give "A or B", one gives just
						// that one, and an unassigned primary with no secondary draws no text.
						String displayText = null;
						if (hotkeyA != null && hotkeyA.keycode != 0) {
							displayText = hotkeyA.toString();
						}
						if (hotkeyB != null) {
							if (displayText == null) {
								displayText = hotkeyB.toString();
							}
							else {
								displayText += " or " + hotkeyB.toString();
							}
						}

						if (displayText != null) {
							hotkeyText.validate(actionItem.font, displayText, null, selectedItem.getIconWidth(), 0, 0, 0, false);
							hotkeyText.drawText(g, insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom, 1.0, 0.0, icon.fgColor, 0);
						}
					}
					@Override
					public Dimension getPreferredSize() {
						// The width counts only the icon-and-name label plus insets; the hotkey
						// text is drawn inside the same bounds.
						return new Dimension(actionItem.getIconWidth() + insets.left + insets.right, actionItem.getIconHeight() + insets.top + insets.bottom);
					}
				};
				actionList.add(component);
			}
		}
	}

	@Override
	public boolean handle(final StandardAction action) {
		// Handle action directly instead of pushing to
		// subcomponents
		if (action == StandardAction.CONFIRM) {
			confirm();
			return true;
		}
		else if (action == StandardAction.CANCEL && root.dragSource == null) {
			dispose();
			return true;
		}
		else {
			return super.handle(action);
		}
	}

	/**
	 * Only disposes because every edit is already in the Hotkeys maps; those maps are written to
	 * disk by the Hotkeys dispose task.
	 */
	protected void confirm() {
		dispose();
	}
}
