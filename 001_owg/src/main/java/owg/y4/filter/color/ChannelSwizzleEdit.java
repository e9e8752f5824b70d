/*
 * Remaps a layer's color channels on the GPU by temporarily changing the base texture's swizzle
 * and drawing it through a plain textured shader with an alpha mask. Four enum buttons write into
 * a cloned ChannelSwizzle. Each change restores the layers, re-applies the edit and copies the
 * clone back into the filter that created it. The selection texture supplies the mask when
 * selection masking is on, otherwise the empty selection mask is used.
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
import owg.gl.shapes.Rectangles;
import owg.gl.texture.TexSwizzle;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.filter.selection.SelectionFromChannel;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class ChannelSwizzleEdit extends GPUMultiLayerEdit implements FilterEdit {

	/**
	 * The filter this edit came from. It receives currentSettings after each change, so reopening
	 * the filter shows the last mapping.
	 */
	protected ChannelSwizzle originalSettings;
	/**
	 * A clone edited by the option buttons, which keeps the filter's own fields untouched until
	 * settingsChanged copies them.
	 */
	protected ChannelSwizzle currentSettings;

	public ChannelSwizzleEdit(Canvas canvas, ChannelSwizzle filter) {
		super(canvas);
		this.originalSettings = filter;
		this.currentSettings = filter.clone(ChannelSwizzle.class);
	}

	@Override public String getName() { return ChannelSwizzle.NAME; }
	@Override public MultiLayerEdit.MultiLayerEditSettings getSettings() { return currentSettings; }

	@Override
	public void settingsChanged() {
		// restore() precedes apply() so that apply works from the restored layer state, and the
		// copy back to the filter happens only after rendering.
		restore();
		apply();
		originalSettings.copyFrom(currentSettings);
	}

	@Override
	protected void apply(int layerIndex) {
		Layer layer = canvas.layers.get(layerIndex);
		layer.draw(transform -> {

			// No filter-specific shader is needed, because the remapping happens in texture
			// sampling through the swizzle.
			ShaderProgram shader = workspace.shaders.get(
				"transform2DTex2D.vert:tex2DAlphaMask.frag"
			);

			// Build the quad
			VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
				baseTexBounds[layerIndex], baseTexBounds[layerIndex].getLocation(), baseTex[layerIndex].size,
				canvas.selection.getLocation(), canvas.selection.getTexture().size
			);

			// Temporarily swap out the swizzle on the original texture
			TexSwizzle origSwizzle = baseTex[layerIndex].getSwizzle();
			// The swizzle is set only around this render. The saved swizzle is put back
			// afterwards, so other uses of the base texture still see its normal channel order.
			baseTex[layerIndex].setSwizzle(new TexSwizzle(
				currentSettings.redSrc  .mask,
				currentSettings.greenSrc.mask,
				currentSettings.blueSrc .mask,
				currentSettings.alphaSrc.mask
			));

			// Render
			vao.render(shader, transform,
				ShaderSampler.COLOR.binding(baseTex[layerIndex]),
				ShaderSampler.ALPHA.binding(
					getSelectionMasking(layerIndex) ?
						canvas.selection.getTexture() : canvas.man.emptySelectionMaskTex
				)
			);
			// Disposed immediately because a new stream quad is built for every apply.
			vao.dispose();

			// Put the original swizzle back
			baseTex[layerIndex].setSwizzle(origSwizzle);
		}, baseTexBounds[layerIndex]);
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;

		// Two columns and five rows: four channel rows plus the apply-to row.
		HSizedGrid grid = new HSizedGrid(root, 2, 5);
		// Gives any extra width to the button column rather than the labels.
		grid.xWeights[1] = 1;

		{
			int y = 0;

			grid.add(new HText(root, "Red from"), 0, y);
			// Choosing a value stores it in the clone and re-renders straight away. getValue reads
			// the clone, so the button reflects the current mapping.
			grid.add(new HEnumButton<SelectionFromChannel.Channel>(gui, "GREEN") {
				@Override protected void setValue(SelectionFromChannel.Channel value) {
					currentSettings.redSrc = value;
					settingsChanged();
				}
				@Override protected SelectionFromChannel.Channel getValue() {
					return currentSettings.redSrc;
				}
			}, 1, y++);

			grid.add(new HText(root, "Green from"), 0, y);
			grid.add(new HEnumButton<SelectionFromChannel.Channel>(gui, "GREEN") {
				@Override protected void setValue(SelectionFromChannel.Channel value) {
					currentSettings.greenSrc = value;
					settingsChanged();
				}
				@Override protected SelectionFromChannel.Channel getValue() {
					return currentSettings.greenSrc;
				}
			}, 1, y++);

			grid.add(new HText(root, "Blue from"), 0, y);
			grid.add(new HEnumButton<SelectionFromChannel.Channel>(gui, "GREEN") {
				@Override protected void setValue(SelectionFromChannel.Channel value) {
					currentSettings.blueSrc = value;
					settingsChanged();
				}
				@Override protected SelectionFromChannel.Channel getValue() {
					return currentSettings.blueSrc;
				}
			}, 1, y++);

			grid.add(new HText(root, "Alpha from"), 0, y);
			grid.add(new HEnumButton<SelectionFromChannel.Channel>(gui, "GREEN") {
				@Override protected void setValue(SelectionFromChannel.Channel value) {
					currentSettings.alphaSrc = value;
					settingsChanged();
				}
				@Override protected SelectionFromChannel.Channel getValue() {
					return currentSettings.alphaSrc;
				}
			}, 1, y++);

			HSizedGrid applyToGrid = createApplyToGrid(gui, () -> {
				settingsChanged();
			});
			// The apply-to grid spans both columns of the last row, and changing it re-renders
			// with the current mapping.
			grid.add(applyToGrid, 0, y, 2, 1); y++;
		}

		return grid;
	}

}
