/*
 * Shows a canvas GUI on the desktop at a centre position, rotation angle and zoom step held in its
 * GUI settings, and turns desktop mouse input into moving, rotating and zooming. update first
 * applies wheel zoom about the cursor, then advances any drag under way, may start a new drag on a
 * button press and ends it on release, and finally builds the desktop-to-canvas transform and the
 * canvas-space mouse position handed to the GUI. render repeats the same translate, rotate, scale
 * order, so drawing lines up with the hit-testing in hover and update.
 */
package owg.y4.canvas;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Modulo;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.input.Mouse;
import owg.y4.tool.ActiveEdit;

/**A {@link FloatingFrame} used to display a canvas on the
 * {@link Workspace} desktop.
 * 
 * @see CanvasGUI */
public class CanvasFrame extends DisposableImpl implements FloatingFrame {
	public final Workspace workspace;
	public final CanvasGUI gui;
	
	/** This class contains properties necessary for rotating and moving Canvas
	 * Frames. */
	public static class DragState {
		/**
		 * Only releasing this button ends the drag; other buttons pressed meanwhile are ignored.
		 */
		public final int dragButton;
		
		/** The location of the mouse at the time the drag began. */
		public Vec2D dragMouse;
		
		/** The initial position of the Canvas Frame's center. */
		public Vec2D dragPos;
		
		/** The initial rotation of the moved/dragged Canvas Frame. */
		public final double dragAngle;
		
		/** The initial zoom of the moved/dragged Canvas Frame. */
		public final int dragZoom;
		
		/**
		 * Chosen by the active tool for the pressed button and modifiers, and selects which branch
		 * of update moves the frame.
		 */
		public final WindowDragFunction dragFunc;
		
		public DragState(
			int dragButton,
			Vec2D dragMouse,
			Vec2D dragPos,
			double dragAngle,
			int dragZoom,
			WindowDragFunction dragFunc
		) {
			this.dragButton = dragButton;
			this.dragMouse = dragMouse;
			this.dragPos = dragPos;
			this.dragAngle = dragAngle;
			this.dragZoom = dragZoom;
			this.dragFunc = dragFunc;
		}
	}
	
	/** The current Canvas drag state. */
	protected DragState windowDrag;
	
	/** The time that the last press event was fired. */
	protected long lastPressTime = Long.MIN_VALUE;
	
	/** The modifier mask of the last press event. */
	protected int lastPressModifiers = 0;
	
	/** The button for the last press event. */
	protected int lastPressButton = 0;
	
	/**
	 * Binding this frame's disposal to the GUI means disposing the GUI also disposes the frame.
	 */
	public CanvasFrame(CanvasGUI gui) {
		this.workspace = gui.workspace;
		this.gui = gui;
		this.gui.bindDisposal(this);
	}
	
	@Override
	public CanvasGUI getContent() {
		return this.gui;
	}
	
	@Override
	public boolean hover(Vec2D desktopSize, Vec2D desktopMouse) {
		CanvasGUI.CanvasGUISettings s = this.gui.getGUISettings();
		// The offset from the frame centre is projected onto the rotated axes, giving coordinates
		// in the unrotated frame centred on zero.
		Vec2D offset = desktopMouse.subbed(s.location.position);
		Vec2D
			x = new Vec2D(Trig.cos(s.angle), -Trig.sin(s.angle)),
			y = x.orthogonaled().reversed();
		double dx = offset.dot(x), dy = offset.dot(y);
		double scale = this.gui.getScale();
		double width = scale*this.gui.canvas.getWidth();
		double height = scale*this.gui.canvas.getHeight();
		ActiveEdit activeEdit = this.gui.canvas.undoMan.getActiveEdit();
		// Because && binds tighter than ||, an active edit that cannot unhover keeps the hover
		// wherever the mouse is; otherwise the mouse must lie in the scaled rectangle, lower edges
		// inclusive and upper exclusive (scale 2, width 100 gives dx in [-100, 100)).
		if(
			activeEdit != null &&
			!activeEdit.canUnhover() ||
			dx>=-width/2 && dx<width/2 &&
			dy>=-height/2 && dy<height/2
		) {
			this.workspace.requestHover(this.gui);
			return true;
		}
		return false;
	}
	
