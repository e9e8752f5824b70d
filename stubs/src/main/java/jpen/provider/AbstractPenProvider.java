/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider;

import java.util.ArrayList;
import java.util.Collection;

import jpen.PenManager;
import jpen.PenProvider;
import jpen.PenDevice;

public abstract class AbstractPenProvider implements PenProvider {

	/** Remembers the manager, then makes the provider through {@link #constructProvider()}. */
	public static abstract class AbstractConstructor implements PenProvider.Constructor {
		protected PenManager penManager;
		protected PenProvider constructed;

		public AbstractConstructor() {
		}

		protected abstract PenProvider constructProvider() throws Throwable;

		/** A failure is reported on System.err and gives false. */
		@Override public boolean construct(PenManager penManager) {
			this.penManager = penManager;
			try {
				constructed = constructProvider();
			} catch (Throwable t) {
				System.err.println("Could not construct pen provider " + getName() + ": " + t);
				constructed = null;
			}
			return constructed != null;
		}

		@Override public PenProvider getConstructed() {
			return constructed;
		}

		@Override public PenManager getPenManager() {
			return penManager;
		}
	}

	protected final AbstractConstructor constructor;
	protected final Collection<PenDevice> devices = new ArrayList<>();

	protected AbstractPenProvider(AbstractConstructor constructor) {
		this.constructor = constructor;
	}

	@Override public AbstractConstructor getConstructor() {
		return constructor;
	}

	@Override public Collection<PenDevice> getDevices() {
		return devices;
	}
}
