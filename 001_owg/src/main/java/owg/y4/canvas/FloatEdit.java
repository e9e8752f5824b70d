/*
 * Lifts the selected pixels of the active layer into a new floating layer inserted just above it,
 * then either erases those pixels from the base layer or paints the fill color over them. apply
 * draws both layers, rebases the selection into the floating layer's local space, records the
 * float offset and moves the active index onto the floating layer. undo reverses these steps after
 * the inherited undo runs. getLayer returns the base layer both before and after the float exists,
 * so the inherited transfer logic always works on that layer.
 */
package owg.y4.canvas;

import java.awt.Rectangle;

import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.GPULayerEdit;

public class FloatEdit extends GPULayerEdit {
	
	//float parameters
	
	protected final Rectangle selectedBounds;
	protected final float[] fillRGB;
	
	//ctor
	
	public FloatEdit(Canvas canvas) {
		this(canvas, null);
	}
	
	public FloatEdit(Canvas canvas, float[] fillRGB) {
		super(canvas);
		
		// Floating cannot nest: the constructor requires that no float offset is recorded yet and
		// that a selection exists, because its bounds become the floating layer's size.
		assert (canvas.settings.floatOffset == null);
		
		selectedBounds = canvas.selection.getSelectedBounds();
		this.fillRGB = fillRGB;
		
		assert (selectedBounds != null);
	}
	
	//float edit nuances
	
	@Override public String getName() {
		return "Float Selection";
	}
	
	/**
	 * Once the float exists, the floating layer sits at the active index and the base layer sits
	 * one below it, so this returns the base layer in both states.
	 */
	@Override public Layer getLayer() {
		//the 'original layer', not exactly the layer that's begin edited...
		if (canvas.hasFloatingLayer()) {
			return canvas.layers.get(canvas.settings.activeLayer - 1);
		}
		
		return canvas.layers.get(canvas.settings.activeLayer);
	}
	
	//insufficient render rect/transfer rects
	//need to use the *selection* bounds
	
	@Override protected Rectangle getTransferRect() {
		return selectedBounds;
	}
	
	@Override protected Rectangle getEditRect() {
		return selectedBounds;
	}
	
	@Override protected void clipRect(Rectangle tempRect) {
		
	}
	
	//commit
	
	@Override public void commit() {
		apply();
		deactivate();
	}
	
	//apply
	
	@Override protected void apply() {
		assert (!canvas.hasFloatingLayer());
		
		Layer baseLayer = canvas.getActiveLayer();
		
		//add floating layer
		Layer floatingLayer = new Layer(canvas, canvas.settings.activeLayer + 1, Layer.FLOATING_LAYER_NAME, selectedBounds.width, selectedBounds.height);
		// Copies blend mode and visibility from the base layer but leaves the new layer at its
		// default opacity of 1.
		floatingLayer.settings.set(baseLayer.settings, false);
		
		floatingLayer.draw(transform -> {
			// Shifts canvas coordinates so the selection's top-left corner lands on the floating
			// layer's origin.
			transform.translate(-selectedBounds.x, -selectedBounds.y);
			
			ShaderProgram alphaModulate = canvas.man.workspace.shaders.get("transform2DTex2D.vert:tex2DAlphaMask.frag");
			
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			AttribBuilder2F texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
			
			ModelBuilder2F floatRectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {texCoord0, texCoord1});
			
			// texCoord1 maps the data texture's area into the selection texture. With offset.x 64,
			// data width 128 and selection width 512, it spans 0.125 to 0.375, while texCoord0
			// spans the whole data texture from 0 to 1.
			float tx0 = (float) data.offset.x / canvas.selection.width;
			float ty0 = (float) data.offset.y / canvas.selection.height;
			float tx1 = tx0 + (float) data.tex.width / canvas.selection.width;
			float ty1 = ty0 + (float) data.tex.height / canvas.selection.height;
			
			texCoord0.set(0.0, 0.0);
			texCoord1.set(tx0, ty0);
			floatRectBuilder.vertex(data.offset.x, data.offset.y);
			
			texCoord0.set(1.0, 0.0);
			texCoord1.set(tx1, ty0);
			floatRectBuilder.vertex(data.offset.x + data.tex.width, data.offset.y);
			
			texCoord0.set(0.0, 1.0);
			texCoord1.set(tx0, ty1);
			floatRectBuilder.vertex(data.offset.x, data.offset.y + data.tex.height);
			
			texCoord0.set(1.0, 1.0);
			texCoord1.set(tx1, ty1);
			floatRectBuilder.vertex(data.offset.x + data.tex.width, data.offset.y + data.tex.height);
			
			// The alpha-mask shader takes color from the layer copy and alpha from the selection,
			// so only selected pixels carry over into the floating layer.
			floatRectBuilder.render(alphaModulate, transform, ShaderSampler.COLOR.binding(data.tex), ShaderSampler.ALPHA.binding(canvas.selection.getTexture()));
		}, null);
		
