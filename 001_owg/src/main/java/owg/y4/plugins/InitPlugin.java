/*
 * Plugin contract with an initPlugin hook; implementing classes are loaded in the late autoLoad
 * pass even without AutoLoad.
 */
package owg.y4.plugins;

public interface InitPlugin extends Plugin {
	public void initPlugin();
}
