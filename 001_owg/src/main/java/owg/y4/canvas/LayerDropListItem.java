/*
 * Shows one canvas layer as a row in a drag-and-drop layer list. The row holds a grabber, a
 * visibility toggle, a name field, an opacity editor and a blend mode button. Each control changes
 * the layer by committing an edit through the canvas undo manager's transactions. The control then
 * copies the new value into cachedSettings, which the controls read back for display. List rows
 * run in the opposite order to canvas.layers, so reverse() converts every row index before it is
 * passed to an edit.
 */
package owg.y4.canvas;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDocumented;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HDropTarget;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.PointerButton;
import owg.util.math.Clamp;
import owg.util.observables.ValueChangeListenerList;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.undo.CanvasUndoManager;

/**
 * A drop list item representing a complete layer.
 */
public class LayerDropListItem extends HSizedGrid implements HDropListItem<Layer> {
	public final HDropList<Layer> dropList;
	protected HTextArea nameField;

	/**
	 * This is the {@link Layer} that this {@link LayerDropListItem} represents. 
	 */
	public final Layer layer;
	/**
	 * Display copy of the layer's settings, refreshed by the control setters and by
	 * validateSettings when it drifts from layer.settings.
	 */
	protected final Layer.Settings cachedSettings;
	protected final Grabber grabber;
	/**
	 * Row position inside the drop list, set through setIndex; this is not the canvas layer index.
	 */
	protected int index;

	/**
	 * A grabber is a component within a {@link LayerDropListItem}. It can be dragged around to rearrange the layers of the canvas.
	 */
	public class Grabber extends HComponent implements HDragSource,HDropTarget<Layer>,HDocumented {
		HIcon icon = skin().icon("layerGrabber");
		HIcon iconHover = skin().icon("layerGrabberHover");
		HIcon iconSelected = skin().icon("layerGrabberSelected");
		HIcon iconHoverSelected = skin().icon("layerGrabberHoverSelected");

