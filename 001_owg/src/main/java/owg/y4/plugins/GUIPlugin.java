/*
 * Plugin contract offering a resetLayout operation.
 */
package owg.y4.plugins;

public interface GUIPlugin extends Plugin {
	
	void resetLayout();
	
}
