/*
 * Builds and maintains the Layers dialog: four buttons in a row above a scroll pane that lists the
 * selected canvas's layers, topmost first, as a drag-and-drop list. The buttons and drops change
 * the canvas only by committing edits inside an undo transaction. Before every update and render,
 * validateCanvas brings the widgets back in line with the canvas manager. It rebuilds the list
 * when the selected canvas changes, moves the GUI selection to follow the active layer, turns a
 * click on another row into a layer selection edit, and refreshes each row's shown settings. The
 * cached canvas, layer, edit and selection are compared by identity to detect these changes.
 */
package owg.y4.canvas;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.shaderparam.Transform2D;
import owg.util.asserter.Asserter;
import owg.util.math.Vec2D;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.menu.Enablement;
import owg.y4.misc.ReverseList;
import owg.y4.tool.ActiveEdit;
import owg.y4.undo.CanvasUndoManager;

/**
 * The GUI components for the Layer dialog.
 *
 */
public class LayerGUI extends BastardGUI {

	/**
	 * Persisted dialog settings; a fresh instance places the dialog at DEFAULT_LOCATION with both
	 * flags set to true.
	 */
	public static class Settings extends RectangleGUISettingsImpl {

		public boolean show;

		public boolean autoSelect;

		public Settings() {
			setLocation(DEFAULT_LOCATION);
			show = true;
			autoSelect = true;
		}

	}

	public static final GUILocation DEFAULT_LOCATION = new GUILocation(1, 2, 1);

	public final CanvasManager man;

	/**
	 * Canvas that the current layerList was built for; validateCanvas compares the manager's
	 * selected canvas against it by identity and rebuilds the list on a mismatch.
	 */
	protected Canvas cachedCanvas = null;

	/**
	 * These three caches are held weakly, so they never keep a layer, edit or component reachable;
	 * a cleared reference reads as null and so compares unequal to any live value, which forces a
	 * refresh.
	 */
	protected WeakReference<Layer> cachedActiveLayer = new WeakReference<>(null);

	protected WeakReference<ActiveEdit> cachedActiveEdit = new WeakReference<>(null);

	protected WeakReference<HComponent> cachedSelection = new WeakReference<>(null);

	protected final HSizedGrid rootPanel;

	protected final HScrollpane scrollPane;

	protected HComponent layerList;

	/*
	 * This keeps a list of LayerDropListItems being used, so that we can quickly
	 * validate their checkbox states.
	 */
	protected final ArrayList<LayerDropListItem> dropListItems = new ArrayList<>();

