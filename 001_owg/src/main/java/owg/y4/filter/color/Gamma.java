/*
 * Per-channel gamma filter that renders through the gamma fragment shader by way of
 * BasicFilterImpl. Executing it commits a BasicFilterEditImpl whose options panel shows a live
 * curve preview, an RGB link toggle and four gamma editors. While linkRGB is set, editing any of
 * R, G or B copies that value to the other two and marks it as dominant. Turning linking on copies
 * the dominant channel's value to the other two. Every editor clamps to [MIN, MAX] and then calls
 * settingsChanged.
 */
package owg.y4.filter.color;

import java.awt.Color;

import owg.bastardgui.HComponent;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.util.math.Clamp;
import owg.y4.Y4;
import owg.y4.filter.BasicFilterEditImpl;
import owg.y4.filter.BasicFilterImpl;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class Gamma extends BasicFilterImpl {

	/**
	 * Bounds applied to every gamma editor, so entering 0 stores 1/3000 and entering 5000 stores
	 * 1600.
	 */
	static final float MIN = 1/3000f;
	static final float MAX = 1600f;

	/**
	 * Exponents indexed 0..3 as red, green, blue and alpha; the value 1 is the starting value for
	 * each.
	 */
	public float[] gamma = { 1, 1, 1, 1 };

	public boolean linkRGB = true;

	/** Selects the channel where the most recent gamma change was made. Used when linking RGB, to set the other color channels equal to it */
	public int dominant = 0;

	public Gamma() {
		super(
			new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
			new ShaderFile(Y4.y4.dir, "shaders/filter/gamma.frag",     ShaderType.FRAGMENT)
		);
	}

	@Override
	public void execute(CanvasUndoManager.CanvasTransaction token) {
		token.commit(new BasicFilterEditImpl(token.getCanvas(), this) {

			@Override
			public HComponent createEditOptions(BastardGUI gui) {
				HRoot root = gui.root;
				// Cast so the anonymous widgets below can reach the Gamma-specific fields of the
				// edit's settings.
				final Gamma currentSettings = (Gamma)this.currentSettings;

				// Three columns and six rows: the preview, the R, G, B and A rows, and the
				// apply-to row. The link toggle takes the third column beside R, G and B.
				HSizedGrid grid = new HSizedGrid(root, 3, 6);
				grid.xWeights[1] = 1;

				{
					int y = 0;

					grid.add(new HEmpty(root, gui.skin().dimension(128)) {
						@Override public void paint(HGraphics g) {

							g.setColor(() -> Color.BLACK);
							g.fillRect(0, 0, bounds.width, bounds.height);

							// Precompute shared values
							int[] xs = new int[bounds.width];
							// One row of curve heights per channel, with one entry per pixel
							// column of the preview.
							int[][] ys = new int[4][bounds.width];
							for (int x=0; x < bounds.width; x++) {
								xs[x] = x;

								// Each height is round((h-1)*(1-(x/(w-1))^g)), which puts 0 at the
								// bottom. With w=h=129, x=64 and g=2: 64/128=0.5, squared is 0.25,
								// and 128*0.75 gives row 96.
								for (int i=0; i < 4; i++) ys[i][x] = (int)Math.round((bounds.height-1) * (
									// y = 1 - ((x / (width-1)) ^ gamma)
									1 - Math.pow(
										((double)x) / (bounds.width-1),
										currentSettings.gamma[i]
									)
								));
							}

							// Draw alpha
							g.setColor(() -> Color.GRAY);
							// Alpha is drawn first in normal mode, before XOR mode is switched on
							// for the color curves.
							g.drawPolyline(xs, ys[3], bounds.width);

							// The color curves are drawn in XOR mode so that coinciding curves, as
							// when RGB is linked, combine with one another instead of the last one
							// covering the rest.
							g.setXORMode();
							g.setColor(() -> Color.RED); g.drawPolyline(xs, ys[0], bounds.width);
							g.setColor(() -> Color.GREEN); g.drawPolyline(xs, ys[1], bounds.width);
							g.setColor(() -> Color.BLUE); g.drawPolyline(xs, ys[2], bounds.width);
						}
					}, 0, y, 3, 1); y++;

					grid.add(new HToggleButton(root, workspace.skin.icon("linked"),4,4) {
						@Override public boolean setChecked(boolean checked) {
							currentSettings.linkRGB = checked;

							// Turning linking on copies the dominant channel to R, G and B, so
							// {1.5, 0.8, 2} with dominant 1 becomes all 0.8. Turning it off only
							// clears the flag and leaves the values as they are.
							if (checked) {
								currentSettings.gamma[0] = currentSettings.gamma[currentSettings.dominant];
								currentSettings.gamma[1] = currentSettings.gamma[currentSettings.dominant];
								currentSettings.gamma[2] = currentSettings.gamma[currentSettings.dominant];
								settingsChanged();
							}

							// Always reports the toggle as accepted.
							return true;
						}
						@Override public boolean isChecked() { return currentSettings.linkRGB; }
						@Override public HIcon getIcon() { return workspace.skin.icon(isChecked()?"linked":"unlinked"); }
					}, 2, y, 1, 3);

					// Presentation 2 highlights the dominant channel
					grid.add(new HText(root, "R") {
						@Override public int getPresentation() {
							return (currentSettings.dominant==0 ? 2 : 0);
						}
					}, 0, y);
					grid.add(new HNumberEditor(gui, 1.0, 0.02, "##0.000") {
						@Override public void setValue(double value) {
							// The value is clamped before it is copied to the other channels, so a
							// linked entry of 5000 sets R, G and B all to 1600. Marking R as
							// dominant decides which value wins if linking is turned on later.
							currentSettings.gamma[0] = Clamp.clamp(
								(float)value, MIN, MAX
							);
							currentSettings.dominant = 0;
							if (currentSettings.linkRGB) {
								currentSettings.gamma[1] = currentSettings.gamma[0];
								currentSettings.gamma[2] = currentSettings.gamma[0];
							}
							settingsChanged();
						}
						@Override public double getValue() {
							return currentSettings.gamma[0];
						}
					}, 1, y); y++;

					grid.add(new HText(root, "G") {
						@Override public int getPresentation() {
							return (currentSettings.dominant==1 ? 2 : 0);
						}
					}, 0, y);
					grid.add(new HNumberEditor(gui, 1.0, 0.02, "##0.000") {
						@Override public void setValue(double value) {
							currentSettings.gamma[1] = Clamp.clamp(
								(float)value, MIN, MAX
							);
							// Same pattern as the red editor, with green as the source and the
							// dominant channel.
							currentSettings.dominant = 1;
							if (currentSettings.linkRGB) {
								currentSettings.gamma[0] = currentSettings.gamma[1];
								currentSettings.gamma[2] = currentSettings.gamma[1];
							}
							settingsChanged();
						}
						@Override public double getValue() {
							return currentSettings.gamma[1];
						}
					}, 1, y); y++;

					grid.add(new HText(root, "B") {
						@Override public int getPresentation() {
							return (currentSettings.dominant==2 ? 2 : 0);
						}
					}, 0, y);
					grid.add(new HNumberEditor(gui, 1.0, 0.02, "##0.000") {
						@Override public void setValue(double value) {
							currentSettings.gamma[2] = Clamp.clamp(
								(float)value, MIN, MAX
							);
							// Same pattern as the red editor, with blue as the source and the
							// dominant channel.
							currentSettings.dominant = 2;
							if (currentSettings.linkRGB) {
								currentSettings.gamma[1] = currentSettings.gamma[2];
								currentSettings.gamma[0] = currentSettings.gamma[2];
							}
							settingsChanged();
						}
						@Override public double getValue() {
							return currentSettings.gamma[2];
						}
					}, 1, y); y++;

					grid.add(new HText(root, "A"), 0, y);
					grid.add(new HNumberEditor(gui, 1.0, 0.02, "##0.000") {
						@Override public void setValue(double value) {
							// Alpha is never linked and never changes the dominant channel, so it
							// can differ from RGB at any time.
							currentSettings.gamma[3] = Clamp.clamp(
								(float)value, MIN, MAX
							);
							settingsChanged();
						}
						@Override public double getValue() {
							return currentSettings.gamma[3];
						}
					}, 1, y); y++;

					HSizedGrid applyToGrid = createApplyToGrid(gui, () -> {
						settingsChanged();
					});
					// The apply-to controls span all three columns, and changing them re-renders
					// with the current gamma values.
					grid.add(applyToGrid, 0, y, 3, 1); y++;
				}

				return grid;
			}

		});
	}

	@Override protected Menu getTargetMenu(RootMenu menu) { return menu.color; }
	@Override protected String getName() { return "Gamma"; }
	@Override protected double getOrder() { return 11; }
	@Override protected Keystroke getDefaultKeystroke() { return new Keystroke(2, 71); }

}
