/*
 * Navigation tool that moves the canvas view without editing it. Primary-button drags pan by being
 * handed to the base class as middle-button drags, while the right button rotates, zooms with Ctrl
 * or moves with Shift. Each update writes the canvas name, size, zoom and rotation to the status
 * bar and shows the hand cursor.
 */
package owg.y4.tool.space;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import owg.bastardgui.HCard;
import owg.bastardgui.HComponent;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.WindowDragFunction;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.EditSettings;

public class HandTool extends ToolImpl{
	/**
	 * Shared with ZoomTool for the status-bar rotation, printed with one decimal place, e.g. 12.34
	 * becomes "12.3".
	 */
	public static final DecimalFormat angleFormat = new DecimalFormat("0.0");
	
	@Override protected boolean hasCtrlDropper(){return false;}
	
	public final Workspace workspace;
	public HandTool() {
		workspace = require(Workspace.class);
	}
	
	@Override
	public EditSettings getSettings(){
		return null;
	}

	@Override
	public double getToolOrder(){
		return 0;
	}

	@Override
	public int getMaxConfigs() {
		return 1;
	}
	
	@Override
	public HComponent createOptions(BastardGUI gui){
		HCard card = new HCard(gui.root);
		
		return card;
	}
	
	@Override
	public WindowDragFunction getWindowDragFunction(int button, int modifiers) {
		// The primary button pans the view like the middle button does
		if (button == MouseEvent.BUTTON1) {
			button = MouseEvent.BUTTON2;
		} else if (button == MouseEvent.BUTTON3) {if (modifiers == 0) return WindowDragFunction.ROTATE; else if (modifiers == KeyEvent.CTRL_MASK) return  WindowDragFunction.ZOOM; else if (modifiers == KeyEvent.SHIFT_MASK) return WindowDragFunction.MOVE;}
		
		// Modifiers are compared for equality, so a right-button drag with Ctrl and Shift together
		// falls through to the base mapping, as do the other buttons.
		return super.getWindowDragFunction(button, modifiers);
	}
	
	@Override
	public boolean adjustParameter(int parameter, int steps){
		return false;
	}
	
	@Override
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse){
		CanvasGUI.CanvasGUISettings settings = canvasGUI.getGUISettings();
		
		// Zoom levels of zero or more print as level+1, so zoom 2 reads "3x"; negative levels
		// print as a power-of-two fraction, so zoom -3 reads "1/8x".
		workspace.statusBar.text = canvasGUI.getName() + " ("+canvas.getWidth()+"x"+canvas.getHeight()+") " + ((settings.zoom >= 0)?(settings.zoom+1):("1/"+((int)Math.pow(2,-settings.zoom)))) + "x" + ", r="+angleFormat.format(settings.angle);
		
		workspace.cursor = workspace.skin.cursors.get("hand");
	}
	
	@Override
	public String toString(){return "Hand Tool";}
}
