/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpen.event.PenListener;

/** The pen of a {@link PenManager}: its listeners receive every event the manager accepts. */
public class Pen {
	public final PenManager penManager;
	public final PLevelEmulator levelEmulator = new PLevelEmulator();

	protected final List<PenListener> listeners = new CopyOnWriteArrayList<>();

	Pen(PenManager penManager) {
		this.penManager = penManager;
	}

	/** Events are delivered as they are scheduled, so there is no frequency to set. */
	public void setFrequencyLater(int frequency) {
	}

	public void addListener(PenListener l) {
		listeners.add(l);
	}

	void fireLevelEvent(PLevelEvent ev) {
		for (PenListener l : listeners)
			l.penLevelEvent(ev);
	}

	void fireButtonEvent(PButtonEvent ev) {
		for (PenListener l : listeners)
			l.penButtonEvent(ev);
	}

	void fireScrollEvent(PScrollEvent ev) {
		for (PenListener l : listeners)
			l.penScrollEvent(ev);
	}
}
