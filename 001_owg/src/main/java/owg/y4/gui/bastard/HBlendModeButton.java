/*
 * A drop-down button whose entries are the BlendModeID values in config.favorites, while
 * subclasses store the chosen value through getValue and setValue. Opening the drop-down records
 * the current value for cancelling and adds a "More..." button. That button closes the drop-down
 * and opens a selector listing every plugin blend mode by category beside an editable favorites
 * list. Picking an item in either list sets the value at once; cancel restores the recorded value
 * and ok just ends the edit. The chosen category tab is stored in config, so it carries over
 * between openings.
 */
package owg.y4.gui.bastard;

import java.util.ArrayList;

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
import owg.y4.Y4;
import owg.y4.blendmodes.BlendModeCategory;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.BlendModePlugin;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.canvas.CanvasManager;

public abstract class HBlendModeButton extends HDropDownButton {

	/**
	 * The favorites list defines the drop-down entries, so index i always means
	 * config.favorites.get(i).
	 */
	public final CanvasManager.BlendModeConfig config;

	/**
	 * The value captured when the drop-down opens. editCancelled puts it back, even when that
	 * value is not among the favorites.
	 */
	protected BlendModeID cancelValue;

	public HBlendModeButton(BastardGUI gui, CanvasManager.BlendModeConfig config, String prototypeText) {
		super(gui, prototypeText);
		assert config != null;
		this.config = config;
	}

	protected abstract void setValue(BlendModeID value);

	protected abstract BlendModeID getValue();

	@Override
	protected void setSelectedIndex(int index) {
		setValue(config.favorites.get(index));
	}

