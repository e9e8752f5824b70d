package owg.y4.canvas;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.util.autoname.AutoName;
import owg.util.color.RGBA;
import owg.y4.misc.AutoCrop;

/** Selection mask of a canvas, one byte per pixel. */
public class Selection extends AbstractLayer {

/* -- Members (INSTANCE) ----------------------------------------------------------------------- */

	/** Real bounds in layer-local coordinates. null means nothing is selected.
	 * This is heavy to compute so we'll calculate it on demand. */
	protected Rectangle localBounds = null;
	/** Whether localBounds is up to date with the pixel data. */
	protected boolean boundsValid = true;
	/** Pixel data. 1 byte per pixel. */
	protected ByteBuffer pixels;
	/** Region of pixels that is out of date with the texture. If null, whole buffer valid. Coordinates are local. */
	protected Rectangle dirtyLocal = null;
	
	
/* -- Construction (CTOR.) --------------------------------------------------------------------- */
	
	public Selection( Canvas canvas, int width, int height ) {
		super( canvas, width, height );
		
		this.pixels = ByteBuffer.allocateDirect( width * height );
		checkBufferSanity();
	}

/* -- Canvas Creation (METHOD) ----------------------------------------------------------------- */
	
	/** Creates our initial R8 texture. */
	@Override public Tex createTexture( int width, int height ) {
		// NEAREST filtering keeps mask values unblended, and the zero border makes samples outside
		// the mask read as unselected.
		Tex t = new Tex( gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false, new TexSize( width, height ),
			new TexSampler( MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_BORDER, Wrap.CLAMP_TO_BORDER ), TexSwizzle.INTENSITY );
		t.setBorderColor( RGBA.zero() );
		t.setName( AutoName.create( this.getClass() ) );
		return t;
	}

/* -- Canvas Swap Functions (METHOD) ----------------------------------------------------------- */

	@Override public Tex swapTexture() {
		// After a swap the whole buffer must be read back from the new texture, and the bounds are
		// reset to empty.
		this.localBounds = null;
		this.boundsValid = true;
		this.dirtyLocal = new Rectangle( this.width, this.height );
		return super.swapTexture();
	}
	
/* -- Canvas Resize Functions (METHOD) --------------------------------------------------------- */

	@Override public Tex resizeSwap( int newWidth, int newHeight ) {
		this.localBounds = null;
		this.boundsValid = true;
		// Content is discarded: the new buffer starts zeroed and nothing is marked dirty.
		this.pixels = ByteBuffer.allocateDirect( newWidth * newHeight );
		this.dirtyLocal = null;
		Tex r = super.resizeSwap( newWidth, newHeight );
		checkBufferSanity();
		return r;
	}
	
/* -- Draw Functions (METHOD) ------------------------------------------------------------------ */

	/** Takes into account if we are completely empty. */
	public Tex getMaskTexture() {
		// An empty selection uses the shared mask texture instead of this one.
		if( this.isEmpty() ) return this.canvas.man.emptySelectionMaskTex;
		return this.tex;
	}

/* -- Size Functions (METHOD) ------------------------------------------------------------------ */
	
	/** Resize without destroying content (for negative resize, content beyond bounds lost) */
	@Override public void resize( int xShift, int yShift, int newWidth, int newHeight ) {

		ByteBuffer oldPixels = this.pixels;
		Rectangle inv = new Rectangle( -xShift, -yShift, this.width, this.height );
		Rectangle b = new Rectangle( newWidth, newHeight );

		// Move our bounds to match the shift.
		if( this.localBounds != null ) {
			this.localBounds.translate( xShift, yShift );
			// Bounds are clipped to the new size; if nothing remains, the selection counts as
			// empty.
			Rectangle.intersect( b, this.localBounds, this.localBounds );
			if( this.localBounds.isEmpty() ) { this.localBounds = null; this.boundsValid = true; }
		}

		if( this.dirtyLocal != null ) {
			this.dirtyLocal.translate( xShift, yShift );
			Rectangle.intersect( b, this.dirtyLocal, this.dirtyLocal );
			if( this.dirtyLocal.isEmpty() ) { this.dirtyLocal = null; }
		}

		// Resize the image.
		super.resize( xShift, yShift, newWidth, newHeight );
		
		if( this.localBounds == null && this.boundsValid ) {
			// Special cases for if no bounds, we don't need to worry about data.
		} else {
			// We still have something active, so need to resize and keep data.
			this.pixels = ByteBuffer.allocateDirect( newWidth * newHeight );
			this.setPixelsRect( inv, oldPixels );
		}
		
		checkBufferSanity();
	}
	
