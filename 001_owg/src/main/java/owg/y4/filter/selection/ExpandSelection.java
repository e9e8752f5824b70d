/*
 * Adds an Expand command to the selection menu (Shift+X) that applies the filter/separateDilation1
 * shader to the selection through SeparableSelectionEditBase. The action opens a canvas
 * transaction. It commits a DefloatEdit first when a floating layer exists, then commits the
 * dilation edit in the same transaction. Unlike Contract, it keeps the base class's edit rectangle
 * and extra shader parameters and has no options of its own. Both kernel factories return null.
 */
package owg.y4.filter.selection;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_X;

import owg.gl.shader.ShaderProgram;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.DefloatEdit;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class ExpandSelection extends SeparableSelectionFilterBase {
    
    public static final String NAME = "Expand";

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.selection, NAME)
        .order(2)
        .defaultKeystroke(SHIFT_MASK, VK_X)
        .enablement(()->testEnablement(canvasManager))
        .action(() -> {
            try (final CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                final Canvas canvas = t.getCanvas();
                if (canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
                
                t.commit(new SeparableSelectionEditBase<ExpandSelection>(canvas, this) {
        
                    @Override
                    protected float[] makeXKernel() { return null; }
        
                    @Override
                    protected float[] makeYKernel() { return null; }
        
                    @Override
                    protected ShaderProgram getShader() {
                        return workspace.shaders.get("transform2DTex2D.vert:filter/separateDilation1.frag");
                    }
                    
                });
            }
        });
    }

}
