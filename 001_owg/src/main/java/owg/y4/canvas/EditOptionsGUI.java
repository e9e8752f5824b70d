/*
 * Panel for the open edit of the selected canvas. It can show a header with the edit's name,
 * buttons that copy options between the edit and the active tool, the edit's own options, and an
 * OK button that closes the edit. validate compares the current edit and flags with cached values
 * and rebuilds the panel only when they differ. It runs before every frame-size query, update and
 * render, so the panel follows edit changes without separate notification.
 */
package owg.y4.canvas;

import java.awt.Dimension;

import owg.bastardgui.HButton;
import owg.bastardgui.HHBox;
import owg.bastardgui.HText;
import owg.bastardgui.HVBox;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.CanvasEdit;
import owg.y4.undo.ModifiableEdit;

/** Shows the options of the open edit of the selected canvas. */
public class EditOptionsGUI extends BastardGUI {

	public static final GUILocation DEFAULT_LOCATION = new GUILocation(1, 0, 3);

	public static class Settings extends RectangleGUISettingsImpl {
		public boolean show;

		public Settings() {
			setLocation(EditOptionsGUI.DEFAULT_LOCATION);
			show = true;
		}
	}

	public final CanvasManager manager;

	protected CanvasEdit cachedEdit = null;
	/**
	 * Values from the last validate; a difference in any of them except cachedCanTransfer forces a
	 * rebuild.
	 */
	protected boolean cachedEditable = false, cachedCanTransfer = false, cachedActiveEdit = false, cachedShow = false;
	protected HVBox currentGUI = null;

	public EditOptionsGUI(CanvasManager manager) {
		super(manager.workspace, null, manager.editOptionsGUISettings);
		this.manager = manager;
	}

	@Override
	public String getName() {
		// With the header hidden, the frame title shows the edit's name instead; with no open
		// edit, it falls back to the last stored title.
		if (manager.editOptionsGUISettings.show) {
			title = "Edit Options";
		} else {
			final Canvas canvas = manager.getSelectedCanvas();
			if (canvas != null && canvas.undoMan.getOpenEdit() != null) //
				return canvas.undoMan.getOpenEdit().toString();
		}
		return title;
	}

	@Override
	public boolean isResizableX() {
		return false;
	}

	@Override
	public boolean isResizableY() {
		return false;
	}

	protected void validate() {
		final Canvas canvas = manager.getSelectedCanvas();
		final CanvasEdit edit = canvas == null ? null : canvas.undoMan.getOpenEdit();
		final boolean editable = (edit instanceof ModifiableEdit) && ((ModifiableEdit) edit).showEditOptions();
		final boolean showClose = (edit instanceof ModifiableEdit) && ((ModifiableEdit) edit).alwaysShowCloseButton();
		// Transfer is possible only while the active tool is an instance of the edit's tool type.
		final boolean canTransfer = edit instanceof TransferableEdit
				&& ((TransferableEdit) edit).getToolType().isInstance(manager.tools.getActiveTool());
		final boolean activeEdit = (canvas != null) && edit == canvas.undoMan.getActiveEdit();
		// A change in canTransfer alone does not rebuild, because the transfer buttons evaluate
		// isEnabled when drawn; the else branch only repaints.
		if (manager.editOptionsGUISettings.show != cachedShow || edit != cachedEdit || editable != cachedEditable
				|| activeEdit != cachedActiveEdit || currentGUI == null) {
			if (currentGUI != null) //
				currentGUI.dispose();
			currentGUI = new HVBox(root);
			currentGUI.setInsets(0);
			currentGUI.spacing = 0;
			root.add(currentGUI);
			if (manager.editOptionsGUISettings.show) {
				final HHBox header = new HHBox(root);
				header.setInsets(8, 4);
				final HText lab = new HText(root, skin().font("HEADER"), edit == null ? "No active edit" : edit.toString()) {
					{
						xAlign = 0;
					}
				};
				header.add(lab, 1);
				if (editable && edit instanceof TransferableEdit) {
					final TransferableEdit tse = (TransferableEdit) edit;
					header.add(new HButton(root, skin().icon("upload"), 4, 4) {
						@Override
						public String getDescription() {
							return "Copy these options to the selected tool";
						}

						@Override
						public boolean isEnabled() {
							return tse.getToolType().isInstance(manager.tools.getActiveTool());
						}

						@Override
						protected boolean fire() {
							// Pushes the edit's options into the current tool configuration, then
							// notifies the tool manager that they changed.
							tse.copyTo(manager.tools, manager.tools.getConfigIndex());
							manager.tools.toolOptionsChanged();
							return false;
						}
					});
					header.add(new HButton(root, skin().icon("download"), 4, 4) {
						@Override
						public String getDescription() {
							return "Copy the selected tool options to here";
						}

						@Override
						public boolean isEnabled() {
							return tse.getToolType().isInstance(manager.tools.getActiveTool());
						}

						@Override
						protected boolean fire() {
							tse.copyFrom(manager.tools, manager.tools.getConfigIndex());
							return true;
						}
					});
				}
				currentGUI.add(header, 0);
			}
			if (editable) //
				currentGUI.add(((ModifiableEdit) edit).createEditOptions(this), 1);
			// This parses as (!show && !activeEdit) || showClose. The OK button appears when the
			// header is hidden and the edit is not the active one, or whenever the edit asks for a
			// close button.
			if (!manager.editOptionsGUISettings.show && !activeEdit || showClose) //
				currentGUI.add(new HButton(root, "OK") {
					@Override
					protected boolean fire() {
						canvas.undoMan.closeOpenEdit();
						return false;
					}
				}, 0);
			// Width is fixed at 224 skin-scaled units, while height follows the content.
			currentGUI.setPreferredSize(new Dimension(skin().scale(224), currentGUI.getPreferredSize().height));
			cachedEdit = edit;
			cachedShow = manager.editOptionsGUISettings.show;
			cachedEditable = editable;
			cachedActiveEdit = activeEdit;
		} else if (cachedCanTransfer != canTransfer) {
			// only the transfer buttons' enabled state changed
			root.markSurfaceDirty();
		}
		cachedCanTransfer = canTransfer;
	}

	public void settingsChanged(final CanvasEdit edit) {
		// Only a panel built for this same edit is repainted; settings changes from any other edit
		// are ignored.
		if (cachedEdit == edit) //
			currentGUI.root.markSurfaceDirty();
	}

	@Override
	public Vec2D getPreferredFrameSize() {
		validate();
		return super.getPreferredFrameSize();
	}

	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D guiMouse) {
		// The panel destroys itself once the manager stops showing edit options.
		if (!manager.showEditOptions())
			destroy();

		else {
			validate();
			super.update(transform, size, guiMouse);
		}
	}

	@Override
	public void render(Transform2D transform, Vec2D size) {
		validate();
		super.render(transform, size);
	}

}
