package owg.y4.menu;

import java.util.function.BooleanSupplier;

import owg.y4.input.Keystroke;

/**
 * The base class for {@link Action}
 */
public class BaseAction extends MenuItem {
    /**
     * Construct a new action
     * 
     * @param parent The menu that owns this action
     * @param name   The name of the action
     */
    public BaseAction(Menu parent, String name) {
        // The MenuItem constructor derives the path and registers this action in parent's
        // children, so parent must not be null; only a RootMenu may have none.
        super(parent, name);
    }

    
    /**
     * The code that runs when the menu item is invoked.
     */
    public Runnable mAction;

    /**
     * The human-readable description of the menu item
     */
    public String mDescription;

    /**
     * The default keystroke for the action, if any
     */
    public Keystroke mDefaultKeystroke;

    /**
     * The condition for the action to be enabled (activated)
     */
    public Enablement mEnablement;

    /**
     * An query that tells the UI whether this action should appear ticked (checkbox
     * style)
     */
    public BooleanSupplier mCheckbox;

   
}