	@Override
	protected HDropDownPopup createPopup() {
		// The value is captured before the popup exists, so cancelling restores the value as it
		// was before any selection inside the popup.
		cancelValue = getValue();
		return new HDropDownPopup(HBlendModeButton.this) {

			// Holds the popup itself, because inside the anonymous HButton below, this refers to
			// the button.
			HDropDownPopup dropDown = this;

			{
				HButton b;
				list.add(b = new HButton(root, "More...") {
					@Override
					protected boolean fire() {
						// Disposing the drop-down runs the task HDropDownButton.fire registered,
						// which clears popup so the button can open again later.
						dropDown.dispose();
						BlendModeCategory[] bmCategories = BlendModeCategory.values();
						BlendModePlugin[] plugins = Y4.y4.plugins.getBlendModePlugins();
						// One list per category, indexed by ordinal. For example, a mode whose
						// category has ordinal 2 goes into blendModes[2].
						ArrayList<BlendModeID>[] blendModes = new ArrayList[bmCategories.length];
						for (int categoryIndex = 0; categoryIndex < bmCategories.length; categoryIndex++) {
							blendModes[categoryIndex] = new ArrayList<BlendModeID>();
						}
						for (BlendModePlugin plugin : plugins) {
							for (BlendModeShader bm : plugin.getBlendModes()) {
								// Degenerate modes are left out unless config.allowDegenerate is
								// set.
								if (HBlendModeButton.this.config.allowDegenerate || !bm.isDegenerate()) {
									BlendModeCategory cat = bm.category();
									blendModes[cat.ordinal()].add(bm.id());
								}
							}
						}

						HSelectorPopup.Category<BlendModeID>[] cats = new HSelectorPopup.Category[bmCategories.length];
						for (int catIndex = 0; catIndex < cats.length; catIndex++) {
							String catName = bmCategories[catIndex].friendlyName;
							ArrayList<BlendModeID> bms = blendModes[catIndex];
							// Each category wraps its list directly. catName and bms are fresh
							// variables on each loop pass, so every category keeps its own list
							// and name.
							HSelectorPopup.Category<BlendModeID> cat = new HSelectorPopup.Category<BlendModeID>() {
								@Override
								public int getChildCount() {
									return bms.size();
								}

								@Override
								public BlendModeID getChild(int index) {
									return bms.get(index);
								}

								@Override
								public String toString() {
									return catName;
								}
							};
							cats[catIndex] = cat;
						}
						HSelectorPopup<BlendModeID> selector = new HSelectorPopup<BlendModeID>(workspace,
								HBlendModeButton.this.config.favorites, cats) {
							@Override
							protected BlendModeID acceptFav(HDragSource source) {
								// Accepts a dragged BlendModeID when it comes from inside the
								// favorites list, which reorders it, or when it is not yet a
								// favorite. This keeps duplicates out. Null refuses the drop.
								Object value = source.getValue();
								if (value instanceof BlendModeID
										&& (source.isDescendantOf(favoritesList) || !HBlendModeButton.this.config.favorites.contains(value))) {
									return (BlendModeID) value;
								}
								return null;
							}

							@Override
							protected HDropListItem<BlendModeID> createFavItem(HDropList<BlendModeID> list, BlendModeID value) {
								HIcon displayIcon = new HTextIcon(root, null, 0, null, skin().color("CONTROL_FG"),
										skin().font("BUTTON"), value.getFriendlyName());
								HIcon dragIcon = new HTextIcon(root, null, 0, skin().color("CONTROL_BG"),
										skin().color("CONTROL_FG"), skin().font("BUTTON"), value.getFriendlyName());
								return new HShiftItem<BlendModeID>(list, 1, displayIcon.getIconHeight(), value) {
									@Override
									public HIcon getValueIcon() {
										return displayIcon;
									}

									@Override
									public HIcon getDragIcon() {
										return dragIcon;
									}

									@Override
									public BlendModeID accept(HDragSource source) {
										return acceptFav(source);
									}

									@Override
									public HSelection selection(HSelection source) {
										HBlendModeButton.this.setValue(this.value);
										return super.selection(source);
									}
								};
							}

							@Override
							protected HComponent createCatItem(BlendModeID value) {
								HIcon displayIcon = new HTextIcon(root, null, 0, null, skin().color("CONTROL_FG"),
										skin().font("BUTTON"), value.getFriendlyName());
								HIcon dragIcon = new HTextIcon(root, null, 0, skin().color("CONTROL_BG"),
										skin().color("CONTROL_FG"), skin().font("BUTTON"), value.getFriendlyName());
								return new HSlot<BlendModeID>(root, 1, displayIcon.getIconHeight(), value) {
									@Override
									public HSelection selection(HSelection source) {
										HBlendModeButton.this.setValue(value);
										return super.selection(source);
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
									public void setValue(BlendModeID value) {
									}

									@Override
									public BlendModeID getValue() {
										return value;
									}

									@Override
									protected BlendModeID acceptImpl(HDragSource source) {
										return null;
									}
								};
							}

							@Override
							protected int getSelectedTab() {
								return HBlendModeButton.this.config.selectedCategory.ordinal();
							}

							@Override
							protected void setSelectedTab(int index) {
								HBlendModeButton.this.config.selectedCategory = bmCategories[index];
							}

							@Override
							protected void ok() {
								dispose();
								HBlendModeButton.this.editDone();
							}

							@Override
							protected void cancel() {
								dispose();
								HBlendModeButton.this.editCancelled();
							}
						};
						HBlendModeButton.this.gui.workspace.setPopup(selector);
						return false;
					}
				}, 0, HBlendModeButton.this.getUpperBound());
				b.xAlign = 0;
			}
		};
	}

	@Override
	protected void editCancelled() {
		if (cancelValue != null)
			setValue(cancelValue);
		editDone();
	}

	@Override
	protected int getUpperBound() {
		return config.favorites.size();
	}

	@Override
	protected String getText(int index) {
		return config.favorites.get(index).getFriendlyName();
	}

	@Override
	protected int getSelectedIndex() {
		return config.favorites.indexOf(getValue());
	}

	@Override
	public HIcon getIcon() {
		return null;
	}

	@Override
	public String getText() {
		return getValue().getFriendlyName();
	}
}
