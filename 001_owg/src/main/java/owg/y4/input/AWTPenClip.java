/*
 * Caches the component's screen position and size for jpen and refreshes them from component
 * listeners, so reads do not query AWT each time. Reads and refreshes both lock the clip instance.
 */
package owg.y4.input;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;

import jpen.owner.PenClip;

/** Pen clip for AWT.
 *  Keeps its size and position in sync with the AWT component.
 */
public class AWTPenClip implements PenClip {
	
	/** Pen clip for AWT.
	 *  The given component must be contained in the given window.
	 */
	public AWTPenClip(Window window, Component component) {
		this.component = component;
				
		// getLocationOnScreen throws IllegalComponentStateException when the component is not
		// showing, so the clip must be built after the component is on screen.
		loc = component.getLocationOnScreen();
		dim = component.getSize();
		
		ComponentAdapter ca = new ComponentAdapter() {
    			
    			@Override public void componentMoved(ComponentEvent e) {
    				synchronized (AWTPenClip.this) {
    					loc = component.getLocationOnScreen();
    				}
    			}
	    		
	    		@Override public void componentResized(ComponentEvent e) {
    				synchronized (AWTPenClip.this) {
	    	    			dim = component.getSize();
	    	    		}
		    	}
	    		
	    		@Override public void componentShown(ComponentEvent e) {
	    			synchronized (AWTPenClip.this) {
	    				loc = component.getLocationOnScreen();
					dim = component.getSize();
	    			}
	    		}
	    };
	    
		component.addComponentListener(ca);
		// Also registered on the window, because moving the window changes the component's screen
		// location without a move event on the component.
		window.addComponentListener(ca);
	}
	
	public final Component component;
	
	protected Point loc;
	protected Dimension dim;
	
	@Override public void evalLocationOnScreen(Point pointOnScreen) {
		synchronized (AWTPenClip.this) {
			pointOnScreen.setLocation(loc.x, loc.y);
		}
	}
	
	@Override public boolean contains(Point2D.Float point) {
		synchronized (AWTPenClip.this) {
			// Points are relative to the component: for a 200x100 component, (199.5, 0) is inside
			// and (200, 0) is not.
			return point.x >= 0f && point.y >= 0f && point.x < dim.getWidth() && point.y < dim.getHeight();
		}
	}

}
