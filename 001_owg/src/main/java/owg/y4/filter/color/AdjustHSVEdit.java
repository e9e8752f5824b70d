/*
 * Applies the hue/saturation/value adjustment to each selected layer with one shader pass, and
 * builds the option panel for it. The constructor clones the given settings into currentSettings
 * and loads a shader program from one vertex source and two fragment sources. Every control writes
 * a clamped or wrapped value into currentSettings and calls settingsChanged. That method restores
 * the layers, reapplies the filter per layer through apply(int), and copies the settings back to
 * the filter object.
 */
package owg.y4.filter.color;

import static owg.util.math.Clamp.clamp;
import static owg.util.math.Modulo.mod;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.BufferUsage;
import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderType;
import owg.gl.shader.ShaderUniform;
import owg.gl.shapes.Rectangles;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class AdjustHSVEdit extends GPUMultiLayerEdit implements FilterEdit {
	/**
	 * The filter object the edit was opened from; it receives currentSettings after every change.
	 */
	protected AdjustHSV originalSettings;
	protected AdjustHSV currentSettings;
	public final ShaderProgram shader;

	public AdjustHSVEdit(Canvas canvas, AdjustHSV settings) {
		super(canvas);
		originalSettings = settings;
		// Controls modify this clone; its values reach the filter object only through copyFrom in
		// settingsChanged.
		currentSettings = settings.clone(AdjustHSV.class);

		shader = workspace.shaders.get(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX), new ShaderFile(Y4.y4.dir, "shaders/hsvUtil.glsl", ShaderType.FRAGMENT),
				new ShaderFile(Y4.y4.dir, "shaders/filter/adjustHSV.frag", ShaderType.FRAGMENT));
	}

	@Override
	public MultiLayerEdit.MultiLayerEditSettings getSettings() {
		return currentSettings;
	}

	@Override
	public String getName() {
		return AdjustHSV.NAME;
	}

	@Override
	public void settingsChanged() {
		// Restore comes before apply so each change replaces the previous rendering instead of
		// stacking on it.
		restore();
		apply();
		originalSettings.copyFrom(currentSettings);
	}

	@Override
	protected void apply(int layerIndex) {
		Layer layer = canvas.layers.get(layerIndex);
		layer.draw((transform) -> {
			// A temporary quad over the layer's base texture bounds, with coordinates into both
			// the base texture and the selection texture.
			var rectangle = Rectangles.build(gl, BufferUsage.STREAM_DRAW, baseTexBounds[layerIndex], baseTexBounds[layerIndex].getLocation(), baseTex[layerIndex].size,
					canvas.selection.getLocation(), canvas.selection.getTexture().size);

			// The shader gets a scale and a shift for each of hue, saturation and value; a shift
			// left unset stays 0, and hue takes its scale and shift straight from the settings.
			float[] scale = new float[3];
			float[] shift = new float[3];
			scale[0] = currentSettings.hueScale;
			shift[0] = currentSettings.hueShift;
			// With blending, factor f < 0 gives scale 1+f and shift 0, and f >= 0 gives scale 1-f
			// and shift f. For example, f = 0.25 gives 0.75 and 0.25, f = -0.25 gives 0.75 and 0,
			// and f = 1 gives 0 and 1.
			if (currentSettings.satBlend) {
				if (currentSettings.satFactor < 0) {
					scale[1] = currentSettings.satFactor + 1;
				} else {
					scale[1] = 1 - currentSettings.satFactor;
					shift[1] = currentSettings.satFactor;
				}
			} else {
				// Additive mode keeps scale 1 and passes the factor as the shift, e.g. f = 0.25
				// gives scale 1, shift 0.25.
				scale[1] = 1;
				shift[1] = currentSettings.satFactor;
			}
			// Value uses the same mapping as saturation.
			if (currentSettings.valBlend) {
				if (currentSettings.valFactor < 0) {
					scale[2] = currentSettings.valFactor + 1;
				} else {
					scale[2] = 1 - currentSettings.valFactor;
					shift[2] = currentSettings.valFactor;
				}
			} else {
				scale[2] = 1;
				shift[2] = currentSettings.valFactor;
			}
			// The alpha sampler gets the selection texture when this layer is selection-masked,
			// and otherwise the canvas manager's empty selection mask texture.
			rectangle.render(shader, transform, // 
					ShaderUniform.int1("gammaCorrected", currentSettings.gammaCorrected ? 1 : 0), //
					ShaderUniform.float1("hueOrigin", currentSettings.hueOrigin), //
					ShaderUniform.float3("scale", 1, scale, 0), //
					ShaderUniform.float3("shift", 1, shift, 0), //
					ShaderSampler.COLOR.binding(baseTex[layerIndex]), //
					ShaderSampler.ALPHA.binding(getSelectionMasking(layerIndex) ? canvas.selection.getTexture() : canvas.man.emptySelectionMaskTex) //
			);
			// The quad is rebuilt on every render, so it is released here to keep buffers from
			// piling up over repeated settings changes.
			rectangle.dispose();
		}, baseTexBounds[layerIndex]);
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		var root = gui.root;
		// Three columns (label, editor, blend toggle) by seven rows; column 1 takes the extra
		// width.
		var grid = new HSizedGrid(root, 3, 7);
		grid.xWeights[1] = 1;
		int y = 0;

		grid.add(new HCheckButton(root, "Gamma Corrected") {
			@Override
			public boolean setChecked(boolean checked) {
				currentSettings.gammaCorrected = checked;
				settingsChanged();
				return true;
			}

			@Override
			public boolean isChecked() {
				return currentSettings.gammaCorrected;
			}
		}, 0, y, 3, 1);
		y++;
		grid.add(new HText(root, "Hue Shift"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				// Hue shift goes through mod with bounds -1 and 1 instead of clamp, unlike the
				// other controls.
				currentSettings.hueShift = (float) mod(value, -1.0, 1.0);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.hueShift;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Hue Scale"), 0, y);
		grid.add(new HNumberEditor(gui, 1d, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				// Hue scale is clamped to -8..8, so negative scales are accepted.
				currentSettings.hueScale = (float) clamp(value, -8.0, 8.0);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.hueScale;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Hue Origin"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.00") {
			@Override
			public String getDescription() {
				return "The origin point for hue scaling";
			}

			@Override
			public void setValue(double value) {
				currentSettings.hueOrigin = (float) clamp(value, 0.0, 1.0);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.hueOrigin;
			}
		}, 1, y, 2, 1);
		y++;
		// Icon 0 stands for additive mode and icon 1 for blending; each toggle picks one by its
		// checked state.
		HIcon[] blendIcons = new HIcon[] { workspace.skin.icon("additive"), workspace.skin.icon("blender") };
		grid.add(new HText(root, "Saturation"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				currentSettings.satFactor = (float) clamp(value, -1.0, 1.0);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.satFactor;
			}
		}, 1, y);
		grid.add(new HToggleButton(root, blendIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle whether the saturation change is additive or blending";
			}

			@Override
			public boolean setChecked(boolean checked) {
				// Checked means blend mode, which selects the lerp-style mapping in apply.
				currentSettings.satBlend = checked;
				settingsChanged();
				return true;
			}

			@Override
			public boolean isChecked() {
				return currentSettings.satBlend;
			}

			@Override
			public HIcon getIcon() {
				return blendIcons[isChecked() ? 1 : 0];
			}
		}, 2, y);
		y++;
		grid.add(new HText(root, "Value"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.00") {
			@Override
			public void setValue(double value) {
				currentSettings.valFactor = (float) clamp(value, -1.0, 1.0);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.valFactor;
			}
		}, 1, y);
		grid.add(new HToggleButton(root, blendIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Toggle whether the value change is additive or blending";
			}

			@Override
			public boolean setChecked(boolean checked) {
				currentSettings.valBlend = checked;
				settingsChanged();
				return true;
			}

			@Override
			public boolean isChecked() {
				return currentSettings.valBlend;
			}

			@Override
			public HIcon getIcon() {
				return blendIcons[isChecked() ? 1 : 0];
			}
		}, 2, y);
		y++;
		// The apply-to controls span the full row and trigger the same re-render when changed.
		grid.add(createApplyToGrid(gui, () -> settingsChanged()), 0, y, 3, 1);
		y++;
		return grid;
	}
}
