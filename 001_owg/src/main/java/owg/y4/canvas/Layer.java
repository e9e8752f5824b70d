/*
 * Holds one canvas layer as an RGBA texture with blend settings. The layer registers itself in the
 * canvas's layer list on construction and removes itself when disposed. While the canvas has a
 * floating layer, the active layer is positioned at the canvas float offset, and every other layer
 * sits at the origin. compositeFunc blends the layer over a destination texture across the full
 * canvas area using the layer's blend mode and opacity, and it samples the all-zero border color
 * wherever the layer texture does not cover the canvas.
 */
package owg.y4.canvas;

import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.shallowserializer.ShallowSerializer;
import owg.util.asserter.Asserter;
import owg.util.autoname.AutoName;
import owg.util.color.RGBA;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.CoreBlendModes;

public class Layer extends AbstractLayer {
	
	//===STATIC===
	
	public static final String FLOATING_LAYER_NAME = "FLOATING";
	/**
	 * Works out to about 33.33 milliseconds per frame, stored in Settings as durationMillis.
	 */
	public static final double DEFAULT_FRAME_TIME = 1_000.0 / 30.0; //30fps
	
	//===LAYER===
	
	//settings
	public final Settings settings;
	
	//pixel size
	public final int pixelSize;
	
	//custom texture initializer
	@Override public Tex createTexture(int width, int height) {
		//also requires border color
		//also has a name
		Tex t = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8, false, new TexSize(width, height),
				new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_BORDER, Wrap.CLAMP_TO_BORDER),
				TexSwizzle.DEFAULT);
		
		// With clamp-to-border wrapping, any sample outside the texture returns this all-zero
		// color, which is what compositeFunc reads where a smaller floating layer leaves canvas
		// area uncovered.
		t.setBorderColor(RGBA.zero());
		t.setName(AutoName.create(this.getClass()));
		
		return t;
	}
	
	//===DATA===
	@Override public int getX() {
		//floating
		if (canvas.hasFloatingLayer() && isSelected()) {
			// Only the active layer moves, and only while a float exists; the offset is the one
			// recorded in the canvas settings by the float edit.
			return canvas.settings.floatOffset.x;
		}
		
		return 0;
	}
	
	@Override public int getY() {
		//floating
		if (canvas.hasFloatingLayer() && isSelected()) {
			return canvas.settings.floatOffset.y;
		}
		
		return 0;
	}
	
	@Override public String getName() {
		return settings.name;
	}
	
	//===SETTINGS===
	
	public static class Settings {
		
		public static final ShallowSerializer<Layer.Settings> SERIALIZER = new ShallowSerializer<>(Layer.Settings.class);
		
		public String name;
		public BlendModeID blendMode;
		public float opacity;
		public boolean visible;
		public float durationMillis;
		
		//for serialization
		public Settings() {
			blendMode = CoreBlendModes.SRC_OVER.id();
			opacity = 1f;
			visible = true;
			durationMillis = (float) Layer.DEFAULT_FRAME_TIME;
		}
		
		//real ctor
		public Settings(String name) {
			this();
			this.name = name;
		}
		
		//set from
		
		public void set(Settings base) {
			set(base, true);
		}
		
		/**
		 * Name and durationMillis are never copied. With copyOpacity false the target keeps its
		 * own opacity, which is how the floating layer keeps 1.
		 */
		public void set(Settings base, boolean copyOpacity) {
			this.blendMode = base.blendMode;
			
			if (copyOpacity) {
				this.opacity = base.opacity;
			}
			
			this.visible = base.visible;
		}
		
		//equality method
		
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof Layer.Settings)) {
				return false;
			}
			
			Settings other = ((Layer.Settings) obj);
			
			// Blend modes are compared by reference and durationMillis is ignored, so two settings
			// that differ only in frame time are equal.
			if (!other.name.equals(name) || other.blendMode != blendMode || other.opacity != opacity || other.visible != visible) {
				return false;
			}
			
			return true;
		}
	}
	
	//composite function
	public void compositeFunc(Transform2D canvasTransform, Tex dst, float dtx1, float dty1) {
		ShaderProgram bm = settings.blendMode.getProgram(canvas.man.workspace.shaders);
		
		Tex src = tex;
		
		//texture coordinates of the canvas area within this layer's texture
		float tx0 = -(float) getX() / src.width;
		float ty0 = -(float) getY() / src.height;
		// For a 100-pixel-wide floating layer at offset x 20 on a 200-pixel canvas, tx0 is -0.2
		// and tx1 is 1.8. The layer's pixels then land at canvas x 20 to 120, and the rest samples
		// the border color.
		float tx1 = tx0 + (float) canvas.getWidth() / src.width;
		float ty1 = ty0 + (float) canvas.getHeight() / src.height;
		
		// The destination texture is addressed from 0,0 to dtx1,dty1 over the same canvas
		// rectangle, and the vertex alpha carries the layer opacity into the blend shader.
		VertexArrayObject rect = Rectangles.build(bm.gl, BufferUsage.STREAM_DRAW, canvas.getBounds(), tx0, ty0, tx1, ty1, 0f, 0f, dtx1, dty1);
		
		rect.render(bm, canvasTransform, VertexAttribute.COLOR.float4(1f, 1f, 1f, settings.opacity), ShaderSampler.SRC.binding(src), ShaderSampler.DST.binding(dst));
		
		// The rectangle buffer is rebuilt and freed on every composite.
		rect.dispose();
	}
	
	//ctor
	
	public Layer(Canvas canvas, int index, String name, int width, int height) {
		super(canvas, width, height);
		
		// An index of -1 appends the layer after the last one in the list.
		if (index == -1) {
			index = canvas.layers.size();
		}
		
		//note that index must make sense
		canvas.layersMutable.add(index, this);
		
		// The removal result is checked, so disposing a layer that is no longer in the list fails
		// the check.
		addDisposeTask(() -> Asserter.check(canvas.layersMutable.remove(this)));
		
		// Pixel size is the component count times the size of one component.
		pixelSize = format.componentCount * type.size;
		
		settings = new Layer.Settings(name);
	}
	
	//helper method
	
	public boolean isSelected() {
		//check selection (bounds + index)
		return
				!(canvas.settings.activeLayer < 0 || canvas.settings.activeLayer >= canvas.layers.size()) &&
				canvas.layers.get(canvas.settings.activeLayer) == this;
	}
	
}