	public LayerGUI(CanvasManager man) {
		super(man.workspace, "Layers", man.layerGUISettings);
		this.man = man;

		// Four columns by two rows: the buttons share row 0, and row 1 takes all extra vertical
		// space for the scroll pane, which spans all four columns.
		this.rootPanel = new HSizedGrid(root, 4, 2);
		rootPanel.yWeights[1] = 1;
		rootPanel.setInsets(0);
		rootPanel.xSpacing = 0;
		rootPanel.ySpacing = 2;
		root.add(rootPanel);

		/*
		 * Create top button bar stuff
		 */
		rootPanel.add(new HButton(root, "Newloat") {
			@Override
			public boolean isEnabled() {
				return Enablement.test(man::ensureCanvasEditable);
			}

			@Override
			protected boolean fire() {
				// Try-with-resources closes the transaction even if the commit throws; getText
				// applies the same floating-layer test, so the label always names the edit that
				// fire will commit.
				try (CanvasUndoManager.CanvasTransaction token = man.openTransaction()) {
					if (token.getCanvas().hasFloatingLayer()) {
						token.commit(new DefloatEdit(token.getCanvas()));
					} else {
						token.commit(new CreateLayerEdit(token.getCanvas()));
					}
				}
				return true;
			}

			@Override
			public String getText() {
				if (man.getSelectedCanvas() != null && man.getSelectedCanvas().hasFloatingLayer()) {
					return "Defloat";
				} else {
					return "New";
				}
			}
		}, 0, 0, 1, 1);

		rootPanel.add(new HButton(root, "Copyote") {
			@Override
			public boolean isEnabled() {
				return Enablement.test(man::ensureCanvasEditable);
			}

			@Override
			protected boolean fire() {
				try (CanvasUndoManager.CanvasTransaction token = man.openTransaction()) {
					if (token.getCanvas().hasFloatingLayer()) {
						token.commit(new PromoteToLayerEdit(token.getCanvas()));
					} else {
						token.commit(new CopyLayerEdit(token.getCanvas()));
					}
				}
				return true;
			}

			@Override
			public String getText() {
				if (man.getSelectedCanvas() != null && man.getSelectedCanvas().hasFloatingLayer()) {
					return "Promote";
				} else {
					return "Copy";
				}
			}
		}, 1, 0, 1, 1);

		rootPanel.add(new HButton(root, "Delete") {
			@Override
			public boolean isEnabled() {
				// A canvas with a single layer cannot lose it, so Delete stays disabled; the size
				// check runs only after the editability test has passed.
				if (Enablement.test(man::ensureCanvasEditable) && man.getSelectedCanvas().layers.size() > 1) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected boolean fire() {
				return man.getSelectedCanvasGUI().deleteLayer();
			}
		}, 2, 0, 1, 1);

		rootPanel.add(new HButton(root, "Merge") {
			@Override
			public boolean isEnabled() {
				if (man.ensureCanvasEditable() != null) {
					return false;
				}

				int count = 0;
				for (Layer l : man.getSelectedCanvas().layers) {
					// The counter advances only for visible layers, because of short-circuit
					// evaluation, and the loop returns at the second one; with visible flags
					// false, true, false, true, Merge is enabled on the fourth layer.
					if (l.settings.visible && ++count >= 2) {
						return true;
					}
				}
				return false;
			}

			@Override
			protected boolean fire() {
				return man.getSelectedCanvasGUI().mergeLayers();
			}
		}, 3, 0, 1, 1);

		this.scrollPane = new HScrollpane(root, skin().scale(16 * 14), skin().scale(3 * 16));
		rootPanel.add(scrollPane, 0, 1, 4, 1);

		// Must be set before createLayerList, which builds from cachedCanvas.
		cachedCanvas = man.getSelectedCanvas();
		createLayerList();
	}

	protected void createLayerList() {
		if (cachedCanvas == null) {
			HText text = new HText(root, "No image open");
			text.xAlign = 0.5;
			text.yAlign = 0.5;
			layerList = text;
		} else {
			// The list views layersMutable through a ReverseList, so display row 0 is the canvas's
			// last layer; with n layers, row r is layer n-1-r, a conversion repeated throughout
			// this class.
			layerList = new HDropList<Layer>(root, new ReverseList<>(cachedCanvas.layersMutable), 1, 1, 0,
					skin().scale(16 * 3)) {
				@Override
				protected ExpansionSlot<Layer> createExpansionSlot() {
					return null;
				}

				@Override
				protected HDropListItem<Layer> createItem(Layer value) {
					LayerDropListItem item = new LayerDropListItem(LayerGUI.this, this, value);
					dropListItems.add(item);
					// Every row is registered so validateCanvas can refresh its settings, and it
					// unregisters itself on dispose; the check flags a row that is removed but was
					// never registered.
					item.addDisposeTask(() -> Asserter.check(dropListItems.remove(item)));
					return item;
				};

				@Override
				public Layer accept(HDragSource source) {
					Object value = source.getValue();
					if (value instanceof Layer) {
						return (Layer) value;
					} else {
						return null;
					}
				}

				@Override
				public void drop(HDragSource source, Layer layer) {
					// The grabber's display index is mirrored into a layer index (row 1 of 5
					// layers is layer 3) and the target is layer 0. With alreadyMoved true, commit
					// does not reorder layersMutable itself; it only records the indices and makes
					// layer 0 active.
					try (CanvasUndoManager.CanvasTransaction token = layer.canvas.undoMan.openTransaction()) {
						token.commit(
								new LayerRearrangeEdit(layer.canvas, layer.canvas.layers.size() - 1 - ((LayerDropListItem.Grabber) source).getIndex(), 0, true));
					}
					// After the edit is committed, the value is taken from its source and re-added
					// at the list's default index; the new row is then selected and the drag and
					// hover state are cleared.
					source.takeValue();

					HDropListItem<Layer> newItem = addItem(layer, defaultAddIndex());
					root.clearDrag();
					root.select(newItem.getComponent().getDefaultSelection(), null);
					root.clearHover();
				}
			};
			((HDropList<?>) layerList).setInsets(0);
			((HDropList<?>) layerList).expandLayoutWidth = true;
			((HDropList<?>) layerList).fillCellWidth = true;
		}

		scrollPane.viewport.add(layerList);
	}

	protected void validateCanvas() {
		Canvas canvas = man.getSelectedCanvas();
		assert canvas == null || !canvas.isDisposed();
		// Identity comparison also catches a switch to or from no canvas at all, in which case the
		// placeholder text is built instead.
		if (canvas != cachedCanvas) {
			// The current layer list isn't showing the right canvas
			layerList.dispose();
			// Expects disposing the list to have run every row's dispose task, leaving no stale
			// rows to validate.
			assert dropListItems.isEmpty();
			cachedCanvas = canvas;
			createLayerList();
			// Adopt new active layer
			cachedActiveLayer = new WeakReference<>(canvas == null ? null : canvas.getActiveLayer());
		} else {
			/*
			 * We have a list of layers, but it may not be correct. We need to check a few
			 * things, mostly for consistency.
			 * 
			 * Make sure our list is correct
			 */
			if (layerList instanceof HDropList<?>) {
				HDropList<?> layers = (HDropList<?>) layerList;
				layers.validateList();

				/*
				 * Check activity state
				 */
				assert !canvas.isDisposed();
				Layer activeLayer = canvas.getActiveLayer();
				// Identity check against the weakly cached layer; a cache that has been
				// garbage-collected also reads as a change.
				if (activeLayer != cachedActiveLayer.get()) {
					// Active layer mismatch
					assert canvas.settings.activeLayer >= 0 && canvas.settings.activeLayer < canvas.layers.size() : canvas.settings.activeLayer + " / " + canvas.layers.size();
					cachedActiveLayer = new WeakReference<>(activeLayer);

					// Assume that if active layer has changed, some field is also incorrect
					root.markSurfaceDirty();

					// Update selection to represent this change
					HComponent sel = root.getSelected();
					// The selection follows the active layer only when nothing or a row grabber is
					// selected, so focus held by any other component is kept. With 4 layers and
					// active layer 0, row 3 is selected.
					if (sel == null || sel instanceof LayerDropListItem.Grabber) {
						HDropListItem<?> item = layers.getItem(canvas.layers.size() - 1 - canvas.settings.activeLayer);
						root.select(item.getComponent().getDefaultSelection(), null);
					}
				} else {
					// Active layer hasn't been changed

					if (root.dragSource != null) {
						// Don't record changed list cells while dragging
						return;
					}

					// Is there a different selection
					HComponent sel = root.getSelected();
					// The new selection is recorded before acting on it, so the same click is not
					// handled again on the next frame.
					if (sel != cachedSelection.get()) {
						cachedSelection = new WeakReference<>(sel);

						HDropListItem<?> currentItem = layers.getItem(canvas.layers.size() - 1 - canvas.settings.activeLayer);

						// Is it within the layer list, but not the current item?
						if (sel != null && sel instanceof LayerDropListItem.Grabber && !sel.isDescendantOf(currentItem.getComponent())) {
							// Any floating layer is committed as a DefloatEdit first, since
							// LayerSelectEdit asserts there is none; the list is then revalidated
							// because the defloat may have changed the layers.
							try (CanvasUndoManager.CanvasTransaction token = canvas.undoMan.openTransaction()) {
								// Select affected list item as current layer
								if (canvas.hasFloatingLayer()) {
									token.commit(new DefloatEdit(canvas));
								}

								layers.validateList();

								// i walks display rows from last to first while j counts up, so j
								// always equals size-1-i, the layer index of row i; with 3 layers,
								// row 2 is layer 0.
								int i = canvas.layers.size() - 1;
								int j = 0;
								while (i >= 0) {
									HDropListItem<?> candidateItem = layers.getItem(i);

									if (sel.isDescendantOf(candidateItem.getComponent())) {
										token.commit(new LayerSelectEdit(canvas, j));
										break;
									}

									i--;
									j++;
								}
							}
						}
					} else {
						// Check if active edit has changed
						ActiveEdit activeEdit = canvas.undoMan.getActiveEdit();
						// With the selection unchanged, a different active edit only forces a
						// repaint, and the new edit is cached weakly.
						if (activeEdit != cachedActiveEdit.get()) {
							root.markSurfaceDirty();
							cachedActiveEdit = new WeakReference<>(activeEdit);
						}
					}

					// Validate settings shown by each item
					for (LayerDropListItem item : dropListItems) {
						// Rows refresh their settings only on this path; frames that rebuild the
						// list, follow a new active layer or are mid-drag skip this step.
						item.validateSettings();
					}

					return;
				}
			}
		}
	}

	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D guiMouse) {
		// Reconciling first means both update and render work on widgets that match the current
		// canvas.
		validateCanvas();
		super.update(transform, size, guiMouse);
	}

	@Override
	public void render(Transform2D transform, Vec2D size) {
		validateCanvas();
		super.render(transform, size);
	}

}
