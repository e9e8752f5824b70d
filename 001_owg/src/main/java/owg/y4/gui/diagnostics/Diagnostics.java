/*
 * Adds a Help menu entry that opens a popup listing memory use, JVM, OS, application directories
 * and GL/GPU details. getActions builds the menu once and binds the entry to show, with enablement
 * decided by the workspace's ensureNoDialog. show builds a popup whose grid holds a header, a
 * read-only monospace text area with the collected lines, and an OK button that disposes the
 * popup. All values are sampled once while the popup is built, so they only change when the popup
 * is opened again.
 */
package owg.y4.gui.diagnostics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import owg.bastardgui.HButton;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.GPUInfo;
import owg.y4.Y4;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

/**
 * Provides a diagnostics GUI that shows detailed information that may be useful
 * in debugging the application.
 */
@AutoLoad
public class Diagnostics extends PluginImpl implements ActionPlugin {
	public final Workspace workspace = require(Workspace.class);

	RootMenu menu;

	/**
	 * Shows the diagnostics popup in the workspace.
	 */
	public void show() {
		workspace.setPopup(new BastardPopup(workspace) {
			// Keeps a reference to the popup itself, because inside the button's anonymous class
			// below "this" means the button.
			final BastardPopup popup = this;

			{
				HSizedGrid grid = new HSizedGrid(root, 1, 3) {
					{
						bgColor = skin().color("WINDOW_BG");
						setInsets(16, 16);
					}

					@Override
					protected void paintBackground(HGraphics g) {
						skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, bgColor, null, 0);
					}
				};
				root.add(grid);

				// Only the middle row, which holds the text area, gets a weight, so any extra
				// height goes to the text area.
				grid.yWeights[1] = 1;

				grid.add(new HText(root, null, skin().color("WINDOW_FG"), 0, 0, skin().font("HEADER"), "Diagnostics") {
					{
						yAlign = 0.9;
					}
				}, 0, 0);

				GPUInfo info = new GPUInfo(workspace.gl);
				// Heap usage is total minus free memory; for example, 256000000 total and
				// 100000000 free are shown as "156 MB".
				String diag[] = {
						"Heap usage: " + formatMem(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()),
						"Heap size: " + formatMem(Runtime.getRuntime().totalMemory()),
						"Maximum memory: " + formatMem(Runtime.getRuntime().maxMemory()),
						"Java version: " + System.getProperty("java.version"),
						"OS name: " + System.getProperty("os.name"),
						"OS architecture: " + System.getProperty("os.arch"),
						"Number of cores: " + Runtime.getRuntime().availableProcessors(),
						"Assertions are " + (Y4.class.desiredAssertionStatus() ? "on" : "off"),
						"Application directory: " + Y4.y4.dir,
						"Settings directory: " + Y4.y4.settingsDir,
						"Cache directory: " + Y4.y4.cacheDir,
						"GL version " + info.majorVersion + "." + info.minorVersion,
						"GPU vendor: " + info.gpuVendor,
						"GPU name: " + info.gpuName,
						"GLSL version: " + info.glslVersion,
				};
				// The text area refuses edits, ignores setText and always returns diag, so its
				// content stays fixed at the lines collected above.
				grid.add(new HTextArea(root, workspace, skin().font("MONOSPACE"), String.join("\n", diag)) {
					/**
					 * {@inheritDoc}
					 */
					@Override
					public boolean isEditable() {
						return false;
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					public void setText(String text[]) {
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					public String[] getText() {
						return diag;
					}
				}, 0, 1);

				HButton ok;
				grid.add(ok = new HButton(root, "OK") {
					@Override
					protected boolean fire() {
						popup.dispose();
						return false;
					}
				}, 0, 2);

				// Gives the OK button the initial selection in the popup.
				root.select(ok, null);
			}

			/**
			 * Formats a memory size into a suitable string representation.
			 *
			 * @param amt the memory size in bytes
			 * @return the amount formatted into a string representation
			 */
			protected String formatMem(long amt) {
				final DecimalFormatSymbols syms = DecimalFormatSymbols.getInstance(Locale.ENGLISH);
				final DecimalFormat memFormat = new DecimalFormat("#.###", syms);

				// Uses decimal steps of 1000 and at most three fraction digits; 999 gives "999 B"
				// and 1536000 gives 1536000 / 1000000.0 = 1.536, so "1.536 MB". The English
				// symbols make the decimal separator a dot whatever the default locale is.
				if (amt < 1000) {
					return memFormat.format(amt) + " B";
				} else if (amt < 1000000) {
					return memFormat.format(amt / 1000.0) + " KB";
				} else if (amt < 1000000000) {
					return memFormat.format(amt / 1000000.0) + " MB";
				} else {
					return memFormat.format(amt / 1000000000.0) + " GB";
				}
			}
		});
	}

	@Override
	public RootMenu getActions() {
		// The menu is built on the first call and the same instance is returned afterwards.
		if (menu == null) {
			menu = new RootMenu();

			new Action(menu.help, "Diagnostics")
					.order(999)
					.enablement(workspace::ensureNoDialog)
					.action(this::show);
		}
		return menu;
	}
}
