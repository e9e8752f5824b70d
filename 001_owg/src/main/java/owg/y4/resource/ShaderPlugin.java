/*
 * Puts shader reloading in the menu. It is a ShaderManager built on the current GL context's
 * GL2GL3 view and the shaders folder under Y4.y4.dir, and its reload method is bound to one F3
 * menu action.
 */
package owg.y4.resource;

import static java.awt.event.KeyEvent.VK_F3;

import com.jogamp.opengl.GLContext;

import java.io.File;

import owg.gl.shader.ShaderManager;
import owg.y4.Y4;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.Plugin;

/** Adds menu option for reloading shaders. For development/debugging use only. */
public class ShaderPlugin extends ShaderManager implements ActionPlugin {

    protected final long id = Plugin.getNextID();

    public ShaderPlugin () {
        super(GLContext.getCurrentGL().getGL2GL3(), new File(Y4.y4.dir, "shaders"));
    }

    @Override public long getID () { return id; }

    RootMenu menu;
    @Override public RootMenu getActions () {

        // The menu is built on first request and then reused, so the action is created only once.
        if (menu == null) {
            menu = new RootMenu();
            new Action(menu.options, "Reload Shaders")
                .description("Reload shader programs (Debugging)")
                .defaultKeystroke(0, VK_F3)
                .order(900)
                .action(this::reload);
        }

        return menu;
    }

}
