/*
 * Eye-dropper tool with no settings, no options, no adjustable parameters and a single config.
 * Each update writes the cursor position to the status bar and lets the Dropper plugin sample and
 * apply the colour. When the sample is valid, its hex value is appended to the status text.
 */
package owg.y4.tool.paint;

import owg.bastardgui.HComponent;
import owg.bastardgui.HEmpty;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.EditSettings;

public class DropperTool extends ToolImpl {
    public final Dropper dropper = require(Dropper.class);
    
    @Override
    protected boolean hasCtrlDropper() { return true; }
    
    @Override
    public EditSettings getSettings() {
        return null;
    }
    
    @Override
    public HComponent createOptions(BastardGUI gui) {
        return new HEmpty(gui.root); // no useful options
    }
    
    @Override
    public double getToolOrder() {
        return 2d;
    }
    
    @Override
    public String toString() {
        return "Eye Dropper";
    }
    
    @Override
    public int getMaxConfigs() {
        return 1;
    }
    
    @Override
    public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
        canvasGUI.workspace.statusBar.cursor(canvasGUI, localMouse);
        dropper.update(canvasGUI, localMouse);
        // statusBar.cursor runs first, so the hex value is appended after the text it writes.
        if(dropper.valid)
            canvasGUI.workspace.statusBar.text += " = " + RGB.toHex(dropper.colorF);
    }
    
    @Override
    public boolean adjustParameter(int parameter, int steps) {
        return false; // no parameters
    }
}
