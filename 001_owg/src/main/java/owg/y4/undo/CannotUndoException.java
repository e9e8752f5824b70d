/*
 * Checked exception for an undo that cannot go ahead, wrapping the failure that caused it.
 */
package owg.y4.undo;

public class CannotUndoException extends Exception{
	public CannotUndoException(Throwable cause){
		super(cause);
	}
}
