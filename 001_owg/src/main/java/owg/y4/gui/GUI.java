package owg.y4.gui;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.Disposable;
import owg.y4.plugins.GUIPlugin;

/**
 * A {@link GUI} is an object that gets updated every frame and renders to the screen.
 */
public interface GUI extends Disposable {
    /**
     * @return the {@link GUIPlugin} associated with this {@link GUI }
     */
    GUIPlugin getPlugin();

    /**
     * Updates this {@link GUI}.
     * @param parentTransform the parent transform
     * @param parentLocation the desktop-space location corresponding to the parent transform
     * @param desktopSize the desktop-space size of the desktop
     */
    void update(
            Transform2D parentTransform,
            Vec2D parentLocation,
            Vec2D desktopSize
    );

    /**
     * Renders this {@link GUI}.
     * @param parentTransform the parent transform
     * @param parentLocation the desktop-space location corresponding to the parent transform
     */
    void render(
            Transform2D parentTransform,
            Vec2D parentLocation
    );

    /**
     * Determine if the {@link GUI} should get character input, or even get use over arrow keys and similar inputs.
     * @param modifierMask the current modifier mask
     * @param keycode the keycode for a binding being triggered
     * @return {@code true} if the GUI can consume some of the keycode and/or modifier mask inputs
     *         {@code false} to send character inputs to other tools
     */
    default boolean consumesCharacterInput(final int modifierMask, final int keycode) { return false; }

    /**
     * Called when the {@link GUI} is no longer hovered over the cursor.
     *
     * <p>This is optional. {@link GUI}s are not required to respond in any way to this method.
     */
    default void unhover() { }

    /**
     * Called when the {@link GUI} no longer uses the keyboard.
     *
     * <p>This is optional. {@link GUI}s are not required to respond in any way to this method.
     */
    default void unfocus() { }

    /**
     * @return {@code true} if this {@link GUI} can have the mouse unhovered
     */
    default boolean canUnhover() { return true; }
}
