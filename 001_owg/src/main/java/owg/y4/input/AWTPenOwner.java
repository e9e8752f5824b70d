package owg.y4.input;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Arrays;
import java.util.Collection;

import jpen.PenEvent;
import jpen.PenProvider;
import jpen.owner.PenClip;
import jpen.owner.PenOwner;
import jpen.provider.osx.CocoaProvider;
import jpen.provider.wintab.WintabProvider;
import jpen.provider.xinput.XinputProvider;

/** Custom pen owner for AWT.
 * 
 * Create one per Component.
 * Pen manager will be paused if there's no interaction with the component or if the owner's window has no focus.
 * Pen clip is constructed and assigned to the component.
 * 
 * Register a PenListener to a jpen.PenManager that will use this pen owner to get pen events:
 * @code
 * 	AWTPenOwner penOwner = new AWTPenOwner(component);
 * 	PenManager pen = new PenManager(penOwner);
 * 	pen.pen.addListener(listener);
 * @endcode
 */
public class AWTPenOwner extends MouseAdapter implements PenOwner, WindowFocusListener {
	
	/** The owning window is found by walking up the component's parents.
	*/
	public AWTPenOwner(Component component) {
		this.component = component;
		
		
		window = getWindow(component);

		focused = window.isFocused();
		buttons = 0;
		component.addMouseListener(this);
		component.addMouseMotionListener(this);
		window.addWindowFocusListener(this);
		
		penClip = new AWTPenClip(window, component);
	}
	
	public final Component component;
	protected final Window window;
	protected final AWTPenClip penClip;
	
	protected PenManagerHandle penManagerHandle = null;
	protected boolean focused;
	protected boolean inside;
	protected int buttons;
	
	
	/**
	 * Walks up the parents until it finds a Window. A component with no Window ancestor reaches
	 * null and fails.
	 */
	protected Window getWindow(Component component) {
		if(component instanceof Window) return (Window)component;
		return getWindow(component.getParent());
	}
	
	@Override public void windowGainedFocus(WindowEvent event) {
		focused = true;
		unpause();
	}
	/**
	 * Losing focus clears held buttons and the inside flag, so no drag survives the focus change.
	 */
	@Override public void windowLostFocus(WindowEvent event) {
		focused = false;
		inside = false;
		buttons = 0;
		pause();
	}
	
	@Override public void mouseMoved(MouseEvent event) {
		inside = true;
		unpause();
	}
	@Override public void mouseEntered(MouseEvent event) {
		inside = true;
		unpause();
	}
	
	/**
	 * While a button is still held, leaving the component keeps events flowing so a drag can
	 * continue outside.
	 */
	@Override public void mouseExited(MouseEvent event) {
		inside = false;
		if(buttons == 0) {
			pause();
		}
	}
	@Override public void mousePressed(MouseEvent event) {
		focused = true;
		inside = true;
		// Each AWT button number gets its own bit: BUTTON1 uses bit 0 and BUTTON3 uses bit 2.
		buttons |= 1 << (event.getButton() - 1);
		unpause();
	}
	@Override public void mouseReleased(MouseEvent event) {
		buttons &= ~(1 << (event.getButton() - 1));
		if(buttons == 0) {
			if(!inside) {
				pause();
			}// else moved mouse again and pen manager already was unpaused.
		}
	}
	
	@Override public Collection<PenProvider.Constructor> getPenProviderConstructors(){
		return Arrays.asList(
				new AWTPenProvider.Constructor(),
				new XinputProvider.Constructor(),
            new WintabProvider.Constructor(),
            new CocoaProvider.Constructor()
        );
    }
    
	@Override public void setPenManagerHandle(PenManagerHandle penManagerHandle){
        this.penManagerHandle = penManagerHandle;
        // Starts unpaused only if the window already had focus.
        if(focused) unpause();
	}
    
	@Override public void dispose(){
        component.removeMouseListener(this);
        component.removeMouseMotionListener(this);
        window.removeWindowFocusListener(this);
        penManagerHandle.setPenManagerPaused(true);
	}
	
	@Override public PenClip getPenClip() {
		return penClip;
	}

	protected final void unpause(){
		penManagerHandle.setPenManagerPaused(false);
	}
	protected final void pause(){
		penManagerHandle.setPenManagerPaused(true);
	}

	@Override public Object evalPenEventTag(PenEvent ev){
		return null;
	}

	@Override public boolean enforceSinglePenManager(){
		return false;
	}

	@Override public boolean isDraggingOut(){
		return true;
	}

}
