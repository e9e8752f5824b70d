package owg.y4.menu;

import java.util.function.BooleanSupplier;
import java.util.function.Function;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.input.Keystroke;
import owg.y4.undo.CanvasEdit;
import owg.y4.undo.CanvasUndoManager;

/**
 * A menu item that actually does something.
 */
public class Action extends BaseAction {
    /**
     * Construct a new action.
     * 
     * @param parent The menu that owns this action
     * @param name   The name of the action
     */
    public Action(Menu parent, String name) {
        super(parent, name);
    }

    /**
     * Construct a new action.
     * 
     * @param root The root menu the action will appear in
     * @param std  The standard action template to use to add this action
     */
    public Action(RootMenu root, StandardAction std) {
        // getParent picks a menu inside the given root. The MenuItem constructor adds this action
        // to that menu's children, so the action sits at, e.g., "./View/Navigate/Left".
        super(std.getParent.apply(root), std.name);
        mDescription = std.description;
        // A keycode of 0 means the standard action has no default key, so mDefaultKeystroke stays
        // null (SELECT_NONE is one such).
        if (std.defaultKeycode != 0) {
            mDefaultKeystroke = new Keystroke(std.defaultModifierMask, std.defaultKeycode);
        }
        mOrder = std.order;
    }

    /**
     * Register the code to run when this action is invoked.
     * 
     * @param action The code to run
     * @return this
     */
    public Action action(Runnable action) {
        this.mAction = action;
        return this;
    }

    /**
     * Like {@link #action(Runnable)} but the action performs an edit in a
     * {@link CanvasUndoManager.CanvasTransaction}
     * 
     * @param canvasManager   The canvas manager for the edits
     * @param transactionCode Code to generate and return the edit
     * @return this
     */
    public Action transaction(CanvasManager canvasManager, Function<Canvas, CanvasEdit> transactionCode) {
        this.mAction = () -> {
            // The transaction is closed even when transactionCode throws. commit is reached only
            // if transactionCode returns.
            try (CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                t.commit(transactionCode.apply(t.getCanvas()));
            } catch (Throwable e) {
                // sneakyThrow never returns. The throw keyword only satisfies the compiler, so
                // checked exceptions from the edit, commit or close leave the Runnable unwrapped.
                throw sneakyThrow(e);
            }
        };
        return this;
    }

    /**
     * Set the description
     * 
     * @param description The description.
     * @return this
     */
    public Action description(String description) {
        this.mDescription = description;
        return this;
    }

    /**
     * Set this action's default keystroke
     * 
     * @param modifierMask The modifier mask
     * @param keycode      The keycode
     * @return this
     */
    public Action defaultKeystroke(int modifierMask, int keycode) {
        this.mDefaultKeystroke = new Keystroke(modifierMask, keycode);
        return this;
    }

    /**
     * Set this action's {@link Enablement} test
     * 
     * @param enablement The test
     * @return this
     */
    public Action enablement(Enablement enablement) {
        this.mEnablement = enablement;
        return this;
    }

    /**
     * Set this action's relative order in the menu. Actions with the same order
     * value will be sorted by path.
     * 
     * @param order The order, or 0 for don't care
     * @return this
     */
    public Action order(double order) {
        this.mOrder = order;
        return this;
    }

    /**
     * Register a supplier of a boolean state for this menu item
     * 
     * @param state The state supplier
     * @return this
     */
    public Action checkbox(BooleanSupplier state) {
        this.mCheckbox = state;
        return this;
    }

    /**
     * Rethrow any throwable, checked or not, without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as it is,
        // without being wrapped.
        throw (T) thrown;
    }

}
