package owg.y4.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import owg.y4.Y4;
import owg.y4.input.Hotkeys;
import owg.y4.input.Keystroke;

/**
 * All menu items that match a specific search and predicate across all
 * registered {@link ActionPlugin}s
 */
public class MenuItems implements Comparable<MenuItems> {
    /**
     * The key that determined whether an item was registered in this set
     */
    public final MenuKey key;

    /**
     * The common name of this menu item
     */
    public final String name;

    /**
     * The set of gathered menu items
     */
    public final ArrayList<MenuItem> items = new ArrayList<>();

    /**
     * The minimum order across the items in this set
     */
    public double minOrder = Double.MAX_VALUE;

    /**
     * The first checkbox supplier, or null if no checkbox
     */
    public BooleanSupplier checkbox = null;

    /**
     * The menu mnemonic, of any
     */
    public char mnemonic = 0;

    /**
     * Create a new set of menu items
     * 
     * @param path   The common parent path of the items
     * @param isMenu True to gather menus, false to gather actions
     * @param name   Their common name
     */
    public MenuItems(String path, boolean isMenu, String name) {
        this(new MenuKey(path, isMenu), name);
    }

    /**
     * Create a new set of menu items
     * 
     * @param key  The parent path and menu/action state of the items
     * @param name Their common name
     */
    public MenuItems(MenuKey key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Add a menu item to this set
     * 
     * @param a The item
     */
    public void add(MenuItem a) {
        items.add(a);
        // minOrder starts at MAX_VALUE, so the first add sets it. The lowest order across all
        // plugins places the whole group.
        minOrder = Math.min(minOrder, a.mOrder);
        // The first checkbox from an action that is enabled at add time wins. A disabled action's
        // checkbox is skipped, but a later enabled one can still supply it.
        if (checkbox == null && a instanceof BaseAction && ((BaseAction) a).mCheckbox != null) {
            BaseAction b = (BaseAction) a;
            if (Enablement.test(b.mEnablement)) {
                checkbox = b.mCheckbox;
            }
        }
        // The first non-zero mnemonic wins. Later menus with the same key cannot override it.
        if (mnemonic == 0 && a instanceof Menu) {
            mnemonic = ((Menu) a).mnemonic;
        }
    }

    @Override
    public int compareTo(MenuItems o) {
        int r;
        // Groups sort by lowest order, then by path, then actions before menus, because false
        // sorts before true.
        r = Double.compare(minOrder, o.minOrder);
        if (r != 0) {
            return r;
        }
        r = key.path.compareTo(o.key.path);
        if (r != 0) {
            return r;
        }
        return Boolean.compare(this.key.isMenu, o.key.isMenu);
    }

    @Override
    public String toString() {
        return key.path + "(" + (key.isMenu ? "Menu" : "Action") + ")";
    }

    /**
     * Determine whether this is a runnable action
     * 
     * @return true if this is a runnable action
     */
    public boolean isRunnable() {
        // This returns true if at least one merged action is enabled and has code.
        for (MenuItem item : items) {
            if (item instanceof BaseAction) {
                BaseAction ba = (BaseAction) item;
                if (Enablement.test(ba.mEnablement) && ba.mAction != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Run this action, (if we're an action)
     */
    public void run() {
        // Every enabled action with code runs, across all plugins, in gather order. An exception
        // from one stops the rest.
        for (MenuItem item : items) {
            if (item instanceof BaseAction) {
                BaseAction ba = (BaseAction) item;
                if (Enablement.test(ba.mEnablement) && ba.mAction != null) {
                    ba.mAction.run();
                }
            }
        }
    }

    /**
     * Gather all menu item children under a given parent path from all active
     * {@link ActionPlugin}s
     * 
     * @param parentPath The parent path
     * @return The gathered menu items, sorted by {@link #compareTo(MenuItems)}
     */
    public static MenuItems[] gatherChildren(String parentPath, Predicate<MenuItem> predicate) {
        // Accumulate all the actions in a map
        HashMap<MenuKey, MenuItems> menuMap = new HashMap<>();
        for (ActionPlugin p : Y4.y4.plugins.getActionPlugins()) {
            RootMenu actions = p.getActions();
            // parentPath must begin at the root, e.g. "./Edit". Plugins lacking that menu are
            // skipped.
            MenuItem parent = actions.find(parentPath, true);
            if (parent != null) {
                // find with menu set to true returns only Menu instances, so the cast below holds.
                assert parent instanceof Menu : parentPath + "=" + parent;
                for (MenuItem a : ((Menu) parent).children) {
                    if (predicate == null || predicate.test(a)) {
                        // Items from different plugins with the same path and kind merge into one
                        // group. An action and a menu with the same path stay apart.
                        MenuKey key = new MenuKey(a);
                        MenuItems items = menuMap.get(key);
                        if (items == null) {
                            // The group takes its display name from the first item seen.
                            items = new MenuItems(key, a.name);
                            menuMap.put(key, items);
                        }
                        items.add(a);
                    }
                }
            }
        }
        // Sort them
        MenuItems[] menus = menuMap.values().toArray(new MenuItems[menuMap.size()]);
        // Sorting uses compareTo, so the HashMap's iteration order does not affect the result.
        Arrays.sort(menus);
        return menus;
    }

    /**
     * Gather all menu items with a given path and isMenu flag from all active
     * {@link ActionPlugin}s
     * 
     * @param path   The path to find
     * @param isMenu True to find a menu, false to find an action
     * @return A {@link MenuItems} aggregating all matching items, or null if
     *         nothing matched
     */
    public static MenuItems gather(String path, boolean isMenu, Predicate<MenuItem> predicate) {
        return gather(new MenuKey(path, isMenu), predicate);
    }

    /**
     * Gather all menu items with a given path and isMenu flag from all active
     * {@link ActionPlugin}s
     * 
     * @param key The path and isMenu flag to find
     * @return The gathered menu items, or null if nothing matched
     */
    public static MenuItems gather(MenuKey key, Predicate<MenuItem> predicate) {
        MenuItems found = null;
        for (ActionPlugin p : Y4.y4.plugins.getActionPlugins()) {
            RootMenu actions = p.getActions();

            MenuItem item = actions.find(key);
            // A null predicate accepts every item.
            if (item != null && (predicate == null || predicate.test(item))) {
                // The group is created lazily, so the result stays null when no plugin has a
                // match.
                if (found == null) {
                    found = new MenuItems(key, item.name);
                }
                found.add(item);
            }
        }
        return found;
    }

    /**
     * Return the icon resource name
     * 
     * @return The icon name
     */
    public String getIconName() {
        // The key path must start with "./", since toIconName strips two characters.
        return MenuItem.toIconName(key.path);
    }

    /**
     * Return all the reasons actions in this aggregated set are disabled
     * 
     * @return The reasons, if any
     */
    public String[] testEnablement() {
        ArrayList<String> r = new ArrayList<>();
        for (MenuItem item : items) {
            // Actions without a test contribute nothing. The result is an empty array, never null,
            // when every action is enabled.
            if (item instanceof BaseAction && ((BaseAction) item).mEnablement != null) {
                String err = ((BaseAction) item).mEnablement.test();
                if (err != null) {
                    r.add(err);
                }
            }
        }
        return r.toArray(new String[r.size()]);
    }

    /**
     * Get the primary hotkey for the this action, potentially taking into account
     * the one assigned in Hotkeys.
     * 
     * @param hotkeys The hotkeys
     * @return The hotkey, or null if no hotkey
     */
    public Keystroke getPrimaryHotkey(Hotkeys hotkeys) {
        // A hotkey assigned in Hotkeys for this path overrides every default keystroke.
        Keystroke hotkey = hotkeys.primaryKeyMap.get(key.path);
        if (hotkey != null) {
            return hotkey;
        }
        for (MenuItem item : items) {
            if (item instanceof BaseAction) {
                BaseAction action = (BaseAction) item;
                // The first default with a non-zero keycode wins. A zero keycode counts as no key.
                if ((action.mDefaultKeystroke != null) && action.mDefaultKeystroke.keycode != 0) {
                    return action.mDefaultKeystroke;
                }
            }
        }
        return null;
    }

    /**
     * Get the secondary/alternate hotkey for the this action, potentially taking
     * into account the one assigned in Hotkeys.
     * 
     * @param hotkeys The hotkeys
     * @return The hotkey, or null if no hotkey
     */
    public Keystroke getSecondaryHotkey(Hotkeys hotkeys) {
        return hotkeys.secondaryKeyMap.get(key.path);
    }

    /**
     * Return an action status suitable for a tool tip or status bar
     * 
     * @param hotkeys The hotkeys
     * @return The status line.
     */
    public String getStatus(Hotkeys hotkeys) {
        String disabledReason = null;
        Keystroke hotkey = hotkeys.primaryKeyMap.get(key.path);
        for (MenuItem item : items) {
            if (item instanceof BaseAction) {
                BaseAction action = (BaseAction) item;
                // While no usable hotkey is known, each action's default is tried in turn, so a
                // later action can supply one.
                if (hotkey == null || hotkey.keycode == 0) {
                    hotkey = action.mDefaultKeystroke;
                }
                // The first enabled action with a description decides the status and returns at
                // once.
                String err = action.mEnablement == null ? null : action.mEnablement.test();
                if (err == null) {
                    if (action.mDescription != null) {
                        if ((hotkey != null) && (hotkey.keycode != 0)) {
                            return action.mDescription + " (" + hotkey.toString() + ")";
                        }
                        return action.mDescription;
                    }
                } else if (disabledReason == null) {
                    // Only the first disabled reason is kept.
                    disabledReason = err;
                }
            }
        }
        // Fallback form is "name (hotkey): reason", with either part omitted when absent. The
        // extra 32 characters are only a capacity hint.
        StringBuilder sb = new StringBuilder(name.length() + (disabledReason == null ? 0 : disabledReason.length()) + 32);
        sb.append(name);
        if ((hotkey != null) && (hotkey.keycode != 0)) {
            sb.append(" (");
            sb.append(hotkey.toString());
            sb.append(")");
        }
        if (disabledReason != null) {
            sb.append(": ");
            sb.append(disabledReason);
        }
        return sb.toString();
    }

}
