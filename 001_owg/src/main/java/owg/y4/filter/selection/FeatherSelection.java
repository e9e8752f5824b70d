/*
 * Adds a Feather command to the selection menu (Shift+F) that convolves the selection with
 * Gaussian kernels in separate horizontal and vertical passes, using separateConvolution1 through
 * SeparableSelectionEditBase. The action opens a canvas transaction. It commits a DefloatEdit
 * first when a floating layer exists, then commits the feather edit in the same transaction.
 */
package owg.y4.filter.selection;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_F;

import owg.gl.shader.ShaderProgram;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.DefloatEdit;
import owg.y4.filter.GaussianBlur;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class FeatherSelection extends SeparableSelectionFilterBase {
    
    public static final String NAME = "Feather";

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.selection, NAME)
        .order(4)
        .defaultKeystroke(SHIFT_MASK, VK_F)
        .enablement(()->testEnablement(canvasManager))
        .action(() -> {
            try (final CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                final Canvas canvas = t.getCanvas();
                if (canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
                
                t.commit(new SeparableSelectionEditBase<FeatherSelection>(canvas, this) {
        
                    @Override
                    protected float[] makeXKernel() { return GaussianBlur.makeKernel(FeatherSelection.this.xSize); }
        
                    @Override
                    protected float[] makeYKernel() { return GaussianBlur.makeKernel(FeatherSelection.this.ySize); }
        
                    @Override
                    protected ShaderProgram getShader() {
                        return workspace.shaders.get("transform2DTex2D.vert:separateConvolution1.frag");
                    }
                });
            }
        });
    }

}
