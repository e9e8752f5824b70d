/*
 * A selection edit that selects the whole canvas by filling the entire mask. The constructor
 * requires that no floating layer exists, so the mask lies in canvas space. The edit rectangle is
 * the canvas bounds, and clipping is a no-op. `commit` applies the fill and then deactivates the
 * edit.
 */
package owg.y4.canvas;

import com.jogamp.opengl.GL;

import java.awt.Rectangle;

import owg.y4.undo.SelectionEdit;

/** Selects the whole canvas. */
public class SelectAllEdit extends SelectionEdit {

/* -- Construction (CTOR.) --------------------------------------------------------------------- */

	public SelectAllEdit( Canvas canvas ) {
		super( canvas );
		assert ! canvas.hasFloatingLayer();
	}
	
/* -- Accessors (GET) -------------------------------------------------------------------------- */
	
	@Override public String getName() { return "Select All"; }
	
	// The edit always covers the whole canvas.
	@Override protected Rectangle getEditRect() { return this.canvas.getBounds(); }
	
	/**
	 * No clipping is needed, because the edit rectangle already matches the canvas.
	 */
	@Override protected void clipRect( Rectangle rect ) {}
	
/* -- Commit Functions (METHOD) ---------------------------------------------------------------- */
	
	@Override public void commit() {
		apply();
		deactivate();
	}
	
/* -- Internal Functions (METHOD) -------------------------------------------------------------- */

	@Override protected void apply() {
		// A null scissor makes the selection mark its whole mask dirty and its bounds due for
		// recomputation.
		this.canvas.selection.draw( transform -> {
			// Clearing to white sets every texel of the R8 mask to full.
			this.gl.glClearColor( 1f, 1f, 1f, 1f );
			this.gl.glClear( GL.GL_COLOR_BUFFER_BIT );
		}, null );
	}

/* ------------------------------------------------------------------------------------------- */
}
