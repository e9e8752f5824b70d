package owg.y4.undo;

import java.io.File;
import java.util.function.Consumer;

import owg.util.observables.DisposableImpl;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.tool.ActiveEdit;

/**
 * A series of {@link CanvasEdit}s which can be undone and redone
 *
 */
public class CanvasUndoManager extends DisposableImpl {
	
	
	/**
	 * An active transaction with this undo manager;
	 */
	public class CanvasTransaction implements AutoCloseable {
		
		/**
		 * Cleared by close(); commit() asserts it only when assertions are enabled. Entries keep
		 * referring to the transaction after it is closed.
		 */
		protected boolean open = true;
		
		
		/**
		 * @return The canavs this is a transaction for
		 */
		public Canvas getCanvas() {
			return canvas;
		}
		
		
		/**
		 * Commit changes to the {@link Canvas}.
		 * <p>
		 * The edit will be writted to disk in the background. Although it will be kept in
		 * memory until it is flushed if possible it may instead be read back in automatically at
		 * any time.
		 * 
		 * @param edit The edit containing the changes which have been made
		 */
		public void commit(CanvasEdit edit) {
			assert open;
			bindDisposal(edit);
			// True only when the current entry was committed through this same transaction. Undo
			// and redo then step over that run of entries as one.
			boolean chained = CanvasUndoManager.this.undo != null && CanvasUndoManager.this.undo.token == this;
			Entry e = new Entry(edit, this, chained);
			// With no current entry, everything from first on can only be redone, so a new commit
			// discards all of it and starts a fresh chain.
			if (undo == null) {
				disposeForward(first);
				first = e;
			} else {
				// Committing after an undo discards every redoable entry. The former current entry
				// is then closed and flushed, because it can no longer be extended.
				disposeForward(undo.next);
				undo.next = e;
				undo.close(true);
			}
			// Must be set from the old current entry before it is replaced.
			e.previous = undo;
			undo = e;
			// Preconditions are captured only with assertions enabled, and before edit.commit(),
			// so they describe the canvas as this edit expects to find it.
			if (getClass().desiredAssertionStatus()) e.preconditions = new Preconditions(canvas);
			edit.commit();
		}
		
		
		@Override
		public void close() {
			this.open = false;
		}
		
	}
	
	
	/**
	 * A {@link CanvasEdit}, with information about if it is closed, and links to the edit before
	 * and after it
	 *
	 */
	public static class Entry {
		
		protected Entry previous;
		protected Entry next;
		
		
		/**
		 * The {@link CanvasEdit} represented by this entry
		 */
		public final CanvasEdit edit;
		
		/**
		 * the transaction this entry was comitted to
		 */
		public final CanvasTransaction token;
		
		/**
		 * If <code>true</code>, this edit can be undone or redone at the same time as the
		 * adjacent edit carrying the same {@link #token}
		 */
		public final boolean chained;
		
		
		
