package owg.y4.canvas;

import java.awt.Rectangle;

import owg.y4.undo.SelectionEdit;

/**An edit that clears the current selection. This is different
 * from {@link ClearEdit}, which erases the selected content of a layer.
 * 
 * @see ClearEdit */
public class ClearSelectionEdit extends SelectionEdit {
	public ClearSelectionEdit(Canvas canvas) {
		super(canvas);
		// Only valid with no floating layer and an existing selection; this is checked only when
		// assertions are enabled.
		assert !canvas.hasFloatingLayer();
		assert this.selectedBounds != null;
	}
	
	@Override public String getName() {return "Clear Selection";}
	
	@Override protected Rectangle getEditRect() {return this.selectedBounds;}
	@Override protected void clipRect(Rectangle rect) {}
	
	@Override
	public void commit() {
		this.apply();
		this.deactivate();
	}
	
	@Override
	protected void apply() {
		this.canvas.selection.clear(null, true);
	}
}
