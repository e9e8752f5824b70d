/*
 * A drop-down button for choosing a brush by resource name. Its popup grid lists the favorites
 * from the plugin settings, plus a "More..." button that opens a tabbed selector of all brush
 * resources grouped by folder, where favorites can also be added or reordered by dragging.
 * Subclasses decide where the chosen name is stored through setValue and getValue. The value held
 * when the popup opens is remembered so that cancelling restores it, and names that are empty or
 * fail to load are shown as GBR.DUMMY.
 */
package owg.y4.paintbrush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSelection;
import owg.bastardgui.HShiftItem;
import owg.bastardgui.HSlot;
import owg.bastardgui.HTextIcon;
import owg.util.math.Clamp;
import owg.util.math.IntDiv;
import owg.y4.ResourceNotFoundException;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HDropDownButton;
import owg.y4.gui.bastard.HDropDownPopup;
import owg.y4.gui.bastard.HSelectorPopup;

public abstract class HBrushButton extends HDropDownButton {
	/**
	 * Plugin supplying brush lookup and the settings that hold the favorites and the selected
	 * folder.
	 */
	public final PaintbrushPlugin brushes;
	
	/**
	 * Value captured when the popup opens and restored by editCancelled.
	 */
	protected String cancelValue;
	
	public HBrushButton(BastardGUI gui, PaintbrushPlugin brushes, String prototypeText) {
		super(gui, GBR.DUMMY.getIcon(gui.root), prototypeText, gui.skin().scale(4), 6, 4);
		this.brushes = brushes;
	}
	
	protected abstract void setValue(String value);
	protected abstract String getValue();
	
	protected void setSelectedIndex(int index) {
		// index is a position in the favorites list, not in the resource names.
		setValue(brushes.settings.favorites.get(index));
	}
	
