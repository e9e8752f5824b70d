/*
 * Owns the optional undo history panel and stores whether it is shown. The constructor reads
 * Settings from the plugin's settings file and registers a dispose task that writes them back. If
 * show was saved as true, it creates the HistoryGUI at once. The View menu checkbox reflects show,
 * and toggling it creates or disposes the GUI. A dispose task on the GUI clears gui, so gui is
 * non-null only while a panel exists.
 */
package owg.y4.gui.history;

import java.io.File;

import owg.shallowserializer.ShallowSerializer;
import owg.y4.canvas.CanvasManager;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class HistoryPlugin extends PluginImpl implements ActionPlugin, GUIPlugin {
	public static class Settings extends RectangleGUISettingsImpl {
		public boolean show = false;
	}

	public final Workspace workspace = require(Workspace.class);
	public final CanvasManager canvasMan = require(CanvasManager.class);
	public final Settings settings;

	protected HistoryGUI gui = null;

	RootMenu menu;

	/**
	 * Creates a history plugin and sets it up for use. Loads settings and creates
	 * the history GUI if it is set to be shown.
	 */
	public HistoryPlugin() {
		File sFile = settingsFile();
		ShallowSerializer<Settings> serializer = new ShallowSerializer<>(Settings.class);
		settings = serializer.read(sFile);
		// Writing on disposal is what carries changes made to show during the session over to the
		// next start.
		addDisposeTask(() -> serializer.write(sFile, settings));

		if (settings.show) createGUI();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetLayout() {
		// The GUI's own dispose task, registered in createGUI, sets gui back to null.
		settings.show = false;
		if (gui != null) {
			gui.dispose();
		}
	}

	/**
	 * Creates the history GUI in the workspace.
	 */
	public void createGUI() {
		gui = new HistoryGUI(this);
		gui.addDisposeTask(() -> gui = null);
		bindDisposal(gui);
		workspace.add(gui);
	}

	@Override
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();

			new Action(menu.view, "Show Undo History")
					.order(15)
					.checkbox(() -> settings.show)
					.action(() -> {
						// The flag is flipped first, so the checkbox supplier reads the new state
						// as soon as the GUI is created or disposed.
						settings.show = !settings.show;
						if (settings.show) createGUI();
						else gui.dispose();
					});
		}
		return menu;
	}
}
