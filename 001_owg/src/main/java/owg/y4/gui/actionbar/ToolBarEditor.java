/*
 * A popup that edits which actions appear on the toolbar and in what order. The left side shows a
 * working copy of the toolbar's button list as a drag-and-drop list, with a trash can below it
 * that removes list entries dropped on it. The right side lists every menu action, built by a
 * recursive walk of the menu tree in populate, as rows that can be dragged into the list. OK, or a
 * confirm action, writes the working copy back to the manager's settings. Cancel closes the popup
 * and leaves the settings as they were.
 */
package owg.y4.gui.actionbar;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HDropTarget;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HHBox;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HShiftItem;
import owg.bastardgui.HSlot;
import owg.bastardgui.HText;
import owg.bastardgui.HTextIcon;
import owg.bastardgui.HVBox;
import owg.util.math.Vec2D;
import owg.y4.ResourceNotFoundException;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.menu.MenuItem;
import owg.y4.menu.MenuItems;
import owg.y4.menu.StandardAction;

public class ToolBarEditor extends BastardPopup {
	public final ToolBarManager manager;

	/**
	 * Edited in place by the drop list and the trash can; copied into the settings only by
	 * confirm.
	 */
	public final ArrayList<String> actionBarList;

	/**
	 * A drop target that only takes HDropListItem sources carrying a String, so dragged values
	 * that are not list entries are refused with null.
	 */
	public static class TrashCan extends HComponent implements HDropTarget<String> {
		public final HIcon icon = skin().icon("trashCan");

		public TrashCan(HRoot root) {
			super(root);
		}

		@Override
		public String accept(HDragSource source) {
			if (!(source instanceof HDropListItem)) return null;
			if (source.getValue() instanceof String) return (String) source.getValue();
			return null;
		}

		@Override
		public void drop(HDragSource source, String value) {
			source.takeValue(); // delete
		}

		@Override
		protected boolean isSelectableImpl() {
			return true;
		}

		@Override
		public void paint(HGraphics g) {
			skin().drawRectangle(this, g, 0, 0, bounds.width, bounds.height, skin().color("WINDOW_BG"), skin().color("WINDOW_FG"), getStateBits());
			// The icon is drawn at the selection-dependent alpha, and the blend mode is then reset
			// to 1.0 so later painting is not faded.
			g.setBlendMode(selectableFGAlpha());
			icon.paintIcon(null, g, (bounds.width - icon.getIconWidth()) / 2, (bounds.height - icon.getIconHeight()) / 2);
			g.setBlendMode(1.0f);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(icon.getIconWidth(), icon.getIconHeight());
		}
	};

	public ToolBarEditor(ToolBarManager manager) {
		super(manager.workspace, new Vec2D(512.0, 512.0).multd(manager.workspace.skin.getScale()));
		this.manager = manager;

		// The root paints no background; the split box below supplies the CONTROL_BG fill.
		root.bgColor = null;

		HHBox hsplit = new HHBox(root);
		hsplit.bgColor = skin().color("CONTROL_BG");
		root.add(hsplit);
		{
			HVBox leftPanel = new HVBox(root);
			hsplit.add(leftPanel, 0.4);
			{
				HVBox rightPanel = new HVBox(root);
				hsplit.add(rightPanel, 0.6);
				{
					HScrollpane lscroll = new HScrollpane(root, 0, 0);
					leftPanel.add(lscroll, 1.0);
					{
						int w = skin().toolbarButtonWidth;
						int h = skin().toolbarButtonHeight;
						// Arrays.asList alone gives a fixed-size view of the settings array, so
						// wrapping it in a new ArrayList lets the list grow and shrink without
						// touching the settings array.
						actionBarList = new ArrayList<>(Arrays.asList(manager.settings.buttons));
						HDropList<String> actionBarGrid = new HDropList<String>(root, actionBarList, 1, 0, w, h) {
							@Override
							public String accept(HDragSource source) {
								return (String) source.getValue();
							}

							@Override
							protected HDropListItem<String> createItem(String value) {
								return new HShiftItem<String>(this, w, h, value) {
									HIcon displayIcon;
									HIcon dragIcon;

									{
										// For "file/Cut" this gives 'C'; a value with no '/' gives
										// lastIndexOf = -1, so index 0 and the first character.
										char c = value.charAt(value.lastIndexOf('/') + 1); // first letter of the last path segment
										try {
											// A missing icon resource is turned into null so the
											// fallbacks below apply.
											displayIcon = ToolBarEditor.this.workspace.skin.origIcons.get(MenuItem.toIconName(value));
										} catch (ResourceNotFoundException e) {
											displayIcon = null;
										}
										// The drag icon is built before the fallback, so it shows
										// the full value next to the real icon, or with no icon.
										dragIcon = new HTextIcon(root, displayIcon, 4, skin().color("CONTROL_BG"), skin().color("CONTROL_FG"),
												skin().font("BUTTON"), value);
										// With no icon resource, the cell shows only the single
										// letter picked above.
										if (displayIcon == null) displayIcon = new HTextIcon(root, null, 0, null, skin().color("CONTROL_FG"),
												skin().font("BUTTON"), String.valueOf(c));
									}

									@Override
									public HIcon getValueIcon() {
										return displayIcon;
									}

									@Override
									public HIcon getDragIcon() {
										return dragIcon;
									}

									@Override
									public String accept(HDragSource source) {
										if (source.getValue() instanceof String) return (String) source.getValue();
										return null;
									}
								};
							}
						};
						lscroll.viewport.add(actionBarGrid);
					}
					TrashCan trash = new TrashCan(root);
					leftPanel.add(trash, 0.0);
					{
						HScrollpane rscroll = new HScrollpane(root, 0, 0);
						rightPanel.add(rscroll, 0.66);
						{
							HVBox actionList = new HVBox(root);
							actionList.spacing = 0;
							// The walk starts at the menu root path "." and recurses into every
							// submenu.
							populate(actionList, ".");
							rscroll.viewport.add(actionList);
							// Rows stretch to the viewport's width but not its height, with 40
							// extra scrollable pixels below the last row.
							rscroll.viewport.fillHeight = false;
							rscroll.viewport.fillWidth = true;
							rscroll.viewport.overScrollY = 40;
							rscroll.viewport.bgColor = skin().color("WINDOW_BG");

						}

						HHBox buttons = new HHBox(root);
						buttons.add(new HEmpty(root), 1.0);
						HButton ok;
						{
							buttons.add(ok = new HButton(root, "OK") {
								@Override
								protected boolean fire() {
									ToolBarEditor.this.confirm();
									return false;
								}
							});

							HButton cancel;
							buttons.add(cancel = new HButton(root, "Cancel") {
								@Override
								protected boolean fire() {
									ToolBarEditor.this.dispose();
									return false;
								}
							});
							// OK copies Cancel's preferred size so the two buttons match.
							ok.setPreferredSize(cancel.getPreferredSize());
						}
						rightPanel.add(buttons, 0.0);
						root.select(ok, null);
					}
				}
			}
		}
	}

