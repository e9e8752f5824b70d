/*
 * Erases the selected part of the active layer, or the layer's whole bounds when nothing is
 * selected; the one rectangle serves as both transfer and edit region and is never clipped. commit
 * applies the change and deactivates at once. apply redraws the saved layer content through the
 * inverse of the selection mask, so only unselected pixels survive.
 */
package owg.y4.canvas;

import java.awt.Rectangle;

import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.y4.undo.GPULayerEdit;

/**An edit that erases the selected content of the active layer, or the whole
 * layer when nothing is selected. */
public class ClearEdit extends GPULayerEdit {
	protected Rectangle bounds;
	
	public ClearEdit(Canvas canvas) {
		super(canvas);
		
		// Bounds are fixed at construction, so later selection changes do not alter this edit's
		// region.
		this.bounds = canvas.selection.getSelectedBounds();
		if(this.bounds == null)
			this.bounds = this.getLayer().getBounds();
	}
	
	@Override protected Rectangle getTransferRect() {return this.bounds;}
	@Override protected Rectangle getEditRect() {return this.bounds;}
	@Override protected void clipRect(Rectangle rect) {}
	
	@Override
	public void commit() {
		this.apply();
		this.deactivate();
	}
	
	@Override
	protected void apply() {
		Layer layer = this.getLayer();
		// Covers the saved texture at its saved offset, the region rewritten by the masked redraw.
		Rectangle drawBounds = new Rectangle(
			this.data.offset.x, this.data.offset.y,
			this.data.tex.width, this.data.tex.height
		);
		// Redraw the saved content, masked by the inverse of the selection.
		layer.draw((transform) -> {
			ShaderProgram alphaModulateRev = this.canvas.man.workspace.shaders
				.get("transform2DTex2D.vert:tex2DAlphaMaskRev.frag");
			VertexArrayObject vao = Rectangles.build(
				this.gl, BufferUsage.STREAM_DRAW, drawBounds, this.data.offset,
				this.data.tex.size, this.canvas.selection.getLocation(),
				this.canvas.selection.getMaskTexture().size
			);
			vao.render(alphaModulateRev, transform,
				ShaderSampler.COLOR.binding(this.data.tex),
				ShaderSampler.ALPHA.binding(
					this.canvas.selection.getMaskTexture()
				)
			);
			// The vertex array is built and freed on every draw, matching its STREAM_DRAW usage.
			vao.dispose();
		}, null);
	}

	@Override public String getName() {return "Clear";}
}
