/*
 * Filter settings plus a menu command (Ctrl+Alt+C) that replaces the selection with one color
 * channel of the active layer. channel picks red, green, blue or alpha, with alpha as the default.
 * The action passes a factory to the canvas manager's transaction that builds a
 * SelectionFromChannelEdit from this instance.
 */
package owg.y4.filter.selection;

import static java.awt.event.InputEvent.ALT_MASK;
import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.KeyEvent.VK_C;

import owg.gl.texture.TexSwizzle;
import owg.y4.canvas.CanvasManager;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

/** Selects based on a single color channel of the active layer */
public class SelectionFromChannel extends FilterImpl {
    
    public static final String NAME = "From Channel";

    public enum Channel {
        RED(TexSwizzle.SMC.RED),
        GREEN(TexSwizzle.SMC.GREEN),
        BLUE(TexSwizzle.SMC.BLUE),
        ALPHA(TexSwizzle.SMC.ALPHA);
        
        /**
         * Swizzle source that the edit copies into all four texture channels while drawing.
         */
        public final TexSwizzle.SMC mask;
        
        private Channel(TexSwizzle.SMC mask) {
            this.mask = mask;
        }
    }
    
    public Channel channel = Channel.ALPHA;
    
    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.selection, NAME)
        .order(10)
        .defaultKeystroke(CTRL_MASK|ALT_MASK, VK_C)
        .enablement(canvasManager::ensureCanvasEditable)
        .transaction(canvasManager, (c)->new SelectionFromChannelEdit(c, this));
    }

}
