package owg.y4.menu;

import owg.y4.plugins.Plugin;

/**
 * An optional Y4 plugin that provides menu items.
 */
public interface ActionPlugin extends Plugin {
    /**
     * Return an populated {@link RootMenu} representing this plugin's actions.
     */
    public RootMenu getActions();
}
