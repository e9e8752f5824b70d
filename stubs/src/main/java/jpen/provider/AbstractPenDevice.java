/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen.provider;

import jpen.PKind;
import jpen.PenDevice;
import jpen.PenManager;
import jpen.PenProvider;

/** A device of a provider. Its kind is CURSOR; it starts disabled. */
public abstract class AbstractPenDevice implements PenDevice {
	protected final PenProvider provider;
	protected volatile boolean enabled;

	protected AbstractPenDevice(PenProvider provider) {
		this.provider = provider;
	}

	@Override public boolean getEnabled() {
		return enabled;
	}

	@Override public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override public int getKindTypeNumber() {
		return PKind.Type.CURSOR.ordinal();
	}

	public PenManager getPenManager() {
		return provider.getConstructor().getPenManager();
	}
}