	/** Resize and discard content.
	 * DO NOT preserve or modify pixel content in any way. The pattern
	 * will be completely removed or replaced with newData. */
	@Override public void resize( int newWidth, int newHeight, ByteBuffer newData ) {
		
		if( this.width == newWidth && this.height == newHeight ) {
			// No resize needed.
			this.dirtyLocal = newData == null ? new Rectangle( newWidth, newHeight ) : null;
			
		} else {
			// Resize needed - record new image and resize the GPU texture
			this.width = newWidth;
			this.height = newHeight;
			// The swap yields a texture at the new size; the old one is disposed here.
			Tex tmp = super.swapTexture(); // The return is almost certainly the previous tex.
			tmp.dispose();
			
			// Also resize our local memory, doesn't matter about the content so don't worry.
			this.pixels = ByteBuffer.allocateDirect( this.width * this.height );
			this.dirtyLocal = null;
		}

		if( newData == null ) {
			super.clear( null );
			this.boundsValid = true;
			
		} else {
			// Set up our local state.
			setPixels( null, newData );
			// Bounds are recomputed lazily from the new data.
			this.boundsValid = false; // Mark that we need to recalculate selection bounds.
		}
		
		if( newData != null ) this.dirtyLocal = null; // It's been synced. A cleared texture is read back into the old buffer.
		this.localBounds = null;
		
		checkBufferSanity();
	}

/* -- Internal Draw Functions ------------------------------------------------------------------ */

	@Override public void clear( Rectangle scissorRect ) { this.clear( scissorRect, false ); }
	
	/** Clear certain areas of the canvas. */
	public void clear( Rectangle scissorRect, boolean clearPixels ) {
		
		// Nothing selected, nothing to clear.
		if( this.boundsValid && this.localBounds == null ) { return; }
		
		// getBounds() is global; the intersection is written into it, leaving the caller's
		// rectangle untouched.
		Rectangle bounds = this.getBounds();
		
		if( scissorRect != null ) {
			Rectangle.intersect( scissorRect, bounds, bounds );
		}
		scissorRect = bounds;
		
		// Convert scissorRect to local space.
		int dx = this.getX(), dy = this.getY();
		scissorRect.translate( -dx, -dy );

		// Only a clear that covers every selected pixel resets the bounds; a partial clear keeps
		// the old bounds, which can then be larger than the selection.
		boolean clearAll;
		if( this.localBounds != null )
			clearAll = scissorRect.contains( this.localBounds );
		else
			clearAll = scissorRect.width == this.width && scissorRect.height == this.height;

		// Main filling logic.
		super.clear( new Rectangle( scissorRect.x + this.getX(), scissorRect.y + this.getY(), scissorRect.width, scissorRect.height ) );
		
		if( clearAll ) {
			// Place all zeros in our local cached copy.
			if( clearPixels ) {
				// One zero row is reused, e.g. a clear 10 wide writes 10 zero bytes at y * width +
				// x on each row.
				byte[] row = new byte[ scissorRect.width ];
				for( int y = scissorRect.y; y < scissorRect.y + scissorRect.height; y++ ) {
					this.pixels.position( y * this.width + scissorRect.x );
					this.pixels.put( row );
				}
				this.pixels.rewind();
				this.dirtyLocal = null;
			}
			
			this.localBounds = null;
			this.boundsValid = true; // We're clear. Just like that.
		}
	}

	/** coords in global-space, NOT local space. */
	@Override public void setPixels( Rectangle rect, ByteBuffer data ) {
		// rect is global and must lie inside the layer; null means the whole buffer.
		assert rect == null || getBounds().contains( rect ) : rect + " not in " + getBounds();
		super.setPixels( rect, data );
		
		Rectangle localRect;
		if( rect == null ) {

			// Simple case. Set everything.
			localRect = new Rectangle( this.width, this.height );

			// The duplicate leaves the caller's position alone; the rewind keeps pixels at
			// position 0.
			this.pixels.put( data.duplicate() );
			this.pixels.rewind();
			this.dirtyLocal = null;
			
		} else if( rect.isEmpty() ) {
			
			// Nothing to set.
			return;
			
		} else {
			
			localRect = new Rectangle( rect );
			localRect.translate( -this.getX(), -this.getY() );
	
			if( this.dirtyLocal == null ) {
				// Nothing was dirty. So we can set the pixels now.
				this.setPixelsRect( localRect, data );
	
			} else if( ! localRect.intersects( this.dirtyLocal ) ) {
				// Intersection is null. All set.
				this.setPixelsRect( localRect, data );
	
			} else if( localRect.contains( this.dirtyLocal ) ) {
				// Contains everything we had. Recording the full extents is redundant.
				this.setPixelsRect( localRect, data );
				this.dirtyLocal = null;
				
			} else {
				// Partial overlap with the dirty region: grow it so these pixels are read back from the texture later.
				Rectangle.union( localRect, this.dirtyLocal, this.dirtyLocal );
			}
		}

		// Bounds only grow here and are marked invalid, since the new data may contain zeros;
		// exact bounds come later from the pixels.
		if( this.localBounds == null ) {
			this.localBounds = localRect;
			this.boundsValid = false;
		} else {
			Rectangle.union( localRect, this.localBounds, this.localBounds );
			this.boundsValid = false;
		}

	}

