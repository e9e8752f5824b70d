/*
 * Contract for disposable parts that tick with their selection state and report character-input
 * consumption and deselection.
 */
package owg.y4.gui.bastard;

import owg.util.observables.Disposable;

public interface HTickable extends Disposable {
	
	// === Listeners ===
	
	public void tick(boolean selected);
	
	boolean consumesCharacterInput(int modifiers, int keyCode);
	
	public boolean deselected();
}
