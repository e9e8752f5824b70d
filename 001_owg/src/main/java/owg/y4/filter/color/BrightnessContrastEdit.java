/*
 * Applies a brightness and contrast adjustment to each chosen layer on the GPU and builds its
 * options panel. Slider changes write into a cloned settings object. Each change re-renders the
 * layers through the brightnessContrast fragment shader and copies the clone back into the
 * filter's own settings. Each layer is drawn as one quad. Its alpha input is the canvas selection
 * when masking is on, otherwise the empty selection mask.
 */
package owg.y4.filter.color;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shapes.Rectangles;
import owg.util.math.Clamp;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class BrightnessContrastEdit extends GPUMultiLayerEdit implements FilterEdit {

	/**
	 * The settings object the edit was created from. It receives a copy of currentSettings after
	 * every change, so the filter keeps the latest values.
	 */
	protected BrightnessContrast originalSettings;
	/**
	 * A clone that the option widgets modify directly, so edits never write into the filter's
	 * object until settingsChanged copies them.
	 */
	protected BrightnessContrast currentSettings;

	public BrightnessContrastEdit(Canvas canvas, BrightnessContrast settings) {
		super(canvas);
		this.originalSettings = settings;
		this.currentSettings = settings.clone(BrightnessContrast.class);
	}

	@Override public String getName() { return "Brightness/Contrast"; }
	@Override public MultiLayerEdit.MultiLayerEditSettings getSettings() { return currentSettings; }

	@Override
	public void settingsChanged() {
		// restore() runs before apply() so that each re-render starts from the state restore puts
		// back. The copy into originalSettings comes last, after the new values have been drawn.
		restore();
		apply();
		originalSettings.copyFrom(currentSettings);
	}

	@Override
	protected void apply(int layerIndex) {
		Layer layer = canvas.layers.get(layerIndex);
		// Drawing is limited to the stored bounds of this layer's base texture.
		layer.draw(transform -> {

			ShaderProgram shader = workspace.shaders.get(
				"transform2DTex2D.vert:filter/brightnessContrast.frag"
			);

			if (baseTexBounds[layerIndex] == null) System.err.println("Bad layer index " + layerIndex);
			if (baseTex[layerIndex] == null) System.err.println("Missing layer texture "+layerIndex);

			// Build the quad
			VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
				baseTexBounds[layerIndex], baseTexBounds[layerIndex].getLocation(), baseTex[layerIndex].size,
				canvas.selection.getLocation(), canvas.selection.getTexture().size
			);

			// Render
			vao.render(shader, transform,
				// Additive term, multiplier and contrast factor
				ShaderUniform.float3("addMulContrast",
					Math.max(0,currentSettings.brightness),
					1-Math.abs(currentSettings.brightness),
					(float)Math.pow(128, currentSettings.contrast)
				),
				ShaderSampler.COLOR.binding(baseTex[layerIndex]),
				ShaderSampler.ALPHA.binding(
					getSelectionMasking(layerIndex) ?
						canvas.selection.getTexture() : canvas.man.emptySelectionMaskTex
				)
			);

			// The quad is built with STREAM_DRAW on every call, so it is disposed right after its
			// single render.
			vao.dispose();
		}, baseTexBounds[layerIndex]);
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;

		HSizedGrid grid = new HSizedGrid(root, 2, 3);

		{
			int y = 0;

			grid.add(new HText(root, "Brightness"), 0, y);
			grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.000") {
				@Override public void setValue(double value) {
					currentSettings.brightness = (float)value;
					// Values are clamped to [-1, 1] after assignment, so typing 1.5 stores 1.0,
					// which bounds the 128^c factor between 1/128 and 128.
					currentSettings.brightness = Clamp.clamp(currentSettings.brightness, -1, 1);
					settingsChanged();
				}
				@Override public double getValue() { return currentSettings.brightness; }
			}, 1, y++);

			grid.add(new HText(root, "Contrast"), 0, y);
			grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.000") {
				@Override public void setValue(double value) {
					currentSettings.contrast = (float)value;
					currentSettings.contrast = Clamp.clamp(currentSettings.contrast, -1, 1);
					settingsChanged();
				}
				@Override public double getValue() { return currentSettings.contrast; }
			}, 1, y++);

			HSizedGrid applyToGrid = createApplyToGrid(gui, () -> {
				settingsChanged();
			});
			// The apply-to controls fill the third row across both columns, and changing them
			// re-renders with the current settings.
			grid.add(applyToGrid, 0, y, 2, 1); y++;
		}

		return grid;
	}

}
