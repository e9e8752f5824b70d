/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.event;

import jpen.PenDevice;
import jpen.PenProvider;

public interface PenManagerListener {
	void penDeviceAdded(PenProvider.Constructor providerConstructor, PenDevice device);

	void penDeviceRemoved(PenProvider.Constructor providerConstructor, PenDevice device);
}