	/** Copies data for a local-space rect into pixels, clipped to the buffer. (does not update dirtyLocal or localBounds) */
	protected void setPixelsRect( Rectangle localRect, ByteBuffer data ) {
		
		// Source rows and columns above or left of the buffer are skipped, e.g. x = -3, width 10
		// into width 5 gives sx 3, dx 0, sw 5.
		int sy = Math.max( 0, -localRect.y );
		int sx = Math.max( 0, -localRect.x );
		int dx = localRect.x + sx;
		
		int sw = Math.min( localRect.width - sx, this.width - dx );
		if( sw <= 0 ) return;
		
		// Set up source
		ByteBuffer srow = data.duplicate();
		int dy = localRect.y + sy;
		while( sy < localRect.height && dy < this.height ) {
			// source has localRect.width; destination is this.width.
			int p = data.position() + sy * localRect.width + sx;
			assert p >= 0 && p < data.limit() : p + " / " + data.limit() + " (" + data.capacity() + ")";
			// The limit is set before the position so the new position never exceeds the old
			// limit.
			srow.limit( p + sw );
			srow.position( p );
			// destination has this.width
			this.pixels.position( dy * this.width + dx );
			this.pixels.put( srow );
			sy++; dy++;
		}
		
		this.pixels.rewind();
	}
	
	@Override public void getPixels( Rectangle rect, ByteBuffer data ) {
		if( rect != null ) {
			if( rect.isEmpty() ) {
				// An empty rect leaves data with nothing remaining and skips the flip.
				data.limit( data.position() );
				return;
			}
			this.validatePixels();
			
			// Shift rect into local space.
			int sx = rect.x - this.getX();
			int sy = rect.y - this.getY();
			
			// No clipping here: rect must lie within the buffer in local space.
			for( int dy = 0; dy < rect.height; dy++ ) {
				int p = sy * this.width + sx;
				this.pixels.limit( p + rect.width );
				this.pixels.position( p );
				data.put( this.pixels );
				sy++;
			}
			// The loop narrowed the limit, so both position and limit are reset.
			this.pixels.clear(); // reset position and limit.
			
		} else {
			this.validatePixels();
			data.put( this.pixels );
			this.pixels.rewind();
		}
		// The flip makes the written bytes readable from the start.
		data.flip();
	}

/* -- Copy/Destroy Functions (METHOD) ---------------------------------------------------------- */

	/** Reads the dirty region back from the texture into pixels. */
	public void validatePixels() {
		if( this.dirtyLocal != null ) {
			int dx = this.getX(), dy = this.getY();
			Rectangle dirty = new Rectangle( this.dirtyLocal.x + dx, this.dirtyLocal.y + dy, this.dirtyLocal.width, this.dirtyLocal.height );
			assert this.getBounds().contains( dirty ) : dirty + " is invalid (bounds=" + this.getBounds() + ")"; 
			
			assert this.pixels.capacity() == this.width * this.height;
			
			// Full-width dirty rows are contiguous in pixels and can be read straight in; anything
			// narrower goes through a temporary buffer.
			if( this.dirtyLocal.x == 0 && this.dirtyLocal.width == this.width ) {
				// Full-width rows: read straight into pixels
				this.pixels.position( this.dirtyLocal.y * this.width );
				super.getPixels( dirty, this.pixels );
				this.pixels.clear();
				
			} else {
				// Partial copy through a temporary buffer
				ByteBuffer tmp = ByteBuffer.allocateDirect( this.dirtyLocal.width * this.dirtyLocal.height );

				super.getPixels( dirty, tmp );
				this.setPixelsRect( this.dirtyLocal, tmp );
			}
			
			this.dirtyLocal = null;
		}
	}

	/** Recomputes localBounds from the pixel data if they are out of date. */
	protected void validateBounds() {
		if( ! this.boundsValid ) {
			// Regenerate bounds.
			this.validatePixels();
			this.checkBufferSanity();
			assert this.localBounds == null || this.pixels.remaining() >= this.localBounds.getMaxX() * this.localBounds.getMaxY() 
				: "Bad local bounds: " + this.pixels.position() + "/" + this.pixels.limit() + ", " + this.localBounds;
			// Exact bounds come from the pixel data, which is first synced from the texture.
			this.localBounds = AutoCrop.crop1( this.width, this.height, this.pixels, this.localBounds );
			this.boundsValid = true;
		}
	}

