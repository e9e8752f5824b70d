/*
 * Identifies pointer buttons by instance; PRIMARY_BUTTON is the only one defined here.
 */
package owg.bastardgui;

public interface PointerButton {
	PointerButton PRIMARY_BUTTON = new PointerButton() {
		@Override
		public String toString() {
			return "Primary Button";
		}
	};
}
