/*
 * Contract for an undoable change to a canvas, with its own id and canvas. It can be undone (which
 * may fail with CannotUndoException), redone, committed, flushed in a given direction and
 * disposed; closing and cancelling do nothing unless overridden.
 */
package owg.y4.undo;

import owg.util.observables.Disposable;
import owg.y4.canvas.Canvas;

public interface CanvasEdit extends Disposable{
	public static interface EditSettings extends owg.y4.undo.EditSettings{}
	public Canvas getCanvas();
	public long getID();
	public void undo() throws CannotUndoException;
	public void redo();
	public void commit();
	public void flush(UndoDirection cause);
	public default void close(){}
	public default void cancel(){}
	
	public default void updateGUI(){
		// Notifies the edit-options GUI only when the canvas manager has one.
		if (getCanvas().man.getEditOptionsGUI() != null) getCanvas().man.getEditOptionsGUI().settingsChanged(this);
	}
}