	@Override
	public void update(
		Transform2D desktopTransform, Vec2D desktopSize, Vec2D desktopMouse
	) {
		CanvasGUI.CanvasGUISettings s = this.gui.getGUISettings();
		Mouse mouse = this.workspace.mouse;
		int wheel = mouse.wheel();
		int mods = this.workspace.keyboard.modifierMask();
		
		// Zooming with the mouse wheel, around the mouse position.
		double oldScale = this.gui.getScale();
		// Wheel zoom only applies when hovered and with no modifier keys held; constrainScale then
		// clamps the result.
		if(this.workspace.hasHover(this.gui) && wheel!=0 && mods==0)
			s.zoom -= wheel;
		this.gui.constrainScale();
		
		double newScale = this.gui.getScale();
		// Scales the centre's offset from the mouse by the scale ratio so the canvas point under
		// the cursor stays put: a centre 100 px right of the mouse ends up 200 px right when the
		// scale doubles.
		if(oldScale != newScale && wheel!=0 && mods==0) {
			Vec2D diff = s.location.position.subbed(desktopMouse);
			s.setLocation(new GUILocation(
				desktopMouse.maded(diff, newScale/oldScale).rounded()
			));
			// The drag anchors are rescaled the same way, so a drag under way does not jump after
			// a wheel zoom.
			if(this.windowDrag != null) {
				diff = this.windowDrag.dragPos.subbed(desktopMouse);
				this.windowDrag.dragPos =
					desktopMouse.maded(diff, newScale/oldScale);
				diff = this.windowDrag.dragMouse.subbed(desktopMouse);
				this.windowDrag.dragMouse =
					desktopMouse.maded(diff, newScale/oldScale);
			}
		}
		if(this.windowDrag != null) {
			if(this.windowDrag.dragFunc == WindowDragFunction.ROTATE) {
				this.workspace.cursor = this.workspace.skin.cursors.get(
					"rotate"
				);
				// The angle swept by the mouse around the drag centre since the press is added to
				// the starting angle and wrapped modulo 360.
				double refAngle = this.windowDrag.dragMouse.subbed(
					this.windowDrag.dragPos
				).angle();
				double newAngle = desktopMouse.subbed(
					this.windowDrag.dragPos
				).angle();
				s.angle = Modulo.mod(
					this.windowDrag.dragAngle + newAngle - refAngle, 360.0
				);
			} else if(this.windowDrag.dragFunc == WindowDragFunction.MOVE) {
				this.workspace.cursor = this.workspace.skin.cursors.move;
				// The new centre is the starting centre moved by the mouse's displacement since
				// the press.
				s.location = new GUILocation(
					this.windowDrag.dragPos.added(desktopMouse)
					.subbed(this.windowDrag.dragMouse)
				);
			} else if(this.windowDrag.dragFunc == WindowDragFunction.ZOOM) {
				this.workspace.cursor = this.workspace.skin.cursors.get(
					"zoom"
				);
				// Rightward or upward motion raises the zoom by one step per 96 skin-scaled
				// pixels, truncated toward zero: at skin scale 1, moving 192 px right adds 2.
				s.zoom = this.windowDrag.dragZoom + (int)(
					(desktopMouse.x-this.windowDrag.dragMouse.x -
					desktopMouse.y+this.windowDrag.dragMouse.y)/
					(this.workspace.skin.getScale()*96.0)
				);
				this.gui.constrainScale();
			}
		}
		
		if(this.workspace.hasHover(this.gui)) {
			long time = System.currentTimeMillis();
			for(int mb=1; mb<=3; mb++)
				if(mouse.pressing(mb)) {
					this.workspace.focus(this.gui);
					WindowDragFunction func =
						this.gui.man.tools.getActiveTool()
							.getWindowDragFunction(mb, mods);
					if(this.windowDrag==null && func != null) {
						// A repeat press of the same button with the same modifiers inside the
						// multi-click interval resets angle or zoom before the new drag records
						// them.
						if(
							this.lastPressButton == mb &&
							time - this.lastPressTime <
								this.workspace.skin.multiClickInterval &&
							this.lastPressModifiers == mods
						) {
							if(func == WindowDragFunction.ROTATE)
								s.angle = 0;
							if(func == WindowDragFunction.ZOOM)
								s.zoom = 0;
						}
						this.windowDrag = new DragState(
							mb, desktopMouse, s.location.position, s.angle,
							s.zoom, func
						);
					}
					// These are recorded for every press, even when a drag is already under way or
					// the tool offers no drag function.
					this.lastPressModifiers = mods;
					this.lastPressButton = mb;
					this.lastPressTime = time;
				}
		}
		
		if(
			this.windowDrag != null &&
			mouse.releasing(this.windowDrag.dragButton)
		) this.windowDrag = null;
		
		this.gui.constrainPosition(desktopSize);
		double scale = this.gui.getScale();
		// The rounded centre is used both here and in render, so the mouse mapping matches what is
		// drawn.
		double px = this.roundedX(scale), py = this.roundedY(scale);
		Vec2D offset = desktopMouse.added(-px, -py);
		Vec2D
			x = new Vec2D(Trig.cos(s.angle), -Trig.sin(s.angle)),
			y = x.orthogonaled().reversed();
		// Undoing rotation and scale and adding half the canvas size gives canvas pixels: at angle
		// 0, scale 2, width 100, a mouse 20 px right of centre maps to x 60.
		double dx = offset.dot(x)/scale, dy = offset.dot(y)/scale;
		Vec2D guiMouse = new Vec2D(
			dx+this.gui.canvas.getWidth()/2.0, dy+this.gui.canvas.getHeight()/2.0
		);
		// Translate, rotate, then scale, so canvas units are scaled first, then rotated about the
		// centre, then placed.
		desktopTransform.translate(px, py);
		desktopTransform.rotate(s.angle);
		desktopTransform.scale(scale, scale);
		
		this.gui.update(
			desktopTransform,
			new Vec2D(
				this.gui.canvas.getWidth(), this.gui.canvas.getHeight()
			),
			guiMouse
		);
	}
	
