/*
 * Adds a Help menu entry named "About" and shows an information popup when it is chosen.
 * getActions builds the menu on first call and keeps it; its action is enabled through the
 * workspace's ensureNoDialog check and runs show. show hands the workspace a popup holding a
 * skinned grid with the title, a subtitle, a read-only version field, a logo, a button that opens
 * the project website in the system browser, and an OK button that closes the popup.
 */
package owg.y4.gui.about;

import java.awt.Desktop;
import java.awt.Dimension;
import java.net.URI;

import owg.bastardgui.HButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.util.math.Vec2D;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class About extends PluginImpl implements ActionPlugin {
	/**
	 * Obtained through require when the plugin is created; both show and the action's enablement
	 * check go through it.
	 */
	public final Workspace workspace = require(Workspace.class);

	/**
	 * Built lazily and cached by getActions; null until the first call.
	 */
	RootMenu menu;

	public void show() {
		// The popup size is scaled by the skin, so at a scale of 2.0 the 512 by 256 base becomes
		// 1024 by 512.
		workspace.setPopup(new BastardPopup(workspace, new Vec2D(512.0, 256.0).multd(workspace.skin.getScale())) {
			// Kept so the OK button's anonymous class can close the popup, because inside that
			// class this refers to the button.
			final BastardPopup popup = this;
			{
				HSizedGrid grid = new HSizedGrid(root, 3, 5) {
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
				// Only rows 0 and 1 and column 1 get weights here, so the title lines and the
				// middle column share any space left over.
				grid.yWeights[0] = 1.0;
				grid.yWeights[1] = 1.0;
				grid.xWeights[1] = 1.0;

				grid.add(new HText(root, null, skin().color("WINDOW_FG"), 0, 0, skin().font("HEADER"), "Y4 Sprite Editor") {
					{
						// Aligning the title low and the subtitle high (0.1 below) pulls the two
						// lines together across their two weighted rows.
						yAlign = 0.9;
					}
				}, 0, 0, 2, 1);
				grid.add(new HText(root, null, skin().color("WINDOW_FG"), 0, 0, skin().font("TEXT"), "Free and open source raster graphics manipulator") {
					{
						yAlign = 0.1;
					}
				}, 0, 1, 2, 1);

				grid.add(new HText(root, null, skin().color("WINDOW_FG"), 0, 0, skin().font("TEXT"), "Version") {
					{
						yAlign = 0.5;
					}
				}, 0, 2, 1, 1);
				// read-only field showing a fixed version string
				grid.add(new HTextArea(root, workspace, skin().font("MONOSPACE"), "") {
					@Override
					public boolean isEditable() {
						return false;
					}

					// Text passed in is dropped, so what is displayed comes only from getText.
					@Override
					public void setText(String[] text) {}

					@Override
					public String[] getText() {
						return new String[] { "Alpha -1" };
					}
				}, 1, 2, 1, 1);

				final String url = "https://project-site.example/";

				HComponent image = new HComponent(root) {
					HIcon icon = skin().icon("aboutLogo");

					@Override
					public void paint(HGraphics g) {
						// Centres the logo: in a 200-pixel-wide cell a 64-pixel icon is drawn at x
						// = (200 - 64) / 2 = 68.
						icon.paintIcon(null, g, (bounds.width - icon.getIconWidth()) / 2, (bounds.height - icon.getIconHeight()) / 2);
					}

					@Override
					public Dimension getPreferredSize() {
						return new Dimension(icon.getIconWidth(), icon.getIconHeight());
					}
				};
				// The logo fills column 2 across rows 0 to 2, beside the title, subtitle and
				// version rows.
				grid.add(image, 2, 0, 1, 3);

				grid.add(new HText(root, null, skin().color("WINDOW_FG"), 0, 0, skin().font("TEXT"), "Website") {
					{
						yAlign = 0.5;
					}
				}, 0, 3, 1, 1);
				grid.add(new HButton(root, url) {
					@Override
					protected boolean fire() {
						// Returns false without trying when the platform has no desktop support; a
						// bad URI or a failed browse is printed and also returns false.
						if (!Desktop.isDesktopSupported()) return false;
						Desktop desktop = Desktop.getDesktop();
						try {
							URI uri = new URI(url);
							desktop.browse(uri);
							return true;
						} catch (Exception ex) {
							ex.printStackTrace();
							return false;
						}
					}
				}, 1, 3, 2, 1);

				HButton ok;
				grid.add(ok = new HButton(root, "OK") {
					@Override
					protected boolean fire() {
						popup.dispose();
						return false;
					}
				}, 2, 4, 1, 1);
				// OK starts with the selection, so confirming right away closes the popup.
				root.select(ok, null);
			}
		});
	}

	@Override
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();
			// Puts "About" in the help menu at order 1000; it is enabled according to
			// workspace::ensureNoDialog and opens the popup.
			new Action(menu.help, "About").order(1000.0).enablement(workspace::ensureNoDialog).action(this::show);
		}
		return menu;
	}
}
