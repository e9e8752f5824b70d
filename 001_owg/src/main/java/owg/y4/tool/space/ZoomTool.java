/*
 * Zooms the view in steps while keeping the canvas point under the mouse in place. On each update,
 * a left-button press adds a zoom step and a right-button press removes one. While either button
 * is held, the offset between the view position and the mouse's desktop point is kept in dragDiff
 * and used to place the view. Releasing both buttons clears that offset.
 */
package owg.y4.tool.space;

import java.awt.event.MouseEvent;

import owg.bastardgui.HCard;
import owg.bastardgui.HComponent;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.EditSettings;

public class ZoomTool extends ToolImpl{
	@Override protected boolean hasCtrlDropper(){return false;}
	public final Workspace workspace;
	public ZoomTool() {
		workspace = require(Workspace.class);
	}
	
	@Override
	public EditSettings getSettings(){
		return null;
	}

	@Override
	public double getToolOrder(){
		return 1;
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
	public boolean adjustParameter(int parameter, int steps){
		return false;
	}
	
	// Bits of the mouse buttons currently held for zooming
	int dragMask = 0;
	// Offset from the mouse position to the view position, kept while dragging
	Vec2D dragDiff = null;
	
	@Override
	public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse){
		CanvasGUI.CanvasGUISettings settings = canvasGUI.getGUISettings();
		
		workspace.statusBar.text = canvasGUI.getName() + " ("+canvas.getWidth()+"x"+canvas.getHeight()+") " + ((settings.zoom >= 0)?(settings.zoom+1):("1/"+((int)Math.pow(2,-settings.zoom)))) + "x" + ", r="+HandTool.angleFormat.format(settings.angle);
		
		workspace.cursor = workspace.skin.cursors.get("zoom");
		
		// Net zoom steps for this update; a left and a right press in the same update cancel to
		// zero.
		int z = 0;
		if (workspace.mouse.pressing(MouseEvent.BUTTON1)){dragMask |= 0x10; z++;}
		if (workspace.mouse.pressing(MouseEvent.BUTTON3)){dragMask |= 0x4; z--;}
		
		if (dragMask != 0){
			double oldScale = canvasGUI.getScale();
			
			double h = Trig.cos(settings.angle), v = -Trig.sin(settings.angle);
			Vec2D x = new Vec2D(h,v);
			Vec2D y = x.orthogonaledRev();
			
			// Mouse offset from the canvas centre in view units, e.g. a 200x100 canvas, mouse at
			// (150,50) and scale 2 give (100,0).
			Vec2D windowMouse = localMouse.added(-canvas.getWidth()/2.0, -canvas.getHeight()/2.0).multd(oldScale);
			
			Vec2D desktopMouse = settings.location.position.maded(x, windowMouse.x).maded(y, windowMouse.y);
			
			// Captured only on the first update of a drag, so later updates place the view
			// relative to that starting offset.
			if (dragDiff == null) dragDiff = settings.location.position.subbed(desktopMouse);
			
			if (z != 0){
				settings.zoom += z;
				canvasGUI.constrainScale();
				// Scaling the stored offset by the new/old scale ratio keeps the same canvas point
				// under the mouse, e.g. an offset of (10,0) with the scale going from 2 to 1
				// becomes (5,0).
				dragDiff = dragDiff.multd(canvasGUI.getScale()/oldScale);
			}
			
			Vec2D loc = desktopMouse.added(dragDiff);
			
			settings.setLocation(new GUILocation(loc.rounded()));
		}
		if (workspace.mouse.releasing(MouseEvent.BUTTON1)){dragMask &= ~0x10;}
		if (workspace.mouse.releasing(MouseEvent.BUTTON3)){dragMask &= ~0x4;}
		// With no button left held, the offset is dropped so the next press captures a fresh one.
		if (dragMask == 0){dragDiff = null;}
	}
	
	@Override
	public String toString(){return "Zoom Tool";}
}
