/*
 * Converts the floating layer into an ordinary layer, and undoes that change. The constructor
 * captures what undo needs: the floating layer's pixels, settings, bounds and pixel size, the
 * float offset, and the selection mask if one exists. `commit` copies the visible part of the
 * floating layer onto a new canvas-sized layer, disposes the floating layer and moves the
 * selection back into canvas space. `undo` rebuilds the floating layer at the active index from
 * the stored pixels, restores the offset and the mask, and disposes the promoted layer. `Data`
 * serializes the stored buffers, and `redo` simply runs `commit` again.
 */
package owg.y4.canvas;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;

/** Turns the floating layer into a regular layer. */
public class PromoteToLayerEdit extends DataEdit<PromoteToLayerEdit.Data> {
	Rectangle floatingBounds;
	final int floatingPixelSize;
	final Rectangle selectedBounds;
	Point floatOffset;
	Layer.Settings floatingSettings;
	
/* -- Data class (CLASS) ----------------------------------------------------------------------- */

	protected class Data implements DataEdit.Data {
		ByteBuffer floating;
		ByteBuffer selection; // null if no selection active
		
		/**
		 * Floating pixels go first, and the selection goes only when a mask was captured; `read`
		 * must consume them in the same order.
		 */
		@Override public void write( DeflaterOutputStream out, byte[] buf ) throws IOException, InterruptedException {
			write( out, buf, floating );
			if( selection != null ) write( out, buf, selection );
		}
		
		@Override public void read( InflaterInputStream in, byte[] buf ) throws IOException {
			// Sizes come from fields set in the constructor, so the buffer matches what was
			// written; for example, a 10x4 layer with a pixel size of 4 needs 160 bytes.
			floating = ByteBuffer.allocateDirect( floatingBounds.width * floatingBounds.height * floatingPixelSize );
			read( in, buf, floating );
			// `selectedBounds` is non-null exactly when the constructor stored a mask, which
			// matches the write side's null check on `selection`.
			if( selectedBounds != null ) {
				// The mask is one byte per pixel, so no pixel size factor is applied.
				selection = ByteBuffer.allocateDirect( selectedBounds.width * selectedBounds.height );
				read( in, buf, selection );
				assert selection.position() == 0;
			}
		}
	}
	
/* -- Contruction (CTOR.) ---------------------------------------------------------------------- */

	/** Captures the current state of the floating layer and the selection. */
	public PromoteToLayerEdit( Canvas canvas ) {
		super( canvas );
		
		assert canvas.hasFloatingLayer();
		this.floatOffset = canvas.getFloatOffset();
		
		// This is null when nothing is selected; then no mask is stored, and `undo` leaves the
		// selection empty after its resize.
		this.selectedBounds = canvas.selection.getSelectedBounds();
		if( this.selectedBounds != null ) {
			data.selection = ByteBuffer.allocateDirect( this.selectedBounds.width * this.selectedBounds.height );
			canvas.selection.getPixels( this.selectedBounds, this.data.selection );
			assert this.data.selection.position() == 0;
		}
		
		Layer floatingLayer = canvas.getActiveLayer();
		this.floatingSettings = new Layer.Settings( floatingLayer.getName() );
		this.floatingSettings.set( floatingLayer.settings );
		this.floatingBounds = floatingLayer.getBounds();
		this.floatingPixelSize = floatingLayer.pixelSize;
		
		this.data.floating = ByteBuffer.allocateDirect( this.floatingBounds.width * this.floatingBounds.height * floatingLayer.pixelSize );
		floatingLayer.getPixels( this.floatingBounds, this.data.floating );
	}

/* -- Accessors (GET) -------------------------------------------------------------------------- */
	
	@Override public String getName() { return "Promote to Layer"; }

/* -- Snapshot Functions (METHOD) -------------------------------------------------------------- */	
	
	@Override protected Data newData() { return new Data(); }

/* -- Commit Functions (METHOD) ---------------------------------------------------------------- */

	@Override public void commit() {
		assert canvas.hasFloatingLayer();

		Layer floating = canvas.getActiveLayer();
		// The new layer is full canvas size rather than floating size, and is created at the index
		// just above the active layer.
		Layer promoted = new Layer( canvas, canvas.settings.activeLayer + 1, canvas.getUniqueLayerName(), canvas.getWidth(), canvas.getHeight() );
		promoted.settings.set( this.floatingSettings );
		
		// Only the visible bounds are copied, and the same rectangle is used as the scissor, so
		// floating pixels outside it are dropped.
		Rectangle visibleBounds = floating.getVisibleBounds();
		promoted.draw( transform -> {
			// Simple shader that copies a part of one texture to another texture.
			ShaderProgram shader = workspace.shaders.get( "transform2DTex2D.vert:tex2D.frag" );
			// The vertex array is built per call with stream usage and disposed right after
			// rendering.
			VertexArrayObject vbo = Rectangles.build( gl, BufferUsage.STREAM_DRAW, visibleBounds, floating.getLocation(), floating.getTexture().size );
			vbo.render( shader, transform, ShaderSampler.COLOR.binding( floating.getTexture() ) );
			vbo.dispose();
		}, visibleBounds );
		
		// The floating layer is disposed only after the draw, because the shader samples its
		// texture.
		floating.dispose();
		
		// The selection's position comes from `floatOffset`, so `unfloat` must run before the
		// offset is cleared.
		canvas.selection.unfloat();
		canvas.settings.floatOffset = null;
		validateWrite();
		assert canvas.integrity();
	}

/* -- Undo Functions (METHOD) ------------------------------------------------------------------ */

	@Override public void undo() throws CannotUndoException {
		assert ! canvas.hasFloatingLayer();
		validateData();
		
		Layer promoted = canvas.getActiveLayer();

		// The layer is recreated at the active index with its original floating size, not the
		// canvas size.
		Layer floating = new Layer( canvas, canvas.settings.activeLayer, "FLOATING", this.floatingBounds.width, this.floatingBounds.height );
		// Settings are copied from the promoted layer, so any settings it has at undo time carry
		// back to the floating layer.
		floating.settings.set( promoted.settings );

		// A copy is stored, so later changes to the canvas offset cannot alter this edit's saved
		// point.
		canvas.settings.floatOffset = new Point( this.floatOffset );
		floating.setPixels( this.floatingBounds, this.data.floating );

		promoted.dispose();

		assert canvas.getActiveLayer() == floating : canvas.getActiveLayer() + " != " + floating;
		assert canvas.layers.size() > canvas.settings.activeLayer : canvas.layers.size() + "/" + canvas.settings.activeLayer;
		
		// Passing null data clears the mask at the floating size; the saved mask is then written
		// back if one existed.
		canvas.selection.resize( this.floatingBounds.width, this.floatingBounds.height, null );
		
		if( this.selectedBounds != null ) {
			canvas.selection.setPixels( this.selectedBounds, this.data.selection );
		}
		assert canvas.integrity();
	}

/* -- Redo Functions (METHOD) ------------------------------------------------------------------ */

	@Override public void redo() { commit(); }

/* ------------------------------------------------------------------------------------------- */
}
