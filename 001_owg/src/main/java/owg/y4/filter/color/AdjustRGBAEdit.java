/*
 * Draws the RGBA adjustment onto each selected layer as one quad using OpenGL blending, with the
 * selection mask texture as the sampled texture. It also builds the panel for the mode and the
 * four channel values. The edit works on a clone of the filter settings. Each control change
 * restores the layers, reapplies apply(int) per layer and copies the settings back to the filter
 * object.
 */
package owg.y4.filter.color;

import static owg.util.math.Clamp.clamp;

import com.jogamp.opengl.GL;

import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSwizzle;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class AdjustRGBAEdit extends CPUMultiLayerEdit implements FilterEdit {
	/**
	 * Filter object that receives currentSettings after each change.
	 */
	protected AdjustRGBA originalSettings;
	protected AdjustRGBA currentSettings;

	public AdjustRGBAEdit(Canvas canvas, AdjustRGBA settings) {
		super(canvas);
		originalSettings = settings;
		currentSettings = settings.clone(AdjustRGBA.class);
	}

	@Override
	public String getName() {
		return AdjustRGBA.NAME;
	}

	@Override
	public MultiLayerEdit.MultiLayerEditSettings getSettings() {
		return currentSettings;
	}

	@Override
	public void settingsChanged() {
		restore();
		apply();
		originalSettings.copyFrom(currentSettings);
	}

	@Override
	protected void apply(int layerIndex) {
		Layer layer = canvas.layers.get(layerIndex);
		layer.draw((transform) -> {
			// The shader is looked up by name on each draw and is given a vertex color plus the
			// mask texture as its sampler.
			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
			var texCoordAttrib0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			var modelBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] { texCoordAttrib0 });
			// The draw area starts as the layer bounds. With selection masking it shrinks to the
			// overlap with selectedBounds, because intersect writes its result back into bounds.
			Rectangle bounds = layer.getBounds();
			if (getSelectionMasking(layerIndex)) {
				Rectangle.intersect(selectedBounds, bounds, bounds);
			}
			// The mask texture's swizzle is saved because Blend mode changes it; it is put back at
			// the end of the draw.
			Tex tex = getSelectionMaskTexture(layerIndex);
			TexSwizzle oldSwizzle = tex.getSwizzle();
			// Texture coordinates place the draw area inside the selection texture. For a
			// selection at x 100 with width 200 and bounds at x 150 with width 50, x0 = 0.25 and
			// x1 = 0.5.
			float x0 = (float) (bounds.x - canvas.selection.getX()) / canvas.selection.getWidth();
			float y0 = (float) (bounds.y - canvas.selection.getY()) / canvas.selection.getHeight();
			float x1 = x0 + (float) bounds.width / canvas.selection.getWidth();
			float y1 = y0 + (float) bounds.height / canvas.selection.getHeight();
			// The corners go in triangle-strip order: top-left, top-right, bottom-left,
			// bottom-right.
			texCoordAttrib0.set(x0, y0);
			modelBuilder.vertex(bounds.x, bounds.y);
			texCoordAttrib0.set(x1, y0);
			modelBuilder.vertex(bounds.x + bounds.width, bounds.y);
			texCoordAttrib0.set(x0, y1);
			modelBuilder.vertex(bounds.x, bounds.y + bounds.height);
			texCoordAttrib0.set(x1, y1);
			modelBuilder.vertex(bounds.x + bounds.width, bounds.y + bounds.height);

			// Add mode draws twice with ONE, ONE blending. FUNC_ADD first writes only channels
			// with positive values. REVERSE_SUBTRACT then takes the negated negative values off
			// the destination in the remaining channels. For example, red 0.2 and blue -0.3 add to
			// red in the first pass and subtract from blue in the second, and a zero channel is
			// masked in both passes.
			if (currentSettings.mode == AdjustRGBA.Mode.Add) {
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
				gl.glColorMask(currentSettings.red > 0, currentSettings.green > 0, currentSettings.blue > 0, currentSettings.alpha > 0);
				gl.glBlendEquation(GL.GL_FUNC_ADD);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4(currentSettings.red, currentSettings.green, currentSettings.blue, currentSettings.alpha), //
						ShaderSampler.COLOR.binding(tex) //
				);
				gl.glColorMask(currentSettings.red < 0, currentSettings.green < 0, currentSettings.blue < 0, currentSettings.alpha < 0);
				gl.glBlendEquation(GL.GL_FUNC_REVERSE_SUBTRACT);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4(-currentSettings.red, -currentSettings.green, -currentSettings.blue, -currentSettings.alpha), //
						ShaderSampler.COLOR.binding(tex) //
				);
				// Re-enables writes to all channels after the masked passes.
				gl.glColorMask(true, true, true, true);
			} else if (currentSettings.mode == AdjustRGBA.Mode.Blend) {
				// Blend mode samples the mask through the ALPHA swizzle and draws each color
				// channel in its own pass with SRC_ALPHA, ONE_MINUS_SRC_ALPHA. The channel is
				// pulled toward 1 for a positive value and toward 0 for a negative one, weighted
				// by the absolute value. For example, red -0.4 draws color 0 at alpha 0.4.
				tex.setSwizzle(TexSwizzle.ALPHA);
				gl.glEnable(GL.GL_BLEND);
				gl.glBlendEquation(GL.GL_FUNC_ADD);

				// Red
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
				gl.glColorMask(true, false, false, false);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4((currentSettings.red > 0) ? 1 : 0, 0, 0, Math.abs(currentSettings.red)), //
						ShaderSampler.COLOR.binding(tex) //
				);
				// Green
				gl.glColorMask(false, true, false, false);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4(0, (currentSettings.green > 0) ? 1 : 0, 0, Math.abs(currentSettings.green)), //
						ShaderSampler.COLOR.binding(tex) //
				);
				// Blue
				gl.glColorMask(false, false, true, false);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4(0, 0, (currentSettings.blue > 0) ? 1 : 0, Math.abs(currentSettings.blue)), //
						ShaderSampler.COLOR.binding(tex) //
				);
				// Alpha
				gl.glColorMask(false, false, false, true);
				// The alpha pass uses source factor ONE for a positive value and ZERO otherwise.
				// With a source alpha of 0.5, ONE gives dst*0.5+0.5 and ZERO gives dst*0.5.
				gl.glBlendFunc((currentSettings.alpha > 0) ? GL.GL_ONE : GL.GL_ZERO, GL.GL_ONE_MINUS_SRC_ALPHA);
				modelBuilder.render(shader, transform, //
						VertexAttribute.COLOR.float4(0, 0, 0, Math.abs(currentSettings.alpha)), //
						ShaderSampler.COLOR.binding(tex) //
				);
				gl.glColorMask(true, true, true, true);
			}
			// Restores the swizzle on both paths; in Add mode it was never changed.
			tex.setSwizzle(oldSwizzle);
		}, null);
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		var root = gui.root;
		// Two columns (label, control) by six rows; column 1 takes the extra width.
		var grid = new HSizedGrid(root, 2, 6);
		grid.xWeights[1] = 1;
		int y = 0;

		grid.add(new HText(root, "Mode"), 0, y);
		grid.add(new HEnumButton<AdjustRGBA.Mode>(gui, "Blendo") {
			@Override
			protected void setValue(AdjustRGBA.Mode value) {
				currentSettings.mode = value;
				settingsChanged();
			}

			@Override
			protected AdjustRGBA.Mode getValue() {
				return currentSettings.mode;
			}
		}, 1, y);
		y++;
		grid.add(new HText(root, "Red"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.000") {
			@Override
			public void setValue(double value) {
				// Each channel is clamped to -1..1. Its sign picks add or subtract in Add mode,
				// and toward 1 or toward 0 in Blend mode.
				currentSettings.red = clamp((float) value, -1.0F, 1.0F);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.red;
			}
		}, 1, y);
		y++;
		grid.add(new HText(root, "Green"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.000") {
			@Override
			public void setValue(double value) {
				currentSettings.green = clamp((float) value, -1.0F, 1.0F);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.green;
			}
		}, 1, y);
		y++;
		grid.add(new HText(root, "Blue"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.000") {
			@Override
			public void setValue(double value) {
				currentSettings.blue = clamp((float) value, -1.0F, 1.0F);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.blue;
			}
		}, 1, y);
		y++;
		grid.add(new HText(root, "Alpha"), 0, y);
		grid.add(new HNumberEditor(gui, 0d, 0.01, "0.000") {
			@Override
			public void setValue(double value) {
				currentSettings.alpha = clamp((float) value, -1.0F, 1.0F);
				settingsChanged();
			}

			@Override
			public double getValue() {
				return currentSettings.alpha;
			}
		}, 1, y);
		y++;

		// The apply-to controls span both columns and re-render on change.
		grid.add(createApplyToGrid(gui, () -> settingsChanged()), 0, y, 2, 1);
		y++;
		return grid;
	}
}