		baseLayer.draw(transform -> {
			ShaderProgram shader;
			
			if (fillRGB == null) {
				// Without a fill color the selected pixels are erased. With one, they are painted
				// over in that color using source-over.
				shader = CoreBlendModes.ERASE.getProgram(workspace.shaders);
			}
			else {
				shader = CoreBlendModes.SRC_OVER.getProgram(workspace.shaders);
			}
			
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			AttribBuilder2F texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
			
			ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {texCoord0, texCoord1});
			
			float tx0 = (float) data.offset.x / canvas.selection.width;
			float ty0 = (float) data.offset.y / canvas.selection.height;
			float tx1 = tx0 + (float) data.tex.width / canvas.selection.width;
			float ty1 = ty0 + (float) data.tex.height / canvas.selection.height;
			
			// This is the same rectangle as above with the two coordinate sets swapped, so here
			// texCoord0 addresses the selection texture and texCoord1 addresses the data texture.
			texCoord1.set(0.0, 0.0);
			texCoord0.set(tx0, ty0);
			rectBuilder.vertex(data.offset.x, data.offset.y);
			
			texCoord1.set(1.0, 0.0);
			texCoord0.set(tx1, ty0);
			rectBuilder.vertex(data.offset.x + data.tex.width, data.offset.y);
			
			texCoord1.set(0.0, 1.0);
			texCoord0.set(tx0, ty1);
			rectBuilder.vertex(data.offset.x, data.offset.y + data.tex.height);
			
			texCoord1.set(1.0, 1.0);
			texCoord0.set(tx1, ty1);
			rectBuilder.vertex(data.offset.x + data.tex.width, data.offset.y + data.tex.height);
			
			if (fillRGB == null) {
				// The erase pass is given opaque white as its color. The fill pass uses the fill
				// color at full alpha, with the selection texture as source in both cases.
				rectBuilder.render(shader, transform, ShaderSampler.DST.binding(data.tex), ShaderSampler.SRC.binding(canvas.selection.getTexture()), VertexAttribute.COLOR.float4(1f, 1f, 1f, 1f));
			}
			else {
				rectBuilder.render(shader, transform, ShaderSampler.DST.binding(data.tex), ShaderSampler.SRC.binding(canvas.selection.getTexture()), VertexAttribute.COLOR.float4(fillRGB[0], fillRGB[1], fillRGB[2], 1f));
			}
		}, null);
		
		//negate selected bounds
		canvas.selection.resize(-selectedBounds.x, -selectedBounds.y, selectedBounds.width, selectedBounds.height);
		
		//update floating state
		canvas.settings.floatOffset = selectedBounds.getLocation();
		
		// The selection has already been moved by minus the bounds' corner and cut to the bounds'
		// size, so it lines up with the floating layer's own pixels. The float offset and active
		// index change only after both draws, because getLayer and getActiveLayer above still need
		// the pre-float state. The raised index now points at the floating layer.
		canvas.settings.activeLayer++;
		
		assert (canvas.integrity());
	}
	
	//undo
	
	@Override public void undo() throws CannotUndoException {
		// Requires the float created by apply, since the active layer is about to be taken as the
		// floating layer.
		assert (canvas.hasFloatingLayer());
		
		//after undo, we restore state from below:
		
		super.undo();
		
		// Read before the index is lowered, while the floating layer is still the active one. Its
		// dispose task then removes it from the layer list.
		Layer floatingLayer = canvas.getActiveLayer();
		
		//update floating state
		canvas.settings.floatOffset = null;
		
		//remove floating layer
		floatingLayer.dispose();
		
		// Moves back to the base layer, which sat one below the floating layer.
		canvas.settings.activeLayer--;
		
		//undo selection resize (un-float)
		canvas.selection.resize(selectedBounds.x, selectedBounds.y, canvas.getWidth(), canvas.getHeight());
		
		// The selection has been moved back by the bounds' corner and regrown to canvas size, the
		// inverse of the resize in apply.
		assert (canvas.integrity());
	}
	
}
