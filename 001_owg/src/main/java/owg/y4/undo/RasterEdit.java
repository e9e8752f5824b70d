/*
 * Base for edits confined to a rectangle that is computed lazily. undo, redo and flush all call
 * validateEditRect, which fetches getEditRect once, copies it and clips the copy. When the
 * rectangle is empty, undo and redo return without doing anything. Callers must deactivate the
 * edit before any of these calls, which the assertion checks.
 */
package owg.y4.undo;

import java.awt.Rectangle;

import owg.y4.canvas.Canvas;

public abstract class RasterEdit extends CanvasEditImpl
{
	protected Rectangle editRect;	
	protected boolean finished = false;
	
	public RasterEdit(Canvas canvas)
	{
		super(canvas);
	}
	
	protected abstract Rectangle getEditRect();
	
	protected abstract void clipRect(Rectangle rect);
	
	protected abstract void restore();

	protected abstract void apply();

	@Override
	public void redo()
	{
		validateEditRect();
		if(editRect.isEmpty())
			return;

		validateRedo();
		apply();
	}

	protected abstract void validateRedo();
	
	public void deactivate()
	{
		finished = true;
	}
	
	public boolean isFinished()
	{
		return finished;
	}
	
	public boolean showEditOptions()
	{
		return isFinished();
	}
	
	@Override
	public void undo() throws CannotUndoException
	{
		validateEditRect();
		if(editRect.isEmpty())
			return;

		validateUndo();
		
		restore();
	}

	protected abstract void validateUndo()
			throws CannotUndoException;

	@Override
	public void flush(UndoDirection cause)
	{
		validateEditRect();
	}
	
	protected void validateEditRect()
	{
		assert isFinished() : this+" not finished";
		// The rectangle is computed only once, so later calls reuse the clipped result.
		if(editRect == null)
		{
			editRect = getEditRect();
			if(editRect == null)
			{
				// A null from getEditRect becomes an empty rectangle, which turns undo and redo
				// into no-ops.
				editRect = new Rectangle();
			}
			else
			{
				// The rectangle is copied so that clipRect never alters the subclass's own
				// rectangle.
				editRect = new Rectangle(editRect);
				clipRect(editRect);
			}
		}
	}
}
