package owg.y4.color;

import java.awt.Color;
import java.io.File;

import javax.swing.JColorChooser;

import owg.shallowserializer.ShallowSerializer;
import owg.util.color.RGB;
import owg.y4.Y4;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;

/**
 * The palette: holds the primary and secondary colours, both in HSL and in RGB, and owns the
 * palette panel. Colour slots: button 1 is the primary colour, any other button the secondary.
 * Colours passed in and out of the Palette methods are RGB in 0..1.
 */
@AutoLoad
public class HSLPalettePlugin extends PluginImpl implements Palette, GUIPlugin, ActionPlugin {
	/** Top of the right-hand dock column, above the layers. */
	protected static final GUILocation DEFAULT_LOCATION = new GUILocation(1, 2, 0);

	/**
	 * Persisted palette state. The RGB arrays always hold the colour of the HSL arrays; each HSL
	 * array has 3 components in 0..1.
	 */
	public static class Settings extends RectangleGUISettingsImpl {
		public boolean show = true;
		public PaletteMode mode = PaletteMode.CIRCLE;
		public float[] primaryHSL = {0, 0, 0};
		public float[] secondaryHSL = {0, 0, 1};
		public float[] primaryRGB = {0, 0, 0};
		public float[] secondaryRGB = {1, 1, 1};
		/** The component each palette mode keeps fixed: hue, saturation or lightness. */
		public float[] selectedHSL = {0, 1, 0.5f};

		public Settings() {
			setLocation(DEFAULT_LOCATION);
		}
	}

	public final Workspace workspace = require(Workspace.class);
	public final Settings settings;

	/** Null while the panel is not shown. */
	protected PaletteGUI gui = null;

	protected RootMenu menu;

	public HSLPalettePlugin() {
		File sFile = settingsFile();
		ShallowSerializer<Settings> serializer = new ShallowSerializer<>(Settings.class);
		settings = serializer.read(sFile);
		addDisposeTask(() -> serializer.write(sFile, settings));

		if (settings.show) createGUI();
	}

	protected void createGUI() {
		gui = new PaletteGUI(this);
		// The field is cleared on dispose, so the toggle action and resetLayout create a new GUI.
		gui.addDisposeTask(() -> gui = null);
		bindDisposal(gui);
		workspace.add(gui);
	}

	@Override
	public void resetLayout() {
		settings.location = DEFAULT_LOCATION;
		settings.show = true;
		if (gui == null) createGUI();
	}

	@Override
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();

			new Action(menu.view, "Show Palette")
				.description("Show the colour palette")
				.order(10).checkbox(() -> settings.show)
				.action(() -> {
					settings.show = !settings.show;
					if (settings.show) createGUI();
					else gui.dispose();
				});

			new Action(menu.view, "Swap Palette Colours")
				.description("Swap the primary and secondary colours")
				.order(11)
				.action(this::swapColors);
		}
		return menu;
	}

	/** Sets the colour of a button from HSL; hsl is copied. */
	public void setHSL(int button, float[] hsl) {
		float[] dst = button == 1 ? settings.primaryHSL : settings.secondaryHSL;
		System.arraycopy(hsl, 0, dst, 0, 3);
		RGB.fromHSL(button == 1 ? settings.primaryRGB : settings.secondaryRGB, dst);
		colorsChanged();
	}

	/**
	 * Sets the colour of a button from RGB; rgb is copied. A grey keeps the previous hue, and black
	 * or white also keep the previous saturation, so those survive in the palette.
	 */
	@Override
	public void setColor(int button, float[] rgb) {
		float[] hsl = button == 1 ? settings.primaryHSL : settings.secondaryHSL;
		System.arraycopy(rgb, 0, button == 1 ? settings.primaryRGB : settings.secondaryRGB, 0, 3);
		float h = hsl[0], s = hsl[1];
		RGB.toHSL(rgb, hsl);
		if (hsl[2] <= 0 || hsl[2] >= 1) {
			hsl[0] = h;
			hsl[1] = s;
		}
		else if (hsl[1] == 0) hsl[0] = h;
		colorsChanged();
	}

	/** Copies the RGB colour of a button into out, or into a new array if out is null. */
	@Override
	public float[] getColor(int button, float[] out) {
		if (out == null) out = new float[3];
		System.arraycopy(button == 1 ? settings.primaryRGB : settings.secondaryRGB, 0, out, 0, 3);
		return out;
	}

	/** Shows rgb in the panel's preview bar for one frame. */
	@Override
	public void previewColor(float[] rgb) {
		if (gui == null) return;
		gui.previewColor(this, rgb);
		gui.root.markSurfaceDirty();
	}

	public void swapColors() {
		float[] t = settings.primaryHSL;
		settings.primaryHSL = settings.secondaryHSL;
		settings.secondaryHSL = t;
		t = settings.primaryRGB;
		settings.primaryRGB = settings.secondaryRGB;
		settings.secondaryRGB = t;
		colorsChanged();
	}

	/** Opens a modal colour chooser; returns null when it is cancelled. Call on the Swing thread. */
	public Color showColorChooser(String title, Color initial) {
		return JColorChooser.showDialog(Y4.y4.frame, title, initial);
	}

	protected void colorsChanged() {
		if (gui != null) gui.colorsChanged();
	}
}
