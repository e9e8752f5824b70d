package owg.y4.canvas;

import com.jogamp.opengl.GL3;

import owg.gl.GLState;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.observables.DisposableImpl;
import owg.y4.undo.CanvasEdit;
import owg.y4.undo.PreviewEdit;

/**This class contains the logic for properly compositing the individual
 * {@link Layer Layers} in a {@link owg.y4.canvas.Canvas Canvas}. It caches
 * results so that compositing need only be performed again when changes are
 * made to a layer. */
public class CanvasCompositor extends DisposableImpl {
	public final GL3 gl;
	public final Canvas canvas;
	
	/** The dimensions of the compositing texture at the time of the last
	 * compositing operation. */
	protected int cachedWidth = 0, cachedHeight = 0;
	
	/** Textures used for compositing. */
	protected Tex[] compositingTextures = null;
	
	/**
	 * One framebuffer per compositing texture; the pair flip-flops so each layer reads the
	 * previous result while writing into the other.
	 */
	protected final FramebufferObject[] compositingFBOs;
	
	/** The divisor (ie. downsampling factor) of the currently cached compositing
	 * operation. */
	protected int cachedDivisor = -1;
	
	/**
	 * True when the last composite included a preview. Such a composite is never reused: it forces
	 * the next call to composite again.
	 */
	protected boolean cachedWithPreview = false;
	
	/** The index of the cached compositing texture. */
	protected int cachedSurface = -1;
	
	/** Flip-flopping buffer indices. */
	protected int
		drawBuffer = 0,
		readBuffer = 1;
	
	public CanvasCompositor(Canvas canvas) {
		gl = canvas.gl;
		this.canvas = canvas;
		
		compositingFBOs = new FramebufferObject[2];
		for(int i=0; i<compositingFBOs.length; i++) {
			compositingFBOs[i] = new FramebufferObject(gl);
			this.bindDisposal(compositingFBOs[i]);
		}
	}
	
	/** This method should be called whenever the visible content of any of the
	 * {@link Canvas} layers changes. */
	public void update() {
		cachedSurface = -1;
	}
	
	/**
	 * Returns the cached composite unless update() was called, the divisor changed, or a preview
	 * is or was involved. A divisor of zero throws ArithmeticException from the integer divisions
	 * below.
	 */
	public Tex getComposite(int divisor, boolean withPreview) {
		CanvasEdit edit = this.canvas.undoMan.getOpenEdit();
		// A preview is honoured only while the open edit is a PreviewEdit; the cast in the layer
		// loop relies on this.
		if(!(edit instanceof PreviewEdit)) withPreview = false;
		
		if(
			this.cachedSurface == -1 ||
			divisor != this.cachedDivisor ||
			withPreview || this.cachedWithPreview
		) {
			// Textures are reallocated only when the canvas size differs from the size they were
			// made with.
			if(
				this.compositingTextures != null &&
				(
					this.cachedWidth != this.canvas.getWidth() ||
					this.cachedHeight != this.canvas.getHeight()
				)
			) {
				this.compositingTextures[0].dispose();
				this.compositingTextures[1].dispose();
				this.compositingTextures = null;
			}
			if(this.compositingTextures == null) {
				this.compositingTextures = new Tex[this.compositingFBOs.length];
				for(int i=0; i<this.compositingFBOs.length; i++) {
					this.compositingTextures[i] = new Tex(
						this.gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8, false,
						new TexSize(this.canvas.getWidth(), this.canvas.getHeight()),
						TexSampler.NEAREST_REPEAT, TexSwizzle.DEFAULT
					);
					this.bindDisposal(this.compositingTextures[i]);
					this.compositingFBOs[i].setAttachments(
						AttachmentPoint.COLOR0.attachment(
							this.compositingTextures[i]
						)
					);
				}
				this.cachedWidth = this.canvas.getWidth();
				this.cachedHeight = this.canvas.getHeight();
			}
			
			// Save the GL state
			GLState state = new GLState(
				this.gl,
				GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND,
				GLState.FRAMEBUFFER
			);
			// Fraction of the texture covered by the downsampled viewport, after integer
			// truncation. Example: width 101, divisor 2 gives 50/101, about 0.495, not 0.5.
			float dtx1 = (float)(this.cachedWidth/divisor)/this.cachedWidth;
			float dty1 = (float)(this.cachedHeight/divisor)/this.cachedHeight;
			this.gl.glViewport(
				0, 0, this.cachedWidth/divisor, this.cachedHeight/divisor
			);
			this.gl.glDisable(GL3.GL_SCISSOR_TEST);
			this.gl.glDisable(GL3.GL_BLEND);
			
			// Composite the buffers layer-by-layer.
			this.compositingFBOs[this.drawBuffer].bind(FramebufferUsage.DRAW);
			// The cleared buffer becomes the read texture on the first swap, so the lowest visible
			// layer composites onto transparency. With no visible layer, this cleared buffer is
			// the result.
			this.gl.glClearColor(0, 0, 0, 0);
			this.gl.glClear(GL3.GL_COLOR_BUFFER_BIT);
			
			Transform2D canvasTransform = new Transform2D();
			canvasTransform.setToOrtho(
				0, 0, this.canvas.getWidth(), this.canvas.getHeight(), false
			);
			for(int i=0; i<this.canvas.layers.size(); i++) {
				Layer layer = this.canvas.layers.get(i);
				if(layer.settings.visible) {
					// Only visible layers swap, so hidden layers leave the result untouched.
					Tex dst = this.swapBuffers();
					if(withPreview && ((PreviewEdit)edit).appliesTo(i))
						((PreviewEdit)edit).preview(
							this, canvasTransform.clone(), dst, dtx1, dty1, i
						);
					else layer.compositeFunc(
						canvasTransform, dst, dtx1, dty1
					);
				}
			}
			
			// Restore the GL state
			state.restore();
			
			this.cachedDivisor = divisor;
			this.cachedWithPreview = withPreview;
			// After the loop, the draw buffer holds the last layer's output.
			this.cachedSurface = this.drawBuffer;
		}
		
		return this.compositingTextures[this.cachedSurface];
	}
	
	/** Returns the FramebufferObject that contains the current cached
	 * composite.*/
	public FramebufferObject getCompositeFBO() {
		// Valid only after getComposite() has run since the last update(). While cachedSurface is
		// -1, this throws ArrayIndexOutOfBoundsException.
		return this.compositingFBOs[this.cachedSurface];
	}
	
	/** Directs the compositor to begin compositing onto the other drawing
	 * surface. Returns the {@link Tex} currently active for reading. Use this
	 * method when drawing layers' content during compositing. <p>
	 * 
	 * Note that the FBO being drawn to is left bound to the
	 * {@link FramebufferUsage#DRAW DRAW} interface until the next call to this
	 * method.
	 * 
	 * @return The read texture.
	 * @see #getComposite(int, boolean) */
	public Tex swapBuffers() {
		// Requires the compositing textures to exist, which getComposite() ensures before
		// compositing.
		this.compositingFBOs[this.drawBuffer].unbind(FramebufferUsage.DRAW);
		this.drawBuffer = 1 - this.drawBuffer;
		this.readBuffer = 1 - this.readBuffer;
		this.compositingFBOs[this.drawBuffer].bind(FramebufferUsage.DRAW);
		return this.compositingTextures[this.readBuffer];
	}
}
