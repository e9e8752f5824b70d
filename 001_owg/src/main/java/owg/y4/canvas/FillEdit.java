/*
 * Fills a layer region with one color through a chosen blend mode, scaled by the selection mask,
 * as an undoable GPU layer edit that also works as a filter edit with live options. The
 * constructor fixes the region to the selection bounds, or to the layer's bounds when nothing is
 * selected, and takes its starting color from the palette. Each control in the options panel
 * writes a field and calls settingsChanged, which redraws through apply. commit draws once more
 * and then deactivates the edit.
 */
package owg.y4.canvas;

import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSwizzle;
import owg.util.color.RGB;
import owg.util.math.Clamp;
import owg.y4.Y4;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.color.Palette;
import owg.y4.filter.FilterEdit;
import owg.y4.filter.FilterManager;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.GPULayerEdit;

public class FillEdit extends GPULayerEdit implements FilterEdit {
	
	//accessible range
	
	protected Rectangle bounds;
	
	//parameters
	
	protected float[] color;
	protected float opacity;
	protected BlendModeID blendMode;
	
	//ctor
	
	public FillEdit(Canvas canvas, BlendModeID blendMode) {
		super(canvas);
		
		// The region is fixed here at construction, and both the transfer and edit rectangles
		// return this same object, so later selection changes do not move it.
		bounds = canvas.selection.getSelectedBounds();
		
		if (bounds == null) {
			//full canvas
			bounds = getLayer().getBounds();
		}
		
		color = new float[3];
		
		// Fills the three-element array in place from palette slot 3 of the Palette plugin.
		Y4.y4.plugins.getInstance(Palette.class).getColor(3, color);
		
		opacity = 1f;
		
		this.blendMode = blendMode;
	}
	
	//partial transfer/edit functions
	
	@Override protected Rectangle getTransferRect() {
		return bounds;
	}
	
	@Override protected Rectangle getEditRect() {
		return bounds;
	}
	
	@Override protected void clipRect(Rectangle tempRect) {
		
	}
	
	//commit
	
	@Override public void commit() {
		apply();
		deactivate();
	}
	
	//settings change
	
	@Override public void settingsChanged() {
		apply();
	}
	
	//draw!
	
	@Override protected void apply() {
		
		Layer layer = getLayer();
		// The drawn area is the one held by the inherited data texture, placed at its offset in
		// layer coordinates, rather than the bounds field itself.
		Rectangle drawBounds = new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height);
		
		layer.draw(transform -> {
			ShaderProgram shader = blendMode.getProgram(workspace.shaders);
			
			// Maps the drawn area onto the selection mask using the selection's location and
			// texture size, and onto the data texture using its offset and size, so each pixel
			// samples the matching mask texel and original layer texel.
			VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, drawBounds, canvas.selection.getLocation(),
					canvas.selection.getTexture().size, data.offset, data.tex.size);
			
			Tex maskTexture = canvas.selection.getMaskTexture();
			
			//mask is an r8 tex, so need to take the red channel as intensity (it's a monochrome image, reds == greens == blues)
			TexSwizzle swizzle = maskTexture.getSwizzle();
			// With red routed to alpha and the other channels forced to one, a mask texel of 0.5
			// samples as white at alpha 0.5, so the mask value scales how strongly the fill color
			// lands.
			maskTexture.setSwizzle(new TexSwizzle(TexSwizzle.SMC.ONE, TexSwizzle.SMC.ONE, TexSwizzle.SMC.ONE, TexSwizzle.SMC.RED));
			
			vao.render(shader, transform, VertexAttribute.COLOR.float4(color[0], color[1], color[2], opacity), ShaderSampler.SRC.binding(maskTexture), ShaderSampler.DST.binding(data.tex));
			
			// The buffer is built for each apply and released right after its single draw.
			vao.dispose();
			
			// Restoring the saved swizzle after the draw keeps other users of the mask texture
			// reading it as before.
			maskTexture.setSwizzle(swizzle);
		}, null);
		
	}
	
	//miscellaneous
	
	@Override public String getName() {
		return "Fill";
	}
	
	//create edit options
	
	@Override public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		
		HSizedGrid g = new HSizedGrid(root, 2, 3);
		
		g.add(new HText(root, "Color"), 0, 0);
		g.add(new HColorField(root, gui.workspace, true) {
			@Override protected void setValue(float[] rgb) {
				// The picked RGB is copied into the existing color array rather than replacing it,
				// and the field reads that same array back through getValue.
				RGB.set(FillEdit.this.color, rgb, 0);
				FillEdit.this.settingsChanged();
			}
			
			@Override protected float[] getValue() {
				return FillEdit.this.color;
			}
		}, 1, 0);
		
		g.add(new HText(root, "Opacity"), 0, 1);
		g.add(new HNumberEditor(gui, 1.0, 0.01, "0.00") {
			@Override public void setValue(double value) {
				// Out-of-range entries are clamped, so typing 1.5 stores 1 and -0.2 stores 0.
				FillEdit.this.opacity = Clamp.clamp((float) value, 0f, 1f);
				FillEdit.this.settingsChanged();
			}
			
			@Override public double getValue() {
				return FillEdit.this.opacity;
			}
		}, 1, 1);
		
		//blend mode
		g.add(new HBlendModeButton(gui, canvas.man.require(FilterManager.class).blendModeConfig, "Blend Mode") {
			// Choosing a mode replaces the shader that apply looks up, and the fill is redrawn at
			// once.
			@Override protected void setValue(BlendModeID value) {
				FillEdit.this.blendMode = value;
				FillEdit.this.settingsChanged();
			}
			
			@Override protected BlendModeID getValue() {
				return FillEdit.this.blendMode;
			}
		}, 0, 2, 2, 1);
		
		return g;
	}
	
}