		/**
		 * If <code>true</code> this edit is open
		 */
		protected boolean open = true;
		
		
		/**
		 * If not null, this edit is active
		 */
		protected ActiveEdit active;
		
		
		/**
		 * If not null, this contains information gathered prior to the execution of this edit,
		 * which must remain identical in order for the edit to be undone or redone.
		 */
		protected Preconditions preconditions;
		
		
		/**
		 * Create a new {@link Entry}
		 * @param edit
		 */
		public Entry(CanvasEdit edit, CanvasTransaction token, boolean chained) {
			this.chained = chained;
			this.token = token;
			this.edit = edit;
			// Non-null only for ActiveEdit instances. While the current entry is active, canUndo()
			// and getRedo() refuse to move.
			this.active = edit instanceof ActiveEdit ? (ActiveEdit)edit : null;
		}
		
		
		/**
		 * Close this edit
		 * @param flush If <code>true</code> and the edit was open, it will be flushed
		 */
		protected void close(boolean flush) {
			// Idempotent: a second close neither closes nor flushes the edit again.
			if (!open) return;
			open = false;
			this.edit.close();
			this.active = null;
			if (flush) this.edit.flush(UndoDirection.FORWARD);
		}
		
		
		/**
		 * If this edit is open, cancel it
		 */
		protected void cancel() {
			// Only disposes the edit. The manager's cancel() unlinks the entry.
			if (!open) return;
			open = false;
			this.edit.cancel();
			this.active = null;
			this.edit.dispose();
		}
		
		
		/**
		 * Deactivate the edit if it is active
		 */
		protected void deactivate() {
			if (active == null) return;
			active.deactivate();
			active = null;
		}
		
		
		/**
		 * @return <code>true</code> if this edit is open
		 */
		public boolean isOpen() {
			return open;
		}
		
		
		/**
		 * @return The previous edit according to the order of insertion
		 */
		public Entry getPrevious() {
			return previous;
		}
		
		
		/**
		 * @return The next edit according to the order of insertion
		 */
		public Entry getNext() {
			return next;
		}
		
	}
	
	
	public final Canvas canvas;
	
	
	/**
	 * The next available edit id to be assigned to a {@link CanvasEdit}
	 */
	protected long editIDCounter = 0L;
	
	
	/**
	 * The oldest edit collected in this series
	 * <p>
	 * If not null, there are a series of edits which can be undone and or redone
	 */
	protected Entry first = null;
	
	
	/**
	 * The most recent edit which is sure to exist in the undo chain.
	 * <p>
	 * If there is an edit after this one, the edit has a predecessor which can be undone, but
	 * nothing which can be redone. If this is <code>null</code> and {@link #first} is not, let the
	 * first edit be undone, but no further.
	 */
	protected Entry undo = null;
	
	
	/**
	 * The directory where edits for this canvas are stored
	 */
	public final File dir;
	
	
	/**
	 * Open a new transaction with this undo manager.
	 * <p>
	 * A transaction is required in order to commit a new {@link CanvasEdit}.
	 * <p>
	 * Calling this method will automatically close the current {@link CanvasEdit}
	 * 
	 * @return A new, open transaction
	 */
	public CanvasTransaction openTransaction() {
		// The previous open edit is closed and flushed, so commits in the new transaction never
		// extend it.
		closeOpenEdit();
		return new CanvasTransaction();
	}
	
	
	/**
	 * @param canvas The {@link Canvas} to whom we belong
	 */
	public CanvasUndoManager(Canvas canvas) {
		this.canvas = canvas;
		canvas.bindDisposal(this);
		// One directory per canvas id. deleteOnExit removes it only if it is empty at exit.
		dir = new File(Y4.y4.cacheDir, "undo" + canvas.id);
		dir.mkdirs();
		dir.deleteOnExit();
	}
	
	
	/**
	 * @return A new {@link CanvasEdit} id
	 */
	public long getNextEditID() {
		// Post-increment: the first id handed out is 0.
		return editIDCounter++;
	}
	
	
	/**
	 * Dispose of all edits from the beginning up to edit
	 * @param e
	 */
	protected void disposeBackward(Entry e) {
		// Recursion depth equals the number of entries reached.
		if (e == null) return;
		e.edit.dispose();
		disposeBackward(e.previous);
	}
	
	
	/**
	 * Dispose of all edits from the end up to edit
	 * @param e
	 */
	protected void disposeForward(Entry e) {
		if (e == null) return;
		e.edit.dispose();
		disposeForward(e.next);
	}
	
	
	/**
	 * Remove an edit which has been reverted.
	 * <p>
	 * Tools should call this in order to cancel edits if their operation fails.
	 * 
	 * @param edit The cancelled edit
	 */
	public void cancel(CanvasEdit edit) throws IllegalArgumentException {
		// Only the most recent entry can be cancelled, and only while it is still open.
		if (this.undo == null || edit != this.undo.edit) throw new IllegalArgumentException("The given edit " + edit + " is not the current edit (" + (undo == null ? "null" : undo.edit) + ").");
		if (!undo.open) throw new IllegalArgumentException("The given edit " + edit + " is not open.");
		this.undo.cancel();
		// Unlink the cancelled entry. If it was the only one, the chain becomes empty.
		this.undo = this.undo.previous;
		if (this.undo == null) {
			this.first = null;
		} else {
			this.undo.next = null;
		}
	}
	
	
	/**
	 * @return <code>true</code> if there is an edit which can be undone
	 */
	public boolean canUndo() {
		if (undo == null || undo.active != null) return false;
		return true;
	}
	
	
	/**
	 * Undo the current entry on the undo stack.
	 * @return <code>true</code> if an edit was undone
	 */
	public boolean undo() {
		if (!canUndo()) return false;
		// Repeats while the entry just undone is chained to its predecessor. chained is stored on
		// the later entry of each pair.
		do {
			try {
				// Closed without flushing, because its data is about to be used for the undo.
				undo.close(false);
				Entry lastUndo = undo;
				undo.edit.undo();
				if (undo.preconditions != null) undo.preconditions.sanity(canvas, "After undoing: " + undo.edit);
				// The entry after the undone one is now the first to redo, so it is flushed in the
				// backward direction.
				if (undo.next != null) undo.next.edit.flush(UndoDirection.BACKWARD);
				undo = undo.previous;
				if (undo == null || !lastUndo.chained) return true;
			} catch (CannotUndoException exception) {
				exception.printStackTrace();// TODO handle failure
				disposeBackward(undo);
				first = undo.next;
				if (first != null) first.previous = null;
				undo = null;
				return false;
			}
		} while (true);
	}
	
	
	/**
	 * @return The next {@link Entry} to redo, or <code>null</code> if there is none
	 */
	protected Entry getRedo() {
		// When nothing is current, the oldest entry is the next redo, even if the chain is empty.
		if (undo == null) return first;
		if (undo.active != null) return null;
		return undo.next;
	}
	
	
	/**
	 * @return <code>true</code> if a redo is possible
	 */
	public boolean canRedo() {
		if (getRedo() != null) return true;
		return false;
	}
	
	
	/**
	 * Redo the open entry on the redo stack if it is not active
	 * @return <code>false</code> if nothing was redone
	 */
	public boolean redo() {
		Entry redo = getRedo();
		if (redo == null) return false;
		// Only the first entry's preconditions are checked here. Each later chained entry is
		// checked after its predecessor is redone.
		if (redo.preconditions != null) redo.preconditions.sanity(canvas, "Preparing to redo: " + redo.edit);
		do {
			redo.edit.redo();
			assert !redo.open;
			// The previous current entry is flushed forward once a newer entry has been redone
			// over it.
			if (undo != null) undo.edit.flush(UndoDirection.FORWARD);
			undo = redo;
			redo = getRedo();
			if (redo != null && redo.preconditions != null) redo.preconditions.sanity(canvas, "After redoing: " + undo.edit);
			// Keeps redoing while the next entry is chained, i.e. committed by the same
			// transaction.
			if (redo == null || !redo.chained) return true;
		} while (true);
	}
	
	
	/**
	 * @return The {@link CanvasEdit} which is currently the most recent edit, and is open for
	 *         modification
	 */
	public CanvasEdit getOpenEdit() {
		if (undo == null || !undo.open) return null;
		return undo.edit;
	}
	
	
	/**
	 * @return The current {@link ActiveEdit} which is currently the most recent edit, if there
	 *         is one
	 */
	public ActiveEdit getActiveEdit() {
		if (undo == null || undo.active == null) return null;
		return undo.active;
	}
	
	
	/**
	 * Deactivate the current {@link ActiveEdit} in case it fails to deactivate itself on some
	 * action which would deactivate it normally
	 */
	public void deactivateEdit() {
		if (undo != null) undo.deactivate();
	}
	
	
	/**
	 * @return The editID of the current most recent edit, which may be open or closed for
	 *         modification. <code>null</code> is returned if there is no edit.
	 */
	public Long getCurrentEditID() {
		return undo == null ? null : undo.edit.getID();
	}
	
	
	/**
	 * Close the open {@link CanvasEdit} if it exists
	 */
	public void closeOpenEdit() {
		if (undo != null) undo.close(true);
	}
	
	
	public void visit(Consumer<CanvasUndoManager.Entry> visitor) {
		for (Entry ptr = first; ptr != null; ptr = ptr.next) visitor.accept(ptr);
	}
	
}
