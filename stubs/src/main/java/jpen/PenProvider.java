/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

import java.util.Collection;

/** A source of pen devices, made for a {@link PenManager} by its {@link Constructor}. */
public interface PenProvider {

	interface Constructor {
		String getName();

		boolean constructable(PenManager penManager);

		/** Makes the provider for the manager; false if that failed. */
		boolean construct(PenManager penManager);

		/** The provider made by {@link #construct}, or null. */
		PenProvider getConstructed();

		PenManager getPenManager();
	}

	Constructor getConstructor();

	Collection<PenDevice> getDevices();

	void penManagerPaused(boolean paused);
}
