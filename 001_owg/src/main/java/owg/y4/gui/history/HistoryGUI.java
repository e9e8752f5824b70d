package owg.y4.gui.history;

import java.util.Objects;

import owg.bastardgui.HComponent;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HScrollpane;
import owg.bastardgui.HText;
import owg.bastardgui.HVBox;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.mutablecells.MutableBoolean;
import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.undo.CanvasUndoManager;

/**
 * Provides GUI for displaying the undo history of the selected canvas.
 */
public class HistoryGUI extends BastardGUI {
	public static final GUILocation DEFAULT_LOCATION = new GUILocation(1, 2, 2);
	public static final String NAME = "Undo History";

	/**
	 * The canvas this GUI was populated for.
	 */
	protected Canvas cachedCanvas = null;

	/**
	 * The last edit ID that this GUI was populated for.
	 */
	protected Long cachedEditID = null;

	/**
	 * The scroll pane that the history list is displayed in.
	 */
	public final HScrollpane scp;

	/**
	 * The list of all undo history entries.
	 */
	protected HComponent list;

	/**
	 * Creates a new undo history GUI.
	 *
	 * @param plugin the plugin owning this undo history GUI
	 */
	public HistoryGUI(HistoryPlugin plugin) {
		super(plugin, NAME, plugin.settings);

		scp = new HScrollpane(root, plugin.workspace.skin.scale(192), plugin.workspace.skin.scale(192));
		root.add(scp);

		cachedCanvas = plugin.canvasMan.getSelectedCanvas();
		// Seeds the cache so validateCanvas does not rebuild on the first frame.
		cachedEditID = cachedCanvas == null ? null : cachedCanvas.undoMan.getCurrentEditID();

		rebuild();
	}

	/**
	 * Rebuilds the undo history list for the cached canvas and edit.
	 */
	protected void rebuild() {
		HComponent target = null; // scrolled into view after rebuilding
		if (cachedCanvas == null) {
			HText text = new HText(root, "No image open");
			text.xAlign = 0.5;
			text.yAlign = 0.5;
			list = text;
		} else {
			HVBox editList = new HVBox(root);
			editList.setInsets(0, 0);
			editList.spacing = 0;
			// The stripe flips only on entries that are not chained, so a chain of edits shares
			// one background shade.
			MutableBoolean odd = new MutableBoolean(false);
			cachedCanvas.undoMan.visit(e -> {
				if (!e.chained) odd.value = !odd.value;
				// Presentation 2 goes only to the entry whose ID equals the current edit; every
				// other entry gets 0.
				int p = Objects.equals(e.edit.getID(), cachedEditID) ? 2 : 0;
				HText txt = new HText(root, e.edit.toString()) {
					/**
					 * {@inheritDoc}
					 *
					 * Uses a distinct presentation if this is the current edit.
					 */
					@Override
					public int getPresentation() {
						return p;
					}
				};
				// Highlights every entry of a chain that leads up to the current edit, not just
				// the current entry.
				if (isLastEdit(e)) { // e or a chained subsequent edit is the current edit
					txt.bgColor = skin().color("TEXT_SELECTION_BG");
					txt.fgColor = skin().color("TEXT_SELECTION_FG");
				} else {
					if (odd.value) txt.bgColor = skin().color("WINDOW_BG");
					else txt.bgColor = skin().color("WINDOW_BG").mix(skin().color("WINDOW_FG"), 0.25f);
					txt.fgColor = skin().color("WINDOW_FG");
				}
				editList.add(txt);
			});
			// The weighted empty filler takes any leftover height and is scrolled to, so the view
			// ends at the bottom of the list.
			editList.add(target = new HEmpty(root), 1);
			list = editList;
		}
		scp.viewport.add(list);
		// target stays null for the "No image open" label, so nothing is scrolled then.
		if (target != null) target.scrollTo();
	}

	/**
	 * Checks if the specified entry is the last edit or is chained to the last
	 * edit.
	 *
	 * @param e the entry to check
	 * @return true if the entry is the current edit or chained to the current edit
	 */
	protected boolean isLastEdit(CanvasUndoManager.Entry e) {
		if (Objects.equals(e.edit.getID(), cachedEditID)) return true; // this edit is the current edit
		// Follows chained successors only and stops at the first entry whose successor is not
		// chained.
		if (e.getNext() != null && e.getNext().chained)
			return isLastEdit(e.getNext());
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HistoryPlugin getPlugin() {
		return (HistoryPlugin) plugin;
	}

	/**
	 * Validates the internal state of this GUI against the currently selected
	 * canvas and its undo manager (to check if the current edit identifier or
	 * current canvas have changed).
	 * <p>
	 * When either has changed, rebuilds the edit history list.
	 */
	protected void validateCanvas() {
		Canvas canvas = getPlugin().canvasMan.getSelectedCanvas();
		Long editID = canvas == null ? null : canvas.undoMan.getCurrentEditID();
		// The canvas is compared by identity; the IDs are boxed and may be null, so they go
		// through Objects.equals.
		if (canvas != cachedCanvas || !Objects.equals(editID, cachedEditID)) {
			// The old list is disposed before rebuild adds a new one to the viewport.
			list.dispose();
			cachedCanvas = canvas;
			cachedEditID = editID;
			rebuild();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D guiMouse) {
		// Runs before both update and render, so a stale list is never handled or drawn.
		validateCanvas();
		super.update(transform, size, guiMouse);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render(Transform2D transform, Vec2D size) {
		validateCanvas();
		super.render(transform, size);
	}
}
