package owg.y4.menu;

import java.util.ArrayList;

/**
 * A menu, which may have actions and/or other menus as children
 */
public class Menu extends MenuItem {

    /**
     * The list of this menu's descendants
     */
    public final ArrayList<MenuItem> children = new ArrayList<>();

    /**
     * The menu's mnemonic, or the NUL character if none
     */
    public char mnemonic;

    /**
     * Construct a new menu.
     * 
     * @param parent The menu that owns this one, or null for the root menu.
     * @param name   The name of the menu
     */
    public Menu(Menu parent, String name) {
        // '\0' means no mnemonic. MenuItems.add treats 0 as unset and takes a later item's
        // mnemonic instead.
        this(parent, name, '\0');
    }

    /**
     * Construct a new menu.
     * 
     * @param parent The menu that owns this one, or null for the root menu.
     * @param name   The name of the menu
     * @param order  The order of the menu, if not zero - positive values go to the
     *               right. Negative values go leftwards.
     */
    public Menu(Menu parent, String name, double order) {
        this(parent, name, '\0', order);
    }

    /**
     * Construct a new menu.
     * 
     * @param parent   The menu that owns this one, or null for the root menu.
     * @param name     The name of the menu
     * @param mnemonic The menu's mnemonic, or the NUL character if none
     */
    public Menu(Menu parent, String name, char mnemonic) {
        // Order 0 is the neutral position. MenuItems sorts groups by their lowest order, then by
        // path.
        this(parent, name, mnemonic, 0);
    }

    /**
     * Construct a new menu.
     * 
     * @param parent   The menu that owns this one, or null for the root menu.
     * @param name     The name of the menu
     * @param mnemonic The menu's mnemonic, or the NUL character if none
     * @param order    The order of the menu, if not zero - positive values go to
     *                 the right. Negative values go leftwards.
     */
    public Menu(Menu parent, String name, char mnemonic, double order) {
        super(parent, name);
        this.mnemonic = mnemonic;
        // The super constructor has already added this menu to parent's children, so the fields
        // are set after registration. Nothing reads them until sorting.
        this.mOrder = order;
    }

}
