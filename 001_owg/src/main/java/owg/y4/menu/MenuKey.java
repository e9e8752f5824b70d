package owg.y4.menu;

/**
 * A combination of a path and whether it is a menu or not (an action)
 */
public class MenuKey {
    /**
     * The path to the menu or action
     */
    public final String path;

    /**
     * The isMenu flag
     */
    public final boolean isMenu;

    /**
     * Construct a menu key from a menu item
     * @param a The menu item
     */
    public MenuKey(MenuItem a) {
        this(a.path, (a instanceof Menu));
    }

    /**
     * Construct a new menu key
     * 
     * @param path   The path
     * @param isMenu The isMenu flag
     */
    public MenuKey(String path, boolean isMenu) {
        this.path = path;
        this.isMenu = isMenu;
    }

    @Override
    public int hashCode() {
        // Adding Short.MAX_VALUE for menus usually separates the hashes of a menu and an action
        // with the same path. This stays consistent with equals.
        return (isMenu ? Short.MAX_VALUE : 0) + path.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MenuKey)) {
            return false;
        }
        MenuKey other = (MenuKey) obj;
        if (isMenu != other.isMenu) {
            return false;
        }
        // path is compared by value, so keys built separately from equal strings match.
        return path.equals(other.path);
    }
}
