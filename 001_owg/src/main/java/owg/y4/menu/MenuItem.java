package owg.y4.menu;

/**
 * An action or menu.
 */
public class MenuItem {
    /**
     * The owner of this item or null for the root menu
     */
    public final Menu parent;

    /**
     * The full path to the item, including it's name
     */
    public final String path;

    /**
     * The name of this item for use in paths - all forward slashes (which are used
     * to separate path components) will be converted to underscores.
     */
    public final String pathName;

    /**
     * The full name of the item
     */
    public final String name;

    /**
     * Code that orders this (used for sorting menus and the toolbar)
     */
    public double mOrder;

    /**
     * Construct a new action or menu
     * 
     * @param parent Null for the root menu, otherwise menu that owns this one.
     * @param name   The name of the action or menu
     */
    public MenuItem(Menu parent, String name) {
        this.parent = parent;
        this.pathName = toPathName(name);
        this.name = name;
        if (parent != null) {
            // The path is the parent path plus "/" plus the sanitised name, e.g. "." then "./Edit"
            // then "./Edit/Undo".
            this.path = parent.path + "/" + this.pathName;
            // Registration happens before any subclass constructor body runs, so the parent
            // briefly holds a partly built item.
            parent.children.add(this);
        } else if (this instanceof RootMenu) {
            this.path = this.pathName;
        } else {
            throw new IllegalStateException("Only a " + RootMenu.class.getSimpleName() + " can have a null parent");
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Find an action or menu
     * 
     * @param mk The path and menu/action flag of the item
     * @return The item, or null if not found
     */
    public MenuItem find(MenuKey mk) {
        return find(mk.path, mk.isMenu);
    }

    /**
     * Find an action or menu
     * 
     * @param path The path, with items separated at forward slashes
     * @param menu True to search menus, false to search actions
     * @return The item, or null if not found
     */
    public MenuItem find(String path, boolean menu) {
        // Matching starts with this item's own name as the first segment. To reach Undo from the
        // root, pass "./Edit/Undo", not "Edit/Undo".
        int i = path.indexOf('/');
        if (i == -1) {
            i = path.length();
        }
        return find(path, menu, 0, i);
    }

    /**
     * Find a menu for sub-actions
     * 
     * @param path  The path to the menu
     * @param menu  True to search menus, false to search actions
     * @param start The start of the substring to match
     * @param end   The end of the substring to match
     * @return The item, or null if not found
     */
    protected MenuItem find(String path, boolean menu, int start, int end) {
        int l = end - start;
        // Requiring equal lengths makes the segment match exact, so "Edit" does not match
        // "Editor".
        if (l == this.pathName.length() && this.pathName.regionMatches(0, path, start, end - start)) {
            // At the last segment the item is returned only if its kind matches. An action and a
            // menu with the same path can coexist.
            if (end == path.length()) {
                if (menu == (this instanceof Menu)) {
                    return this;
                }
                return null;
            } else if (this instanceof Menu) {
                // This gives the bounds of the next segment. The children are searched with it and
                // the first match wins.
                int i = path.indexOf('/', end+1);
                if (i == -1) {
                    i = path.length();
                }
                for (MenuItem c : ((Menu)this).children) {
                    MenuItem m = c.find(path, menu, end+1, i);
                    if (m != null) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sanitise a string, replacing forward slashes with underscores
     * 
     * @param name The name to sanitise
     * @return The sanitised name
     */
    public static String toPathName(String name) {
        return name.replace('/', '_');
    }

    /**
     * Sanitise a path, by replacing . with _ and / with .
     * 
     * @param path The path to convert
     * @return The icon resource name
     */
    public static String toIconName(String path) {
        // This drops the leading "./" of a root-based path, e.g. "./File/Save.As" becomes
        // "File.Save_As". A path shorter than two characters throws.
        path = path.substring(2);
        return path.replace('.', '_').replace('/', '.');
    }

}