	@Override
	public void render(Transform2D desktopTransform, Vec2D desktopSize) {
		CanvasGUI.CanvasGUISettings s = this.gui.getGUISettings();
		double scale = this.gui.getScale();
		double px = this.roundedX(scale), py = this.roundedY(scale);
		desktopTransform.translate(px, py);
		desktopTransform.rotate(s.angle);
		desktopTransform.scale(scale, scale);
		
		this.gui.render(
			desktopTransform,
			new Vec2D(
				this.gui.canvas.getWidth(), this.gui.canvas.getHeight()
			)
		);
	}
	
	/** Rounds the specified position, taking care to avoid motion blurring. */
	protected double roundedX(double scale) {
		// An even scaled width puts the centre on a whole pixel, an odd one on a half pixel, so
		// both edges fall on pixel boundaries: width 101 at scale 1 with centre x 10.3 gives 10.5,
		// edges at -40 and 61.
		if((int)(scale * this.gui.canvas.getWidth()) % 2 == 0)
			return Math.round(this.gui.getGUISettings().location.position.x);
		return Math.floor(this.gui.getGUISettings().location.position.x) + .5;
	}
	
	/** Rounds the specified position, taking care to avoid motion blurring. */
	protected double roundedY(double scale) {
		// Same rule as roundedX, applied to the scaled height and y position.
		if((int)(scale * this.gui.canvas.getHeight()) % 2 == 0)
			return Math.round(this.gui.getGUISettings().location.position.y);
		return Math.floor(this.gui.getGUISettings().location.position.y) + .5;
	}
}
