/*
 * Turns AWT mouse events on the pen owner's component into jpen pen events. Each handled event
 * first schedules an X/Y level event; presses, releases and wheel turns then schedule button and
 * scroll events on the pen manager. Every handler drops its event while the device is paused by
 * its provider or disabled. Wheel motion is summed into scrollAccumulator and reported only in
 * whole steps.
 */
package owg.y4.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;

import jpen.PButton;
import jpen.PLevel;
import jpen.PScroll;
import jpen.provider.AbstractPenDevice;

public class AWTMouseDevice extends AbstractPenDevice implements MouseListener, MouseMotionListener, MouseWheelListener {
	
	public static final String NAME = "Mouse";
	
	protected double scrollAccumulator = 0;
	/**
	 * Written by setPaused and read by every handler; volatile makes the write visible to the AWT
	 * event thread.
	 */
	protected volatile boolean paused = false;

	protected AWTMouseDevice(AWTPenProvider provider) {
		super(provider);
		provider.owner.component.addMouseListener(this);
		provider.owner.component.addMouseMotionListener(this);
		provider.owner.component.addMouseWheelListener(this);
		setEnabled(true);
	}

	@Override
	public String getName() {
		return NAME;
	}
	@Override
	public void mouseClicked(MouseEvent e) {
	}
	@Override
	public void mouseEntered(MouseEvent e) {
		if(paused || !getEnabled()) return;
		move(e);
	}
	@Override
	public void mouseExited(MouseEvent e) {
		if(paused || !getEnabled()) return;
		move(e);		
	}
	/**
	 * Buttons 1 to 3 map to LEFT, CENTER and RIGHT, and higher buttons count up from CUSTOM, so
	 * button 4 gives CUSTOM.ordinal() and button 5 gives CUSTOM.ordinal()+1; button 0 or less
	 * throws.
	 */
	protected int getButtonType(int button) {	
		if(button == MouseEvent.BUTTON1) return PButton.Type.LEFT.ordinal();
		if(button == MouseEvent.BUTTON2) return PButton.Type.CENTER.ordinal();
		if(button == MouseEvent.BUTTON3) return PButton.Type.RIGHT.ordinal();
		if(button <= MouseEvent.BUTTON3) throw new IllegalArgumentException("Invalid button: "+button);
		return button - MouseEvent.BUTTON3-1 + PButton.Type.CUSTOM.ordinal();
	}
	public void mousePressed(MouseEvent e) {
		if(paused || !getEnabled()) return;
		// The position is scheduled before the button event, so the pen manager has the press
		// location when the button changes.
		move(e);
		
		getPenManager().scheduleButtonEvent(this, when(e), 
				new PButton(getButtonType(e.getButton()), true));
	}
	public void mouseReleased(MouseEvent e) {
		if(paused || !getEnabled()) return;
		move(e);
		getPenManager().scheduleButtonEvent(this, when(e), 
				new PButton(getButtonType(e.getButton()), false));
	}
	public void mouseMoved(MouseEvent e) {
		if(paused || !getEnabled()) return;
		move(e);
	}
	public void mouseDragged(MouseEvent e) {
		if(paused || !getEnabled()) return;
		move(e);
	}
	public void mouseWheelMoved(MouseWheelEvent e) {
		if(paused || !getEnabled()) return;
		move(e);
		scroll(e);
	}
	
	protected void move(MouseEvent e){
		getPenManager().scheduleLevelEvent(this, 
				when(e), 
				Arrays.asList(
						new PLevel(PLevel.Type.X, e.getX()),
						new PLevel(PLevel.Type.Y, e.getY())
						), 
				false
				);
	}
	
	protected void scroll(MouseWheelEvent e){
		
		double rotation = e.getPreciseWheelRotation();
		
		// The accumulator moves opposite to the wheel rotation, so positive rotation counts toward
		// DOWN and negative rotation toward UP.
		scrollAccumulator -= rotation;// TODO Y inverted?

		// Only whole steps are sent: rotations of -0.4 then -0.7 bring the sum to 1.1, which sends
		// UP 1 and keeps about 0.1.
		if(scrollAccumulator <= -1.){
			getPenManager().scheduleScrollEvent(
					this, 
					when(e),
					new PScroll(
							PScroll.Type.DOWN.ordinal(), 
							(int) -scrollAccumulator));
			
			// The remainder keeps its sign, so -1.5 leaves -0.5 toward the next DOWN step.
			scrollAccumulator %= 1;
		}
		else if(scrollAccumulator >= 1.){
			getPenManager().scheduleScrollEvent(
					this, 
					when(e),
					new PScroll(
							PScroll.Type.UP.ordinal(), 
							(int) scrollAccumulator));
			
			scrollAccumulator %= 1;
		}
	}
	
	protected long when(MouseEvent e){
		return e.getWhen();
	}

	public void setPaused(boolean b) {
		paused  = b;		
	}

}