	/**
	 * Between operations, pixels must sit at position 0 with the whole width * height remaining;
	 * each method rewinds or clears to keep this.
	 */
	private void checkBufferSanity() {
		assert this.pixels.remaining() >= this.width * this.height : "Corrupted selection bounds: " + this.pixels.position() + "/" +  
			this.pixels.limit() + "/" + this.pixels.capacity() + ", " + this.width + "x" + this.height;
	}
	
/* -- Accessors (GET) -------------------------------------------------------------------------- */
	
	/** Returns the bounds of the selection culled to the canvas area, in global coordinates.
	 * Will be <code>null</code> if selection is empty. */
	public Rectangle getVisibleSelectionBounds() {
		this.validateBounds();
		if( this.localBounds == null ) return null;
		
		int dx = this.getX(), dy = this.getY();
		// The canvas area is expressed in local space, so the clip happens before converting back
		// to global.
		Rectangle r = new Rectangle( -dx, -dy, this.canvas.getWidth(), this.canvas.getHeight() );
		Rectangle.intersect( this.localBounds, r, r );
		
		r.translate( this.getX(), this.getY() );
		return r;
	}
	
	/** Returns the bounds of the selection, without culling to canvas area.
	 * Will be <code>null</code> if selection is empty. */
	public Rectangle getSelectedBounds() {
		this.validateBounds();
		if( this.localBounds == null ) return null;
		
		Rectangle r = new Rectangle( this.localBounds );
		r.translate( this.getX(), this.getY() );
		return r;
	}
	
	/** NOTE: automatically intersects with the layer area. */
	public void setSelectedBounds( Rectangle selectionBounds ) {
		if( selectionBounds == null ) {
			this.localBounds = null;
		} else {
			this.localBounds = new Rectangle( selectionBounds );
			this.localBounds.translate( -this.getX(), -this.getY() );
			Rectangle.intersect( new Rectangle( this.width, this.height ), this.localBounds, this.localBounds );
			if( this.localBounds.isEmpty() ) this.localBounds = null;
		}
		this.boundsValid = true;
	}
		
	/** Returns the selection's left X in the document. */
	@Override public int getX() { return this.canvas.hasFloatingLayer() ? this.canvas.settings.floatOffset.x : 0; }

	/** Returns the selection's top Y in the document. */
	@Override public int        getY() { return this.canvas.hasFloatingLayer() ? this.canvas.settings.floatOffset.y : 0; }
	
	/** Returns true if nothing is selected. */
	public boolean isEmpty() {
		// This validates the bounds, which may read the texture back.
		if( this.getSelectedBounds() == null ) return true;
		return false;
	}
	
/* -- Draw Functions (METHOD) ------------------------------------------------------------------ */	
	
	/** Draws, then marks the drawn area dirty and the bounds invalid. */
	@Override public void draw( DrawOp op, Rectangle scissorRect ) {
		// Run base drawing
		super.draw( op, scissorRect );
		
		Rectangle localScissor;
		if( scissorRect != null ) {
			localScissor = this.getBounds();
			
			// Scissor rect in document coords.
			int dx = localScissor.x, dy = localScissor.y;
			Rectangle.intersect( scissorRect, localScissor, localScissor );
			if( localScissor.isEmpty() ) return; // Don't bother if we're totally out of bounds.
			// localScissor is now intersection in document.
			// Convert it into local space. This is input for unions.
			localScissor.translate( -dx, -dy );
			
		} else {
			// Scissor whole thing.
			localScissor = new Rectangle( this.width, this.height );
		}
		
		if( this.localBounds == null ) {
			this.localBounds = new Rectangle( localScissor );
		} else {
			// Both the old bounds and the scissor are in local space,
			// so our new bounds is just a union of 'new' and 'old'
			
			Rectangle.union( localScissor, this.localBounds, this.localBounds );
		}
		// A draw can erase as well as set, so the grown bounds are only an upper estimate.
		this.boundsValid = false; // we changed it. It's not really valid anymore.
		
		// The texture is now newer than pixels in the drawn area.
		if( this.dirtyLocal == null ) {
			this.dirtyLocal = new Rectangle( localScissor );
		} else {
			Rectangle.union( localScissor, this.dirtyLocal, this.dirtyLocal );
		}
		// note! our scissorRect is in canvas space.
		// dirtyLocal is in layer space.

		assert new Rectangle( this.width, this.height ).contains( this.dirtyLocal ) : this.dirtyLocal + " out of bounds: " + getSize();
	}
	
/* -- Commit Functions (METHOD) ---------------------------------------------------------------- */
	
	/** Moves the selection back into canvas space, shifted by the current offset. */
	public void unfloat() {
		// The selection is shifted by its float offset and resized to the canvas.
		this.resize( this.getX(), this.getY(), this.canvas.getWidth(), this.canvas.getHeight() );
	}

	@Override public String getName() { return "Selection"; }

/* ------------------------------------------------------------------------------------------- */	
}