	/**
	 * Fills actionList with one entry for each child of path. A menu becomes a header label
	 * followed by an offset box that this method fills recursively with the menu's own path. An
	 * action becomes a draggable slot whose value is the action's path, which is the string the
	 * toolbar list stores.
	 */
	protected void populate(HVBox actionList, String path) {
		HRoot r = actionList.root;

		MenuItems[] items = MenuItems.gatherChildren(path, null);
		for (MenuItems item : items) {

			if (item.key.isMenu) {
				HText label = new HText(r, null, skin().color("WINDOW_FG"), 0, 0, skin().font("HEADER"), item.name + ":");
				label.insets.set(4, 0, 4, 0);
				actionList.add(label);

				HVBox children = new HVBox(r);
				{
					// The offset on each nested box indents deeper menu levels further than their
					// parents.
					children.insets.set(0, 16, 0, 0);
					children.spacing = 0;
					populate(children, item.key.path);
					actionList.add(children);
				}
			} else {
				HIcon actionIcon;
				try {
					actionIcon = workspace.skin.icon(MenuItem.toIconName(item.key.path));
				} catch (ResourceNotFoundException e) {
					actionIcon = null;
				}
				// The row shows the action's name, while the drag icon shows its path on a
				// CONTROL_BG fill, which is the form the toolbar list holds.
				HIcon displayIcon = new HTextIcon(root, actionIcon, 4, null, skin().color("CONTROL_FG"), skin().font("BUTTON"), item.name);
				HIcon dragIcon = new HTextIcon(root, actionIcon, 4, skin().color("CONTROL_BG"), skin().color("CONTROL_FG"), skin().font("BUTTON"), item.key.path);

				// Each slot is exactly as tall as its display icon.
				HSlot<String> actionSlot = new HSlot<String>(root, 1, displayIcon.getIconHeight(), item.key.path) {
					@Override
					public HIcon getValueIcon() {
						return displayIcon;
					}

					@Override
					public HIcon getDragIcon() {
						return dragIcon;
					}

					// The value comes from the menu item rather than from stored state, and
					// setValue does nothing, so a row still offers its action after being dragged
					// into the list.
					@Override
					public String getValue() {
						return item.key.path;
					}

					@Override
					public void setValue(String value) {
						// no value, not settable
					}

					@Override
					protected String acceptImpl(HDragSource source) {
						return null; // we do not accept anything, we just appear in the list to be taken by a drag
					}
				};
				actionList.add(actionSlot);
			}
		}
	}

	@Override
	public boolean handle(StandardAction action) {
		// CANCEL closes the popup only when no drag is in progress; during a drag it is passed on
		// to super.handle.
		if (action == StandardAction.CONFIRM) {
			confirm();
			return true;
		} else if (action == StandardAction.CANCEL && root.dragSource == null) {
			dispose();
			return true;
		}
		return super.handle(action);
	}

	protected void confirm() {
		// Replaces the settings array with a fresh array built from the working list, then closes
		// the popup.
		manager.settings.buttons = actionBarList.toArray(new String[actionBarList.size()]);
		dispose();
	}
}
