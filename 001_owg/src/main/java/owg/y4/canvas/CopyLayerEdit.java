package owg.y4.canvas;

import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**An edit that creates a copy of a given layer.
 * 
 * @see CreateLayerEdit */
public class CopyLayerEdit extends CanvasEditImpl {
	/**
	 * restoreActiveIndex is set on commit and restored by undo.
	 */
	int restoreActiveIndex = -1, fromIndex, toIndex;
	
	/**Creates a Copy Layer edit that duplicates the currently selected layer.
	 * The new layer will appear one spot above the previous layer. */
	public CopyLayerEdit(Canvas canvas) {
		// Copies the active layer and places the copy directly above it.
		this(
			canvas,
			canvas.settings.activeLayer, canvas.settings.activeLayer + 1
		);
	}
	
	/**Creates a Copy Layer edit that copies layer <tt>from</tt> and places the
	 * new layer copy at index <tt>to</tt>.
	 * 
	 * @param from Index of the layer to copy.
	 * @param to Position to place the layer copy. */
	public CopyLayerEdit(Canvas canvas, int from, int to) {
		super(canvas);
		this.fromIndex = from;
		this.toIndex = to;
	}
	
	@Override
	public void undo() throws CannotUndoException {
		// Assumes the copy is still at toIndex, meaning the layer stack is unchanged since apply.
		this.canvas.layers.get(this.toIndex).dispose();
		this.canvas.setActiveLayerIndex(this.restoreActiveIndex);
	}
	
	@Override
	public void redo() {
		this.apply();
	}
	
	@Override
	public void flush(UndoDirection cause) {}
	
	@Override
	public void commit() {
		// Captured once, so every redo restores the same active index on undo.
		this.restoreActiveIndex = this.canvas.settings.activeLayer;
		this.apply();
	}
	
	/**Applies the changes made in this edit to the canvas. */
	protected void apply() {
		// Requires no floating layer and a source layer the same size as the canvas.
		assert !this.canvas.hasFloatingLayer();
		
		Layer from = this.canvas.layers.get(this.fromIndex);
		assert
			from.getWidth()  == this.canvas.getWidth() &&
			from.getHeight() == this.canvas.getHeight();
		// A fresh unique name is requested on every apply, so a redo may name the copy
		// differently.
		Layer to = new Layer(this.canvas, this.toIndex,
			this.canvas.getUniqueLayerName(),
			this.canvas.getWidth(), this.canvas.getHeight()
		);
		to.settings.set(from.settings);
		to.draw((transform) -> {
			ShaderProgram shader = workspace.shaders
				.get("transform2DTex2D.vert:tex2D.frag");
			AttribBuilder2F texCoord0 = new AttribBuilder2F(
				VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F rectBuilder =
				new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
					new AttribBuilder[]{texCoord0});
			// Strip order (0,0), (w,0), (0,h), (w,h) forms two triangles covering the canvas,
			// mapping the whole source texture one to one.
			texCoord0.set(0.0, 0.0);
			rectBuilder.vertex(0.0, 0.0);
			texCoord0.set(1.0, 0.0);
			rectBuilder.vertex(this.canvas.getWidth(), 0.0);
			texCoord0.set(0.0, 1.0);
			rectBuilder.vertex(0.0, this.canvas.getHeight());
			texCoord0.set(1.0, 1.0);
			rectBuilder.vertex(this.canvas.getWidth(), this.canvas.getHeight());
			rectBuilder.render(shader, transform,
				ShaderSampler.COLOR.binding(from.getTexture())
			);
		}, null);
		this.canvas.setActiveLayerIndex(this.toIndex);
	}
	
	@Override public String getName() {return "Copy layer";}
}
