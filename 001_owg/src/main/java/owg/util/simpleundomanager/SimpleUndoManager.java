package owg.util.simpleundomanager;

import java.util.ArrayDeque;

/**
 * A bounded undo/redo history of already performed actions, each given as an undo and a redo
 * Runnable.
 */
public class SimpleUndoManager {
	protected static class Entry {
		final Runnable undo, redo;
		final String description;
		Entry(Runnable undo, Runnable redo, String description) {
			this.undo = undo;
			this.redo = redo;
			this.description = description;
		}
	}

	protected final int maxSize;
	protected final ArrayDeque<Entry> undoStack = new ArrayDeque<>(), redoStack = new ArrayDeque<>();

	public SimpleUndoManager(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * Records an action that has just been performed. Clears the redo history; the oldest entry
	 * is dropped once there are more than maxSize.
	 */
	public void record(Runnable undo, Runnable redo, String description) {
		redoStack.clear();
		undoStack.push(new Entry(undo, redo, description));
		if (undoStack.size() > maxSize) undoStack.removeLast();
	}

	public boolean canUndo() {return !undoStack.isEmpty();}

	public boolean canRedo() {return !redoStack.isEmpty();}

	/** @return the description of the undone action, or null if there was nothing to undo */
	public String undo() {
		Entry e = undoStack.poll();
		if (e == null) return null;
		e.undo.run();
		redoStack.push(e);
		return e.description;
	}

	/** @return the description of the redone action, or null if there was nothing to redo */
	public String redo() {
		Entry e = redoStack.poll();
		if (e == null) return null;
		e.redo.run();
		undoStack.push(e);
		return e.description;
	}
}
