/* Stand-in for the JPen library (jpen.*), written from the project's calls only (owg.y4.input). */
package jpen;

public interface PenDevice {
	String getName();

	boolean getEnabled();

	void setEnabled(boolean enabled);

	/** Ordinal of a {@link PKind.Type}. */
	int getKindTypeNumber();
}
