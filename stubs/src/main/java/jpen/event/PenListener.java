/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.event;

import jpen.PButtonEvent;
import jpen.PKindEvent;
import jpen.PLevelEvent;
import jpen.PScrollEvent;

public interface PenListener {
	void penKindEvent(PKindEvent ev);

	void penLevelEvent(PLevelEvent ev);

	void penButtonEvent(PButtonEvent ev);

	void penScrollEvent(PScrollEvent ev);

	void penTock(long availableMillis);
}