	protected HDropDownPopup createPopup() {
		cancelValue =  getValue();
		
		// The grid grows about six rows per column: 24 favorites give sqrt(24/6) = 2 columns, then
		// ceilDiv(25,2) = 13 rows, the +1 leaving room for More....
		int w = Clamp.clampC((int)Math.ceil(Math.sqrt(getUpperBound()/6.0)),1,8);
		int h = IntDiv.ceilDiv(getUpperBound()+1, w);

		// More... takes the cell right after the last favorite, row floor(n/w) and column n % w,
		// so 24 favorites in 2 columns put it at column 0 of row 12.
		int ly = h - 1;
		int lx = getUpperBound() % w;
		
		return new HDropDownPopup(this, w, h) {
			HDropDownPopup dropDown = this;
			{
				HButton b;
				list.add(b = new HButton(root,"More...") {
					@Override
					protected boolean fire() {
						// The drop-down is closed before the selector popup replaces it.
						dropDown.dispose();
						
						// TreeMap keeps folders in sorted key order, which fixes the tab order
						// recorded in tabIndex.
						TreeMap<String, ArrayList<String>> folders = new TreeMap<>();
						// The root folder is seeded with an empty name, which brush() maps to
						// GBR.DUMMY, so the root tab always exists and offers an empty choice.
						folders.put("", new ArrayList<>(Collections.singleton("")));
						for (String rName : brushes.getResourceNames()) {
							// The folder is everything before the last '/': "a/b/c" goes to "a/b",
							// and names without '/' go to the root tab "".
							int sep = rName.lastIndexOf('/');
							String folder;
							if (sep == -1)
								folder = "";
							else
								folder = rName.substring(0,sep);
							
							ArrayList<String> folderList = folders.get(folder);
							if (folderList == null) {
								folderList = new ArrayList<>();
								folders.put(folder, folderList);
							}
							
							folderList.add(rName);
						}
						
						
						HSelectorPopup.Category[] cats = new HSelectorPopup.Category[folders.size()];
						HashMap<String,Integer> tabIndex = new HashMap<>();
						{
							int i = 0;
							for (Map.Entry<String, ArrayList<String>> folder : folders.entrySet()) {
								String catName = folder.getKey();
								ArrayList<String> folderList = folder.getValue();
								Collections.sort(folderList);
								HSelectorPopup.Category<String> cat = new HSelectorPopup.Category<String>() {
									@Override
									public int getChildCount() {
										return folderList.size();
									}
									@Override
									public String getChild(int index) {
										return folderList.get(index);
									}
									public String toString() {
										return catName;
									}
								};
								tabIndex.put(catName, i);
								cats[i] = cat;
								i++;
							}
						}
						HSelectorPopup<String> selector = new HSelectorPopup<String>(workspace,
								brushes.settings.favorites,
								cats
						) {
							@Override
							protected String acceptFav(HDragSource source) {
								Object obj = source.getValue();
								// Accepts a dragged name if it comes from the favorites list
								// itself, so favorites can be reordered, or if it is not yet a
								// favorite, which keeps duplicates out.
								if (obj instanceof String && (source.isDescendantOf(favoritesList) || !brushes.settings.favorites.contains((String)obj))) 
									return (String)obj;
								else
									return null;
							}
							@Override
							protected HDropListItem<String> createFavItem(HDropList<String> list, String value) {
								Brush brush = brush(value);
								// The display icon has no background (null), while the drag icon
								// is drawn over CONTROL_BG.
								HIcon displayIcon = new HTextIcon(root, brush.getIcon(root), skin().scale(4), null,skin().color("CONTROL_FG"), skin().font("BUTTON"), brush.getName());
								HIcon dragIcon = new HTextIcon(root, brush.getIcon(root), skin().scale(4), skin().color("CONTROL_BG"), skin().color("CONTROL_FG"), skin().font("BUTTON"), brush.getName());
								return new HShiftItem<String>(list, 1, displayIcon.getIconHeight(), value) {
									@Override
									public HIcon getValueIcon() {
										return displayIcon;
									} @Override
									public HIcon getDragIcon() {
										return dragIcon;
									}
									
									@Override
									public String accept(HDragSource source) {
										return acceptFav(source);
									}
									
									@Override
									public HSelection selection(HSelection source) {
										// Selecting a favorite sets the button value at once,
										// before ok or cancel.
										setValue(value);
										return super.selection(source);
									}
								};
							}
							@Override
							protected HComponent createCatItem(String value) {
								Brush brush = brush(value);
								HIcon displayIcon = new HTextIcon(root, brush.getIcon(root), skin().scale(4), null,skin().color("CONTROL_FG"), skin().font("BUTTON"), brush.getName());
								HIcon dragIcon = new HTextIcon(root, brush.getIcon(root), skin().scale(4), skin().color("CONTROL_BG"), skin().color("CONTROL_FG"), skin().font("BUTTON"), brush.getName());
								return new HSlot<String>(root, 1, displayIcon.getIconHeight(), value) {
									public HSelection selection(HSelection source) {
										// Qualified with HBrushButton.this because the slot's own
										// setValue below shadows it and does nothing.
										HBrushButton.this.setValue(value);
										return super.selection(source);
									}
									public void setValue(String value) {
										
									}
									public HIcon getValueIcon() {
										return displayIcon;
									} public HIcon getDragIcon() {
										return dragIcon;
									}

									@Override
									public String getValue() {
										return value;
									}
									@Override
									protected String acceptImpl(HDragSource source) {
										// Returning null refuses every drop on category entries,
										// so only the favorites list takes drops.
										return null;
									}
								};
							}

							@Override
							protected int getSelectedTab() {
								// Falls back to the first tab when the saved folder name is not
								// among the current folders.
								return tabIndex.getOrDefault(brushes.settings.selectedFolder, 0);
							}

							@Override
							protected void setSelectedTab(int index) {
								// The folder is stored by name rather than by tab number.
								brushes.settings.selectedFolder = cats[index].toString();
							}
							
							@Override
							protected void ok() {
								dispose();
								editDone();
							}
							@Override
							protected void cancel() {
								dispose();
								// Cancel goes through editCancelled, which restores the value from
								// before the popup opened.
								editCancelled();
							}
						};
						gui.workspace.setPopup(selector);

						return false;
					}
				}, lx, ly);
				b.xAlign = 0;
			}
		};
	}
	
	@Override
	protected void editCancelled() {
		// cancelValue is only assigned in createPopup; when it is null the current value stays.
		if (cancelValue != null)
			setValue(cancelValue);
		editDone();
	}

	@Override
	protected int getUpperBound() {
		// Counts favorites only, not the More... cell.
		return brushes.settings.favorites.size();
	}
	@Override
	protected HIcon getIcon(int index) {
		return brush(brushes.settings.favorites.get(index)).getIcon(root);
	}
	@Override
	protected String getText(int index) {
		return brush(brushes.settings.favorites.get(index)).getName();
	}
	protected Brush brush(String rName) {
		// Empty names skip the lookup, and names that fail to load also fall back to GBR.DUMMY, so
		// a missing resource still has an icon and a name.
		if (rName.isEmpty())
			return GBR.DUMMY;
		else {
			try {
				return brushes.get(rName);
			} catch (ResourceNotFoundException e) {
				return GBR.DUMMY;
			}
		}
	}
	
	@Override
	protected int getSelectedIndex() {
		// Gives -1 when the current value is not among the favorites.
		return brushes.settings.favorites.indexOf(getValue());
	}
	
	@Override
	public HIcon getIcon() {
		return brush(getValue()).getIcon(root);
	}
	@Override
	public String getText() {
		return brush(getValue()).getName();
	}
}
