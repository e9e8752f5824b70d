/*
 * Builds a two-pane picker popup: the left column shows a header, a scrolling drop list of
 * favourites backed by the caller's list, and a trash target; the right grid holds one toggle tab
 * per category, that category's card of items, and a button row. Subclasses supply the
 * selected-tab state, item components, drag acceptance and OK/cancel behaviour. The constructor
 * calls getSelectedTab and createCatItem, so these run before any subclass field initialisers.
 * Switching tabs swaps which card sits in the grid's middle row.
 */
package owg.y4.gui.bastard;

import java.awt.Dimension;
import java.util.List;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HDropTarget;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HExpandingGrid;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HHBox;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.bastardgui.HVBox;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.StandardAction;

public abstract class HSelectorPopup<T> extends BastardPopup {
	
	public static final String DEFAULT_FAVORITES_TEXT = "Favourites";
	
	protected final HSizedGrid rPanel;
	protected final List<T> favorites;
	protected final HDropList<T> favoritesList;
	protected final Category<T>[] categories;
	protected final HScrollpane[] catCards;
	
	@SafeVarargs
	public HSelectorPopup(Workspace workspace, List<T> favorites, Category<T>... categories) {
		this(workspace, DEFAULT_FAVORITES_TEXT, favorites, categories);
	}
	
	@SafeVarargs
	public HSelectorPopup(Workspace workspace, String favoritesText, List<T> favorites, Category<T>... categories) {
		super(workspace);
		this.categories = categories;
		
		HHBox hPanel = new HHBox(root);
		hPanel.setInsets(16);
		hPanel.bgColor = skin().color("CONTROL_BG");
		root.add(hPanel);
		
		HVBox lPanel = new HVBox(root);
		lPanel.setInsets(0);
		hPanel.add(lPanel, 0.0);
		
		lPanel.add(new HText(root, null, skin().color("CONTROL_FG"), 8, 8,
				skin().font("HEADER"), favoritesText), 0.0);
		
		HScrollpane favoritesScP = new HScrollpane(root,
				skin().scale(192), skin().scale(256));
		lPanel.add(favoritesScP, 1.0);
		
		this.favorites = favorites;
		// Item acceptance and item creation go to the popup's abstract hooks, so subclasses decide
		// what may be dropped in and how each favourite looks.
		this.favoritesList = new HDropList<T>(root, favorites, 1, 1, 1, skin().scale(24)) {
			{
				this.fillCellWidth = true;
				this.fillCellHeight = true;
				this.expandLayoutWidth = true;
			}
			
			@Override
			public T accept(HDragSource source) {
				return HSelectorPopup.this.acceptFav(source);
			}
			@Override
			protected HDropListItem<T> createItem(T value) {
				return HSelectorPopup.this.createFavItem(this, value);
			}
		};
		favoritesScP.viewport.add(favoritesList);
		
		lPanel.add(new TrashCan(root), 0.0);
		
		this.rPanel = new HSizedGrid(root, 1, 3);
		// Row 1 holds the category card and gets weight 1, so it takes the spare height between
		// the tab row and the button row.
		this.rPanel.yWeights[1] = 1;
		this.rPanel.setInsets(0);
		this.rPanel.ySpacing = 0;
		hPanel.add(this.rPanel, 1.0);
		
		HHBox tabRow = new HHBox(root);
		tabRow.setInsets(0);
		tabRow.spacing = 0;
		rPanel.add(tabRow, 0, 0);
		catCards = new HScrollpane[categories.length];
		for (int i = 0; i < categories.length; i++) {
			final int index = i;
			HButton catTab = new HToggleButton(root, categories[i].toString()) {
				// The checked state is not stored in the button; it is read from the popup's
				// selected tab, so at most one tab reports checked.
				public boolean isChecked() {
					if (HSelectorPopup.this.getSelectedTab() == index) {
						return true;
					} else {
						return false;
					}
				}
				// The argument is ignored: clicking always selects this tab. Clicking the tab
				// already shown leaves the index unchanged, so false is returned and no card is
				// swapped.
				public boolean setChecked(boolean checked) {
					int oldTab = HSelectorPopup.this.getSelectedTab();
					HSelectorPopup.this.setSelectedTab(index);
					int newTab = HSelectorPopup.this.getSelectedTab();
					if (oldTab == newTab) { return false; }
					// The old card is removed before the new one is added to cell (0,1), so the
					// cell holds one card at a time.
					HSelectorPopup.this.rPanel.remove(catCards[oldTab]);
					HSelectorPopup.this.rPanel.add(catCards[newTab], 0, 1);
					return true;
				}
			};
			tabRow.add(catTab);
			
			// A card is built for every category up front, but only the selected one is attached
			// to rPanel.
			catCards[i] = new HScrollpane(root, skin().scale(384), skin().scale(192));
			catCards[i].viewport.fillHeight = false;
			HExpandingGrid catPanel = new HExpandingGrid(root, 2, 2, 1, skin().scale(192), skin().scale(24));
			catPanel.fillCellWidth = true;
			for (int j = 0; j < categories[i].getChildCount(); j++) {
				catPanel.add(createCatItem(categories[i].getChild(j)), -1);
			}
			catCards[i].viewport.add(catPanel);
			catCards[i].viewport.fillWidth = true;
			
			bindDisposal(catCards[i]);
		}
		// getSelectedTab must return a valid index here, so at least one category is required or
		// this indexing fails.
		rPanel.add(catCards[getSelectedTab()], 0, 1);
		
		HHBox buttonPanel = new HHBox(root);
		buttonPanel.setInsets(0);
		buttonPanel.insets.top = 8;
		rPanel.add(buttonPanel, 0, 2);
		
		buttonPanel.add(new HButton(root, skin().icon("favorite"),
				"Fav All", 4, 6, 4) {
			protected boolean fire() {
				boolean any = false;
				Category<T> cat = categories[HSelectorPopup.this.getSelectedTab()];
				for (int i = 0; i < cat.getChildCount(); i++) {
					T item = cat.getChild(i);
					// Only items not yet in favorites are appended, at index favorites.size().
					// With favorites [a] and category [a, b], only b is added, at index 1.
					if (!favorites.contains(item)) {
						favoritesList.addItem(item, favorites.size());
						any = true;
					}
				}
				return any;
			}
		}, 0.0);
		buttonPanel.add(new HButton(root, skin().icon("Edit.Delete"),
				"Unfav All", 4, 6, 4) {
			protected boolean fire() {
				boolean any = false;
				Category<T> cat = categories[HSelectorPopup.this.getSelectedTab()];
				for (int i = 0; i < cat.getChildCount(); i++) {
					// The index into favorites is also used as the drop list item index, so this
					// relies on the two staying in step. Removal is done by disposing the item's
					// component.
					int index = favorites.indexOf(cat.getChild(i));
					if (index >= 0) {
						favoritesList.getItem(index).getComponent().dispose();
						any = true;
					}
				}
				return any;
			}
		}, 0.0);
		buttonPanel.add(new HEmpty(root), 0.75);
		HButton ok;
		buttonPanel.add(ok = new HButton(root, "OK") {
			protected boolean fire() {
				HSelectorPopup.this.ok();
				// Returning false means this press reports no change; closing the popup is left to
				// ok().
				return false;
			}
		}, 0.25);
		buttonPanel.add(new HButton(root, "Cancel") {
			protected boolean fire() {
				HSelectorPopup.this.cancel();
				return false;
			}
		}, 0.25);
		
		// The OK button starts out selected.
		root.select(ok, null);
	}
	
