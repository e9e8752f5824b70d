/*
 * Keeps one SpacerSettings per spacer and creates a Spacer for each. On disposal it saves them all
 * to a text file: a count line, then each serialized settings block followed by a "~" line. The
 * constructor reads that file back. A missing file yields the two default spacers, while a parse
 * or I/O error only prints a warning and keeps the spacers read before the failure. Each spacer's
 * dispose listener removes its settings from the list, except once the manager reports itself
 * disposed.
 */
package owg.y4.gui.spacer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import owg.shallowserializer.ShallowSerializer;
import owg.util.asserter.Asserter;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;
import owg.y4.plugins.ShallowSerializerUtil;

/**
 * Creates and manages spacers.
 */
@AutoLoad
public class SpacerManager extends PluginImpl implements ActionPlugin, GUIPlugin {
	public static class SpacerSettings extends RectangleGUISettingsImpl {
		/**
		 * The containing spacer.
		 */
		public transient Spacer spacer;

		/**
		 * By default a spacer has no minimum size and dock priority 150 on both axes.
		 */
		public int minWidth = 0, minHeight = 0;
		public double priorityX = 150, priorityY = 150;

		public SpacerSettings() {
		}

		/**
		 * The given indices become the GUILocation directly; new SpacerSettings(0, 1) docks at
		 * location (0, 1).
		 */
		public SpacerSettings(int... dockLocation) {
			setLocation(new GUILocation(dockLocation));
		}
	}

	public final Workspace workspace;
	protected final ArrayList<SpacerSettings> spacerSettings = new ArrayList<>();

	RootMenu menu;

	/**
	 * Creates a spacer manager.
	 */
	public SpacerManager() {
		workspace = require(Workspace.class);
		File settings = settingsFile();
		ShallowSerializer<SpacerSettings> serializer = new ShallowSerializer<>(SpacerSettings.class);

		try (BufferedReader rd = new BufferedReader(new FileReader(settings))) {
			// The first line is the spacer count; an empty file makes readLine return null, and
			// parseInt then throws NumberFormatException, which is caught below.
			int i, count = Integer.parseInt(rd.readLine());

			for (i = 0; i < count; i++) {
				SpacerSettings instance = new SpacerSettings();
				serializer.read(rd, instance, ShallowSerializerUtil.SERIALIZER_SEPARATOR_CONDITION);
				addSpacer(instance);
			}
		} catch (FileNotFoundException e) {
			addDefaultSpacers();
		} catch (NumberFormatException | IOException e) {
			System.err.println("Warning: Failed to read " + settings + ":");
			e.printStackTrace();
		}

		addDisposeTask(() -> {
			try (PrintWriter pw = new PrintWriter(settings)) {
				pw.println(spacerSettings.size()); // count

				for (SpacerSettings s : spacerSettings) {
					serializer.write(pw, s);
					pw.println("~");
				}
			} catch (IOException err) {
				System.err.println("Warning: Failed to write " + settings + ":");
				err.printStackTrace();
			}
		});
	}

	@Override
	public void resetLayout() {
		// Iterates over a copy, because each dispose runs the listener that removes entries from
		// spacerSettings; the assert then checks that every entry was removed that way.
		for (SpacerSettings s : spacerSettings.toArray(new SpacerSettings[spacerSettings.size()])) {
			s.spacer.dispose();
		}
		assert spacerSettings.isEmpty();

		addDefaultSpacers();
	}

	/**
	 * Adds the default spacers to the workspace.
	 */
	protected void addDefaultSpacers() {
		addSpacer(new SpacerSettings(0, 1));
		addSpacer(new SpacerSettings(1, 0, 2));
	}

	/**
	 * Adds a new spacer to the workspace.
	 */
	public void addSpacer() {
		addSpacer(new SpacerSettings());
	}

	/**
	 * Adds a spacer GUI to the workspace.
	 *
	 * @param instance the settings for that spacer
	 */
	protected void addSpacer(SpacerSettings instance) {
		// The spacer is created, bound, listed and given its listener before it is handed to the
		// workspace.
		instance.spacer = new Spacer(this, instance);
		bindDisposal(instance.spacer);
		spacerSettings.add(instance);
		instance.spacer.disposeListeners().add(this, d -> {
			// Asserter.check requires the settings to still be in the list, so each spacer removes
			// only its own single entry.
			if (!isDisposed()) Asserter.check(spacerSettings.remove(instance));
		});
		workspace.add(instance.spacer);
	}

	@Override
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();

			// Spacers added from the menu use the no-argument SpacerSettings constructor.
			new Action(menu.layout, "Add Spacer")
					.description("Add a spacer that can be docked to add empty space to the layout")
					.order(1000)
					.action(this::addSpacer);
		}
		return menu;
	}
}
