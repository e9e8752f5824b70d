/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.owner;

import java.util.Collection;

import jpen.PenEvent;
import jpen.PenProvider;

/** Supplies a PenManager with its providers and clip, and pauses or unpauses it through the handle. */
public interface PenOwner {

	interface PenManagerHandle {
		void setPenManagerPaused(boolean paused);
	}

	Collection<PenProvider.Constructor> getPenProviderConstructors();

	void setPenManagerHandle(PenManagerHandle penManagerHandle);

	PenClip getPenClip();

	Object evalPenEventTag(PenEvent ev);

	boolean enforceSinglePenManager();

	boolean isDraggingOut();

	void dispose();
}