	@Override
	public boolean handle(StandardAction action) {
		// CONFIRM and CANCEL go to the same hooks as the OK and Cancel buttons. Every other action
		// goes to the superclass.
		if (action == StandardAction.CONFIRM) {
			this.ok();
			return true;
		} else if (action == StandardAction.CANCEL) {
			this.cancel();
			return true;
		} else {
			return super.handle(action);
		}
	}
	
	protected abstract int getSelectedTab();
	protected abstract void setSelectedTab(int tab);
	
	protected abstract HDropListItem<T> createFavItem(HDropList<T> list, T value);
	protected abstract T acceptFav(HDragSource source);
	protected abstract HComponent createCatItem(T value);
	
	protected abstract void ok();
	protected abstract void cancel();
	
	/**
	 * A category is a read-only indexed source of items. Its toString gives the tab label.
	 */
	public static abstract class Category<T> {
		
		public abstract int getChildCount();
		public abstract T getChild(int index);
		
		public abstract String toString();
	}
	
	public static class TrashCan<T> extends HComponent implements HDropTarget<T> {
		public final HIcon icon = skin().icon("trashCan");
		public TrashCan(HRoot root) { super(root); }
		/**
		 * Only drop list items are accepted. Any other drag source yields null.
		 */
		public T accept(HDragSource source) {
			if (!(source instanceof HDropListItem<?>)) {
				return null;
			} else {
				return (T)source.getValue();
			}
		}
		public void drop(HDragSource source, T value) {
			// The value itself is ignored. Dropping onto the trash only asks the source to give up
			// its value.
			source.takeValue();
		}
		protected boolean isSelectableImpl() { return true; }
		public void paint(HGraphics g) {
			skin().drawRectangle(this, g, 0, 0, bounds.width, bounds.height,
					skin().color("WINDOW_BG"), skin().color("WINDOW_FG"), this.getStateBits());
			// The icon is drawn with the foreground alpha for the current selectable state. The
			// blend mode is then reset to 1.0 so later painting is not faded.
			g.setBlendMode(selectableFGAlpha());
			icon.paintIcon(null, g, (bounds.width - icon.getIconWidth()) / 2,
					(bounds.height - icon.getIconHeight()) / 2);
			g.setBlendMode(1.0f);
		}
		/**
		 * The preferred size is exactly the icon's size, with no padding.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(icon.getIconWidth(), icon.getIconHeight());
		}
	}
}