		/**
		 * Create a grabber.
		 */
		public Grabber() {
			super(LayerDropListItem.this.root);
		}
		public LayerDropListItem getEnclosingInstance() {
			return LayerDropListItem.this;
		}
		@Override
		public void paint(HGraphics g) {
			g.setBlendMode(selectableFGAlpha());
			HIcon icon = getIcon();
			// Centers the icon; for example a 16 px icon in a 20 px wide grabber is drawn at x =
			// 2.
			icon.paintIcon(null,g,(bounds.width-icon.getIconWidth())/2,(bounds.height-icon.getIconHeight())/2);
			if (root.getSelected()==this) {
				g.setColor(skin().color("CONTROL_FG"));
				g.drawRect(0,0,bounds.width-1,bounds.height-1);
			}
			g.setBlendMode(1f);
		}
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(icon.getIconWidth(),icon.getIconHeight());
		}
		@Override
		protected boolean isSelectableImpl() {
			return true;
		}
		@Override
		public boolean isDraggable() {
			// Reordering is blocked while the canvas has a floating layer.
			return !layer.canvas.hasFloatingLayer();
		}
		@Override
		public Layer accept(HDragSource source) {
			// Only another grabber's layer is accepted, so other drag sources get null.
			if (source instanceof LayerDropListItem.Grabber) {
				return ((LayerDropListItem.Grabber)source).getValue();
			}
			return null;
		}
		@Override
		public void drop(HDragSource source, Layer value) {
			// Dropping a grabber on itself changes nothing and commits no edit.
			if (source==this) return;
			try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
				// Both row indices are reversed into canvas indices for the rearrange edit, which
				// is committed before the list rows are moved.
				info.commit(new LayerRearrangeEdit(layer.canvas,
					reverse(((LayerDropListItem.Grabber)source).getIndex()),reverse(LayerDropListItem.this.getIndex()),true
				));
			}
			// The target row index is read before the source row is disposed, and the layer is
			// reinserted at that position.
			int addIndex = LayerDropListItem.this.index;
			source.takeValue();
			HDropListItem<Layer> newItem = dropList.addItem(value,addIndex);
			root.clearDrag();
			// Selection moves to the new row's grabber, its default selection.
			root.select(newItem.getComponent().getDefaultSelection(),null);
			root.clearHover();
		}
		@Override
		public void takeValue() {
			LayerDropListItem.this.dispose();
		}
		@Override
		public HIcon getDragIcon() {
			return skin().icon("layerDrag");
		}
		@Override
		public Layer getValue() {
			return layer;
		}
		/**
		 * Get the index of the item that contains the grabber.
		 *
		 * @return
		 * The index of that item.
		 */
		public int getIndex() {
			return LayerDropListItem.this.index;
		}
		@Override
		public String getTitle() {
			return "Grabber";
		}
		@Override
		public String getDescription() {
			return "Click to select this layer, drag to reorder";
		}
		@Override
		public HIcon getIcon() {
			// Picks one of four icons from two flags: whether the pointer hovers here, and whether
			// this layer is the canvas's active layer.
			if (root.hover==this) {
				return layer==layer.canvas.getActiveLayer() ? iconHoverSelected : iconHover;
			} else {
				return layer==layer.canvas.getActiveLayer() ? iconSelected : icon;
			}
		}
	}

	/**
	 * The {@link LayerDropListItem} constructor.
	 *
	 * @param gui
	 * A reference to the {@link BastardGUI} instance.
	 * @param dropList
	 * The drop list that contains this item.
	 * @param layer
	 * A reference to the {@link Layer} instance which is tied with the {@link LayerDropListItem}
	 */
	public LayerDropListItem(BastardGUI gui,HDropList<Layer> dropList,Layer layer) {
		// The add calls below place the grabber in column 0 across both rows, the toggle, name and
		// opacity in row 0, and the blend mode button across columns 1 to 3 of row 1.
		super(dropList.root,4,2);
		this.dropList = dropList;
		this.layer = layer;
		cachedSettings = new Layer.Settings(layer.getName());
		cachedSettings.set(layer.settings);
		setInsets(0);
		xSpacing = 0;
		ySpacing = 0;
		// Gives the name column all extra width.
		xWeights[2] = 1;

		add(grabber = new LayerDropListItem.Grabber(),0,0,1,2);
		add(new HCheckButton(root,null,null,0,3, 3) {
			@Override public boolean isEnabled() {
				return nonFloating();
			}
			@Override public boolean setChecked(boolean checked) {
				// Define a layer visibility change, optionally moving the selection along with it.
				try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
					if (layer.canvas.man.layerGUISettings.autoSelect) {
						// Finds the highest visible canvas index, or -1 when no layer is visible.
						int topIndex = -1;
						for (int i = layer.canvas.layers.size()-1;i>=0;i--) {
							if (layer.canvas.layers.get(i).settings.visible) {
								topIndex = i;
								break;
							}
						}
						int targetIndex = -1;
						int myIndex = reverse(LayerDropListItem.this.index);
						// At this point settings.visible still holds the state before the toggle.
						// Example: visible at 0, 1 and 3, with this layer at 3 and active, so
						// hiding it selects 1.
						if (layer.settings.visible) {
							if (layer.canvas.getActiveLayerIndex() == myIndex && myIndex==topIndex) {
								// Check for highest visible layer below here
								for (int i = myIndex-1;i>=0;i--) {
									if (layer.canvas.layers.get(i).settings.visible) {
										targetIndex = i;
										break;
									}
								}
							}
						} else {
							// When showing a hidden layer, it becomes active if it sits above the
							// current top visible layer and that top layer (or no visible layer)
							// is active. Example: top is 1 and active, this layer is 3, so 3 is
							// selected.
							if ((layer.canvas.getActiveLayerIndex()==topIndex || topIndex==-1) && topIndex < myIndex) {
								targetIndex = myIndex;
							}
						}
						if (targetIndex!=-1 && targetIndex!=layer.canvas.getActiveLayerIndex()) {
							info.commit(new LayerSelectEdit(layer.canvas,targetIndex));
						}
					}
					// The selection edit, if any, and the visibility edit share one transaction.
					info.commit(new LayerVisibilityEdit(layer.canvas,reverse(LayerDropListItem.this.index)));
					cachedSettings.visible = layer.settings.visible;
					return true;
				}
			}

			@Override
			public boolean isChecked() {
				return cachedSettings.visible;
			}

			@Override
			public String getDescription() {
				return "Toggle layer visibility";
			}
		},1,0,1,1);
		add(nameField = new HTextArea(root,layer.canvas.man.workspace,"Layer XXXX") {
			LayerNameEdit currentEdit;
			{
				multiline = false;
			}
			@Override public boolean isEnabled() {
				return nonFloating();
			}
			@Override public void setText(String text[]) {
				// A new name edit is opened only when none is held or the undo manager's open edit
				// is another one. Otherwise keystrokes update the same edit, giving one undo step
				// per edit session.
				if (currentEdit==null || layer.canvas.undoMan.getOpenEdit() != currentEdit) {
					try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
						info.commit(currentEdit = new LayerNameEdit(layer.canvas,reverse(LayerDropListItem.this.index)));
					}
				}
				currentEdit.update(text[0]);
				cachedSettings.name = layer.settings.name;
			}
			@Override public String[] getText() {
				return new String[]{cachedSettings.name};
			}
			@Override public boolean confirm() {
				// Ending the edit drops the held edit, so the next change starts a new undo step.
				// Cancel and deselect take the same path.
				currentEdit = null;
				return false;
			}
			@Override public boolean cancel() {
				return confirm();
			}
			@Override public boolean deselected() {
				return confirm();
			}
			// A right click assigns a random unused name from the workspace name list. It returns
			// false if the list is empty or every name is already used by a layer.
			@Override public boolean press(PointerButton button,Point p) {
				if (button==gui.bState.rightMouseButton) {
					ArrayList<String> list = layer.canvas.man.layerNames.list;
					if (list.isEmpty()) return false;
					HashSet<String> taken = new HashSet<String>();
					for (Layer l : layer.canvas.layers) {
						taken.add(l.getName());
					}
					int i = (int)(Math.random() * list.size());
					for (int j = 0;j<list.size();j++) {
						String s = list.get(i);
						if (!taken.contains(s)) {
							try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
								info.commit(new LayerNameEdit(layer.canvas,reverse(LayerDropListItem.this.index),s));
							}
							return true;
						}
						// Walks the list cyclically from a random start; with 3 names starting at
						// 2 it checks 2, 0, then 1.
						i=(i+1)%list.size();
					}
					return false;
				}
				return super.press(button,p);
			}
		},2,0,1,1);
		add(new HNumberEditor(root,layer.canvas.man.workspace,1., 0.01, "0.00") {
			LayerOpacityEdit currentEdit = null;
			{
				text.insets.top /= 2;
				text.insets.bottom /= 2;
			}
			@Override public void setValue(double value) {
				if (currentEdit==null || layer.canvas.undoMan.getOpenEdit() != currentEdit) {
					try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
						info.commit(currentEdit = new LayerOpacityEdit(layer.canvas,reverse(LayerDropListItem.this.index)));
					}
				}
				// Opacity is clamped to 0..1, so an entered 1.3 becomes 1.
				currentEdit.update(Clamp.clamp((float)value,0f,1f));
				cachedSettings.opacity = layer.settings.opacity;
			}
			@Override public double getValue() {
				return cachedSettings.opacity;
			}
			@Override protected void editDone() {
				currentEdit = null;
			}
		},3,0,1,1);
		add(new HBlendModeButton(gui,layer.canvas.man.blendModeConfig,"Blend Mode") {
			LayerBlendModeEdit currentEdit = null;
			{
				insets.bottom = 2;
				insets.top = 2;
			}
			@Override protected void setValue(BlendModeID value) {
				// Picking the current blend mode again opens no edit.
				if (value != cachedSettings.blendMode) {
					if (currentEdit==null || layer.canvas.undoMan.getOpenEdit() != currentEdit) {
						try (CanvasUndoManager.CanvasTransaction info = layer.canvas.undoMan.openTransaction()) {
							info.commit(currentEdit = new LayerBlendModeEdit(layer.canvas,reverse(LayerDropListItem.this.index)));
						}
					}
					currentEdit.update(value);
					cachedSettings.blendMode = layer.settings.blendMode;
				}
			}
			@Override protected BlendModeID getValue() {
				return layer.settings.blendMode;
			}
			@Override protected void editCancelled() {
				// Cancelling reverts the held edit and removes it from the undo manager only while
				// it is still the open edit.
				if (currentEdit!=null && currentEdit.undoMan.getOpenEdit()==currentEdit) {
					currentEdit.undo();
					currentEdit.undoMan.cancel(currentEdit);
				}
				currentEdit = null;
			}
			@Override protected void editDone() {
				currentEdit = null;
			}
		},1,1,3,1);
	}
	/**
	 * Reverse a row index (for example, at index 0 of 5 indices, return 4)
	 *
	 * @param index
	 * The index to reverse.
	 * @return
	 * The reversed index.
	 */
	public int reverse(int index) {
		// Example: with 5 layers, row 0 maps to canvas index 4, so the top layer is listed first.
		return layer.canvas.layers.size()-1-index;
	}
	/**
	 * Validate the settings of the {@link LayerDropListItem} instance.
	 */
	public void validateSettings() {
		// Runs only when the cache differs, and then refreshes the name field's text and marks the
		// surface for repaint.
		if (!cachedSettings.equals(layer.settings)) {
			cachedSettings.set(layer.settings);
			cachedSettings.name = layer.settings.name;
			nameField.invalidateEditText();
			root.markSurfaceDirty();
		}
	}
	/**
	 * Check whether this layer is not the floating active layer.
	 *
	 * @return
	 * <b>false</b> if the canvas has a floating layer and this layer is the active one. Otherwise, <b>true</b> is returned.
	 */
	protected boolean nonFloating() {
		// Disables the toggle and name field for the active layer while it is floating.
		if (layer.canvas.hasFloatingLayer() && layer == layer.canvas.getActiveLayer()) {
			return false;
		}
		return true;
	}
	@Override
	public ValueChangeListenerList<Layer> valueChangeListeners() {
		return null;
	}
	@Override
	public void setIndex(int index) {
		this.index = index;
	}
	@Override
	public int getIndex() {
		return index;
	}
	@Override
	public Layer getValue() {
		return layer;
	}
	@Override
	public HComponent getComponent() {
		return this;
	}
	@Override
	public HComponent getDefaultSelection() {
		return grabber;
	}
}
