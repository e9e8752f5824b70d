/*
 * Adds a Contract command to the selection menu (Shift+C) that runs the filter/separateErosion1
 * shader over the selection in separate horizontal and vertical passes through
 * SeparableSelectionEditBase. The action opens one canvas transaction. It commits a DefloatEdit
 * first if a floating layer exists, then commits the erosion edit in the same transaction. The
 * edit reads the Eat Borders option from currentSettings and passes per-pass "clamps" bounds to
 * the shader, which depend on whether the selection touches the canvas edges.
 */
package owg.y4.filter.selection;

import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_C;

import java.awt.Rectangle;
import java.util.ArrayList;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HSizedGrid;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.ShaderParameter;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.DefloatEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class ContractSelection extends SeparableSelectionFilterBase {
    
    public static final String NAME = "Contract";
    
    /**
     * When true, addExtraParams passes the wide clamps -1, -1, 2, 2 on both passes instead of the
     * edge-dependent ones; the checkbox writes it on the edit's currentSettings.
     */
    public boolean eatBorders = false;

    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void getActions(CanvasManager canvasManager, RootMenu menu) {
        new Action(menu.selection, NAME)
        .order(3)
        .defaultKeystroke(SHIFT_MASK, VK_C)
        .enablement(()->testEnablement(canvasManager))
        .action(() -> {
            try (final CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
                final Canvas canvas = t.getCanvas();
                // The defloat goes into the same transaction and lands before the erosion edit is
                // built and committed.
                if (canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
                
                t.commit(new SeparableSelectionEditBase<ContractSelection>(canvas, this) {
                    
                    @Override
                    public Rectangle getEditRect() {
                        // The edit area is the selection bounds, the same rectangle the clamps
                        // below are computed from.
                        return selectedBounds;
                    }
    
                    @Override
                    protected float[] makeXKernel() { return null; }
    
                    @Override
                    protected float[] makeYKernel() { return null; }
    
                    @Override
                    protected ShaderProgram getShader() {
                        return workspace.shaders.get("transform2DTex2D.vert:filter/separateErosion1.frag");
                    }
                    
                    @Override
                    protected void addExtraParams(ArrayList<ShaderParameter> params, boolean vertical) {
                        // Eat Borders or a floating layer gives the same clamps on both axes; -1
                        // and 2 lie outside the 0 to 1 texture range.
                        if (currentSettings.eatBorders || canvas.hasFloatingLayer()) {
                            // clamps Vec4: frontMin, backMin, frontMax, backMax
                            params.add(ShaderUniform.float4("clamps", -1, -1, 2, 2));
                        } else if (vertical) {
                            // Vertical pass: the low bound is tightened only when the selection's
                            // bottom reaches the canvas height, and the high bound only when its
                            // top is row 0, the reverse of the horizontal mapping. Example: height
                            // 100 on the bottom edge gives 0.5 / 100 = 0.005, half a texel.
                            params.add(ShaderUniform.float4("clamps",
                                    selectedBounds.y + selectedBounds.height == canvas.getHeight()
                                       ? 0.5f / selectedBounds.height : -1,
                                    -1,
                                    selectedBounds.y == 0
                                        ? 1 - 0.5f / selectedBounds.height : 2,
                                    2
                            ));
                        } else {
                            // Horizontal pass: a selection starting at x 0 with width 200 gets a
                            // low bound of 0.5 / 200 = 0.0025, and one ending at the canvas width
                            // gets a high bound of 1 - 0.0025 = 0.9975; edges off the canvas
                            // border keep -1 and 2.
                            params.add(ShaderUniform.float4("clamps", 
                                    selectedBounds.x == 0 
                                    ? 0.5f / selectedBounds.width : -1,
                                    -1,
                                    selectedBounds.x + selectedBounds.width == canvas.getWidth()
                                        ? 1 - 0.5f / selectedBounds.width : 2,
                                    2
                            ));
                        }
                    }
    
                    @Override
                    public HComponent createEditOptions(BastardGUI gui) {
                        // Three columns, and rows for the checkbox plus the inherited basic
                        // options. The checkbox spans all of row 0, and y then hands row 1 onward
                        // to createBasicOptions.
                        final HSizedGrid grid = new HSizedGrid(gui.root, 3, 1 + getBasicOptionsHeight());
                        grid.xWeights[1] = 1;
                        int y = 0;
                        
                        grid.add(new HCheckButton(gui.root, "Eat Borders") {
        
                            @Override
                            public boolean setChecked(boolean checked) {
                                // Changes only the clone held by the edit, then calls
                                // settingsChanged so the base edit can react.
                                currentSettings.eatBorders = checked;
                                settingsChanged();
                                return true;
                            }
        
                            @Override
                            public boolean isChecked() {
                                return currentSettings.eatBorders;
                            }
        
                        }, 0, y++, 3, 1);
        
                        createBasicOptions(gui, grid, y);
                        return grid;
                    }
                    
                });
            }
        });
    }

}
