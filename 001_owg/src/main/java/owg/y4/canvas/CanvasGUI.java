/*
 * Shows one canvas as a floating desktop frame and routes mouse input and menu commands to it.
 * Each frame, update refreshes the compositor when this canvas is selected, then passes the
 * hovered mouse position to the active tool or to an edit already in progress. render then draws a
 * shadow, a transparency grid, the composite, the selection outline and the tool overlay. Zoom and
 * rotation live in the settings object, which the scale, fit and constrain methods read and
 * adjust. Menu actions go first to the undo manager's open edit and otherwise become edits
 * committed through undo transactions.
 */
package owg.y4.canvas;

import com.jogamp.opengl.GL3;

import java.awt.Point;
import java.io.IOException;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shaderparam.Transform3D;
import owg.gl.texture.Tex;
import owg.util.color.RGBA;
import owg.util.math.Clamp;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.color.Palette;
import owg.y4.gui.FloatableGUI;
import owg.y4.gui.GUISettings;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.gui.workspace.desktop.FrameLayer;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.plugins.GUIPlugin;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.Tool;
import owg.y4.undo.CanvasEdit;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.PreviewEdit;

/**
 * Registered with the canvas's disposal in the constructor, so disposing the canvas also disposes
 * this view.
 */
public class CanvasGUI extends DisposableImpl implements FloatableGUI {
	/**
	 * Per-view state kept by the workspace; location is treated as the canvas centre by
	 * constrainPosition and createFrame.
	 */
	public static class CanvasGUISettings implements GUISettings {
		public GUILocation location;
		public double angle =0;// Angle to rotate this canvas
		/**
		 * Non-negative zoom gives scale 1+zoom (1, 2, 3...), negative zoom halves per step (-1
		 * gives 0.5, -2 gives 0.25); see getScale.
		 */
		public int zoom = 0;// Zoom level of the canvas

		@Override
		public GUILocation getLocation(){
			return location;
		}
		@Override
		public void setLocation(GUILocation location){
			this.location = location;
		}
	}
	public final GL3 gl;
	public final CanvasManager man;
	public final Workspace workspace;
	public final Canvas canvas;
	/**
	 * Canvas-space mouse position, set by update only while the workspace reports this view as
	 * hovered, otherwise null.
	 */
	public Vec2D localMouse = null;
	protected final CanvasGUISettings settings = new CanvasGUISettings();
	
	public CanvasGUI(Canvas canvas){
		this.canvas = canvas;
		canvas.bindDisposal(this);
		man = canvas.man;
		workspace = canvas.man.workspace;
		gl = canvas.gl;
	}
	@Override
	public GUIPlugin getPlugin() {
		return man;
	}
	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
		if(man.getSelectedCanvasGUI() == this) canvas.compositor.update();
		// The hover check clears localMouse when the pointer leaves, so pasteFloating then falls
		// back to the canvas centre.
		if(workspace.hasHover(this)) this.localMouse = localMouse;
		else this.localMouse = null;
		
		Tool tool = man.tools.getActiveTool();
		if(workspace.hasHover(this)){
			// The tool only sees the mouse while no edit is active; an active edit takes over all
			// input until it finishes.
			if(canvas.undoMan.getActiveEdit() == null)
				tool.update(this, canvas, localMouse);
			
			// Read again after the tool update, so an edit the tool just started is updated in the
			// same frame.
			ActiveEdit activeEdit = canvas.undoMan.getActiveEdit();
			// The edit receives the transform shifted by half the canvas size; when its update
			// returns true the undo manager deactivates it.
			if(activeEdit != null)
				if(activeEdit.update(this,
						transform.translate(
							-canvas.getWidth()/2.0,
							-canvas.getHeight()/2.0),
						localMouse))
					canvas.undoMan.deactivateEdit();
		}
	}
	@Override
	public void render(Transform2D transform, Vec2D size) {
		Transform2D renderTransform = transform.clone();
		// The quad spans -1..1, so scaling by half the frame size makes it cover the whole frame.
		renderTransform.scale(size.x*0.5, size.y*0.5);
		
		// RGBA shadow
		AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR, 10);
		// Ten strip vertices alternate between the canvas edge (shaded) and an outer ring
		// (transparent), walking round all four sides and back to the start to close the band.
		ModelBuilder2F shadowBuilder = new ModelBuilder2F(
			PrimitiveType.TRIANGLE_STRIP, 10, new AttribBuilder[]{ color });
		double scale = getScale();
		// The -1..1 range spans width*scale pixels, so a border of b pixels is 2b/(width*scale)
		// units; e.g. border 8, width 100, scale 2 gives 16/200 = 0.08.
		double bx = workspace.skin.shadowBorder*2.0/(canvas.getWidth()*scale);
		double by = workspace.skin.shadowBorder*2.0/(canvas.getHeight()*scale);
		// The shadow is darker (alpha 0.5) when this view has focus and lighter (0.125) otherwise.
		float[] shade = RGBA.rgba(0f, 0f, 0f, workspace.hasFocus(this) ? 0.5f : 0.125f);
		color.set(shade, 0); shadowBuilder.vertex(-1.0, -1.0);
		color.set(0.0, 0.0, 0.0, 0.0); shadowBuilder.vertex(-1-bx, -1-by);
		color.set(shade, 0); shadowBuilder.vertex(-1.0, 1.0);
		color.set(0.0, 0.0, 0.0, 0.0); shadowBuilder.vertex(-1-bx, 1+by);
		color.set(shade, 0); shadowBuilder.vertex(1.0, 1.0);
		color.set(0.0, 0.0, 0.0, 0.0); shadowBuilder.vertex(1+bx, 1+by);
		color.set(shade, 0); shadowBuilder.vertex(1.0, -1.0);
		color.set(0.0, 0.0, 0.0, 0.0); shadowBuilder.vertex(1+bx, -1-by);
		color.set(shade, 0); shadowBuilder.vertex(-1.0, -1.0);
		color.set(0.0, 0.0, 0.0, 0.0); shadowBuilder.vertex(-1-bx, -1-by);
		// Rebuilt with STREAM_DRAW every frame because the border depends on current scale and
		// focus, and disposed right after drawing.
		VertexArrayObject shadow = shadowBuilder.build(gl, BufferUsage.STREAM_DRAW);
		shadow.render(workspace.colorTex2DArray,
			renderTransform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
		shadow.dispose();

		// Canvas composite
		int div = (int) (settings.zoom<0?Math.pow(2.0, -settings.zoom):1);
		Tex compositeTexture = canvas.compositor.getComposite(div, true);
		
		// SrcOver alpha
		gl.glBlendFunc(GL3.GL_SRC_ALPHA, GL3.GL_ONE_MINUS_SRC_ALPHA);
		
		// Transparency grid
		Tex transparencyGrid = workspace.textures.get("transparencyGrid");
		// Texture coordinates are rotated against the canvas angle and scaled to canvas pixels
		// over grid texture size, so the grid keeps a fixed on-screen size; e.g. scale 1, width
		// 256, grid 16 gives 16 repeats.
		Transform3D tm = new Transform3D(ShaderUniform.TEXTURE_MATRIX0);
		tm.rotate(-settings.angle, 0, 0, 1);
		tm.scale(
			scale*canvas.getWidth()/transparencyGrid.width,
			scale*canvas.getHeight()/transparencyGrid.height, 1);
		// Shifting by -0.5 centres the texture space on the quad before scaling and rotation take
		// effect.
		tm.translate(-0.5,-0.5,0);
		gl.glBindTexture(transparencyGrid.target, transparencyGrid.texture);
		canvas.man.rect.render(canvas.man.colorTex2DArrayTM,
			renderTransform, tm,
			VertexAttribute.COLOR.float4(1,1,1,1), ShaderSampler.COLOR.binding(transparencyGrid));
		// The composite is rendered at a reduced size when zoomed out
		Transform2D compositeTm = new Transform2D(ShaderUniform.TEXTURE_MATRIX0);
		// The texture matrix is only scaled when zoomed out; otherwise it stays identity.
		if(settings.zoom < 0) compositeTm.setToScale(1.0/div, 1.0/div);
		canvas.man.rect.render(canvas.man.tex2DTM,
			renderTransform, compositeTm, ShaderSampler.COLOR.binding(compositeTexture));
		
		// Edit preview
		CanvasEdit edit = canvas.undoMan.getOpenEdit();
		// With an opaque white source this blend gives 1 - destination, inverting what lies under
		// the selection outline so it shows on any colour.
		gl.glBlendFunc(GL3.GL_ONE_MINUS_DST_COLOR, GL3.GL_ONE_MINUS_SRC_ALPHA);
		// A preview edit that applies to the selection draws its own outline instead of the stored
		// selection.
		if(edit instanceof PreviewEdit && ((PreviewEdit)edit).appliesToSelection())
			((PreviewEdit)edit).previewSelection(renderTransform.clone(), settings.angle, settings.zoom);
		else renderSelection(canvas, renderTransform.clone(), settings.zoom);
		
		// GUI
		if(canvas.undoMan.getActiveEdit() == null && workspace.hasHover(this))
			man.tools.getActiveTool().render(this, transform.translate(
				-canvas.getWidth()/2.0,
				-canvas.getHeight()/2.0));

		// Done - reset GL state
		gl.glBlendFunc(GL3.GL_ONE, GL3.GL_ONE_MINUS_SRC_ALPHA);
	}
	/**
	 * Draws the selection mask over the canvas quad; static so preview edits can reuse it with
	 * their own transform and zoom.
	 */
	public static void renderSelection(Canvas canvas, Transform2D transform, int zoom){
		// Outline width in texels shrinks as scale grows, never below one: zoom 0 gives 2, zoom 1
		// gives 1, zoom -1 gives 4.
		float s = Math.max(2f/(float)getScale(zoom), 1f);
		Transform2D tm = new Transform2D(ShaderUniform.TEXTURE_MATRIX0);
		// Maps canvas texture space onto the selection texture, which covers only its own
		// rectangle at its own offset.
		tm.translate(
			-(float)canvas.selection.getX()/canvas.selection.getWidth(),
			-(float)canvas.selection.getY()/canvas.selection.getHeight());
		tm.scale(
			(float)canvas.getWidth()/canvas.selection.getWidth(),
			(float)canvas.getHeight()/canvas.selection.getHeight());
		canvas.man.rect.render(canvas.man.selection,
			transform,
			tm, ShaderUniform.float2("unit",
				s/canvas.selection.getWidth(),
				s/canvas.selection.getHeight()),
				ShaderSampler.SELECTION.binding(canvas.selection.getTexture()));
	}
	@Override
	public FrameLayer getFrameLayer() { return FrameLayer.BACK; }
	@Override
	public String getName() {
		// An asterisk marks a canvas with unsaved changes.
		return canvas.getName()+(canvas.isSaved()?"":"*");
	}
	@Override
	public FloatingFrame createFrame(Vec2D atPosition,
			PlacementMode mode, Vec2D desktopSize) {

		// Shrinks zoom so the canvas fits the desktop, never going below the minimum zoom.
		constrainScale(desktopSize, true);
		// Location is the centre, so cascading moves it by half the scaled canvas size to put the
		// top-left corner at atPosition.
		if(mode == PlacementMode.AUTO_CASCADE) settings.location = new GUILocation(atPosition.added(
			getScale()*canvas.getWidth()/2.0,
			getScale()*canvas.getHeight()/2.0));
		else settings.location = new GUILocation(atPosition);
		
		return new CanvasFrame(this);
	}

	@Override
	public CanvasGUISettings getGUISettings() { return settings; }
	@Override
	public boolean canUnhover() {
		// An active edit decides whether hover may leave; otherwise the active tool decides.
		ActiveEdit activeEdit = canvas.undoMan.getActiveEdit();
		if(activeEdit != null) return activeEdit.canUnhover();
		return man.tools.getActiveTool().canUnhover(canvas);
	}
	
	/**
	 * Picks the largest zoom at which the canvas fits the desktop.
	 */
	public int getFitZoom(Vec2D desktopSize){
		double minSize = workspace.skin.minCanvasSize();
		// A desktop no larger than the minimum canvas size falls back to the minimum zoom.
		if(desktopSize.x <= minSize || desktopSize.y <= minSize) return getMinZoom();
		if(desktopSize.x < canvas.getWidth() || desktopSize.y < canvas.getHeight()){
			double inverseScale = Math.max(
				canvas.getWidth()/desktopSize.x,
				canvas.getHeight()/desktopSize.y);
			// Rounds up to the next power-of-two reduction: canvas 3000x1000 on 1000x800 gives
			// inverse 3, log2 about 1.58, zoom -2, scale 0.25, width 750.
			return (int)-Math.ceil(Math.log(inverseScale)/Math.log(2));
		}
		// The cast applies before subtracting one: desktop 1000x800, canvas 300x200 gives min
		// 3.33, cast 3, zoom 2, scale 3, width 900.
		return (int) Math.min(
			desktopSize.x/canvas.getWidth(),
			desktopSize.y/canvas.getHeight())-1;
	}
	/**
	 * Smallest zoom that keeps the canvas's shorter side at least the skin's minimum size.
	 */
	public int getMinZoom(){
		double minSize = workspace.skin.minCanvasSize();
		if(minSize < canvas.getWidth() && minSize < canvas.getHeight()){
			double inverseScale = Math.min(
				canvas.getWidth(),
				canvas.getHeight())/minSize;
			// Canvas 1000x500, minimum 64: 500/64 is about 7.8, log2 about 2.96, floor 2, zoom -2,
			// short side 125.
			return (int)-Math.floor(Math.log(inverseScale)/Math.log(2));
		}
		// Small canvases are enlarged instead: 16x40 with minimum 64 gives max(4, 1.6) = 4, zoom
		// 3, scale 4, width 64.
		return (int) Math.ceil(Math.max(
			minSize/canvas.getWidth(),
			minSize/canvas.getHeight()))-1;
	}
	public int getZoom(){ return settings.zoom; }
	public double getAngle(){ return settings.angle; }
	
	public void constrainScale(){
		constrainScale(null, false);
	}
	/**
	 * The desktop size is only read when shrink is true, which lets the no-argument form pass
	 * null.
	 */
	public void constrainScale(Vec2D desktopSize, boolean shrink){
		int minZoom = getMinZoom();
		if(settings.zoom < minZoom) settings.zoom = minZoom;
		else if(shrink)
			settings.zoom = Math.min(settings.zoom, getFitZoom(desktopSize));
	}
	/**
	 * Moves the canvas centre just enough that the rotated canvas rectangle still overlaps the
	 * desktop shrunk by the minimum visible space on each side.
	 */
	public void constrainPosition(Vec2D desktopSize){
		double minSpace = workspace.skin.minVisibleSpace;
		Vec2D canvasC = settings.location.position;
		double winRX = Math.max(0, desktopSize.x/2-minSpace);
		double winRY = Math.max(0, desktopSize.y/2-minSpace);
		Vec2D winC = desktopSize.multd(0.5);
		Vec2D canvasOffset = canvasC.subbed(winC);
		// Unit vector of the canvas's rotated x axis; corners and window points are expressed
		// along it and its perpendicular.
		Vec2D x = new Vec2D(Trig.cos(settings.angle), -Trig.sin(settings.angle));
		double scale = getScale();
		double canvasRX = scale*canvas.getWidth()/2;
		double canvasRY = scale*canvas.getHeight()/2;
		// When the shrunk window has no extent on an axis, the centre is clamped into the window
		// region, which pins it to the window centre on that axis.
		if(winRX <= 0 || winRY <= 0){
			canvasC = winC.added(
				Clamp.clamp(canvasOffset.x, -winRX, winRX),
				Clamp.clamp(canvasOffset.y, -winRY, winRY));
		} else {
			int closestWCorner = -1;
			Vec2D closestCBorder = null;
			double closestWCD = Double.MAX_VALUE;
			// The four canvas corners, built from the centre along the rotated axes.
			Vec2D[] cCorners = new Vec2D[]{
				canvasC.maded(x,-canvasRX).madored(x,-canvasRY),
				canvasC.maded(x,canvasRX).madored(x,-canvasRY),
				canvasC.maded(x,-canvasRX).madored(x,canvasRY),
				canvasC.maded(x,canvasRX).madored(x,canvasRY)
			};
			double minCX = Double.MAX_VALUE;
			double minCY = Double.MAX_VALUE;
			double maxCX = -Double.MAX_VALUE;
			double maxCY = -Double.MAX_VALUE;
			for(int i = 0;i < 4;i++){
				double dx = cCorners[i].x-winC.x;
				double dy = cCorners[i].y-winC.y;
				if(dx < minCX) minCX = dx;
				if(dy < minCY) minCY = dy;
				if(dx > maxCX) maxCX = dx;
				if(dy > maxCY) maxCY = dy;
				// Nearest point of the window rectangle to this canvas corner; with <= a later
				// corner wins a tie.
				Vec2D closest = desktopSize.multd(0.5)
					.added(Clamp.clamp(dx, -winRX, winRX),
						Clamp.clamp(dy, -winRY, winRY));
				double d = closest.sqDistance(cCorners[i]);
				if(d <= closestWCD){
					closestWCorner = i;
					closestCBorder = closest;
					closestWCD = d;
				}
			}
			int closestCCorner = -1;
			Vec2D closestWBorder = null;
			double closestCD = Double.MAX_VALUE;
			// The four corners of the shrunk window region, axis-aligned around the desktop
			// centre.
			Vec2D[] wCorners = new Vec2D[]{
				winC.added(-winRX, -winRY),
				winC.added(winRX, -winRY),
				winC.added(-winRX, winRY),
				winC.added(winRX, winRY)
			};
			double minWX = Double.MAX_VALUE;
			double minWY = Double.MAX_VALUE;
			double maxWX = -Double.MAX_VALUE;
			double maxWY = -Double.MAX_VALUE;
			for(int i = 0;i < 4;i++){
				Vec2D offset = wCorners[i].subbed(canvasC);
				// Window corners are projected onto the canvas's rotated axes, so the bounds and
				// clamping below happen in canvas space.
				double dx = offset.dot(x);
				double dy = -offset.wedge(x);
				if(dx < minWX) minWX = dx;
				if(dy < minWY) minWY = dy;
				if(dx > maxWX) maxWX = dx;
				if(dy > maxWY) maxWY = dy;
				Vec2D closest = canvasC.maded(x, Clamp.clamp(dx, -canvasRX, canvasRX))
					.madored(x, Clamp.clamp(dy, -canvasRY, canvasRY));
				double d = closest.sqDistance(wCorners[i]);
				if(d <= closestCD){
					closestCCorner = i;
					closestWBorder = closest;
					closestCD = d;
				}
			}
			// Separating-axis test: the extents on the window axes and on the canvas axes are
			// compared, and any disjoint pair means the rectangles do not overlap.
			if(maxCX < -winRX || maxCY < -winRY || minCX > winRX || minCY > winRY
			|| maxWX < -canvasRX || maxWY < -canvasRY || minWX > canvasRX || minWY > canvasRY){
				// There are no overlapping areas between the canvas and the window region
				if(closestWCD < closestCD){
					// A canvas corner is nearest to the window region - move it onto
					// the closest point of the window border
					canvasC = canvasC.added(closestCBorder)
						.subbed(cCorners[closestWCorner]);
				} else {
					// A window corner is nearest to the canvas - move the closest point
					// of the canvas border onto it
					canvasC = canvasC.added(wCorners[closestCCorner])
						.subbed(closestWBorder);
				}
			}
		}
		// Written back even when no move was needed, in which case the centre is unchanged.
		settings.location = new GUILocation(canvasC);
	}

	public double getScale() {
		return getScale(settings.zoom);
	}
	/**
	 * Zoom 0 is 1:1; positive zoom steps linearly, negative zoom halves per step.
	 */
	public static double getScale(int zoom) {
		return (zoom >= 0)? 1+zoom : Math.pow(2.0, zoom);
	}
	
	/**
	 * Returns null when the action is enabled, otherwise a message saying why not.
	 */
	public String testEnablement(StandardAction action, String defaultMessage){
		String de = null;
		// An open edit that handles actions gets first say; if it enables the action the canvas
		// checks are skipped.
		if(canvas.undoMan.getOpenEdit() instanceof StandardActionHandler){
			de = ((StandardActionHandler)canvas.undoMan.getOpenEdit())
				.testEnablement(action, defaultMessage);
			if(de == null) return null;
		}
		switch(action){
		case DELETE:
		case SELECT_ALL:
		case CUT:
			return canvas.man.ensureNoActiveEdit();
		case SELECT_NONE:
			return canvas.selection.isEmpty() ? "Nothing is selected" : null;
		case UNDO:
			return canvas.undoMan.canUndo() ? null : "No undoable edit available";
		case REDO:
			return canvas.undoMan.canRedo() ? null : "No redoable edit available";
		case COPY:
			return null;
		default:
			// For actions the canvas does not handle, the open edit's message wins over the
			// default.
			return (de == null) ? defaultMessage : de;
		}
	}
	
	public boolean handle(StandardAction action){
		// The open edit is only asked to handle an action it enables; if it returns false the
		// canvas handles the action itself.
		if(canvas.undoMan.getOpenEdit() instanceof StandardActionHandler
		&& ((StandardActionHandler)canvas.undoMan.getOpenEdit()).testEnablement(action, "") == null)
			if(((StandardActionHandler)canvas.undoMan.getOpenEdit()).handle(action)) return true;
		switch(action){
		case DELETE:
			clear();
			return true;
		case SELECT_ALL:
			return selectAll();
		case SELECT_NONE:
			return selectNone();
		case UNDO:
			return canvas.undoMan.undo();
		case REDO:
			return canvas.undoMan.redo();
		case CUT:
			return cut();
		case COPY:
			return canvas.copy();
		default:
			return false;
		}
	}
	
	/**
	 * Each edit method opens a transaction and commits edits inside it; returning before any
	 * commit leaves the transaction empty.
	 */
	public boolean selectNone(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.selection.isEmpty()) return false;
			// A floating layer is defloated before the selection is cleared, in the same
			// transaction.
			if(canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
			t.commit(new ClearSelectionEdit(canvas));
			return true;
		}
	}
	public boolean selectAll(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
			t.commit(new SelectAllEdit(canvas));
			return true;
		}
	}
	public void clear(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			t.commit(new ClearEdit(canvas));
		}
	}
	public boolean cut(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.copy()) t.commit(new ClearEdit(canvas));
			else return false;
			return true;
		}
	}
	/**
	 * Pastes the clipboard as a floating layer at the mouse, or at the canvas centre when not
	 * hovered (300x200 gives 150,100).
	 */
	public boolean pasteFloating(){
		CanvasEdit edit;
		try {
			try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
				Point location;
				if(localMouse == null)
					location = new Point(canvas.getWidth()/2, canvas.getHeight()/2);
				else location = new Point((int)localMouse.x, (int)localMouse.y);
				// Built before anything is committed, so an IOException from it leaves the
				// floating layer and selection untouched.
				edit = new PasteFloatingEdit(canvas, location);
				if(canvas.hasFloatingLayer()) t.commit(new DefloatEdit(canvas));
				if(!canvas.selection.isEmpty()) t.commit(new ClearSelectionEdit(canvas));
				t.commit(edit);
				return true;
			}
		} catch (IOException e) {
			System.out.println("Paste failed: "+e.getMessage());
			return false;
		}
	}
	/**
	 * Copies, then fills the selection with source-over instead of clearing it; nothing is
	 * committed if the copy fails.
	 */
	public boolean fillCut(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.copy()) t.commit(new FillEdit(canvas, CoreBlendModes.SRC_OVER.id()));
			else return false;
			return true;
		}
	}
	public boolean floatSelection(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) return false;
			if(canvas.selection.isEmpty()) return false;
			t.commit(new FloatEdit(canvas));
		}
		return true;
	}
	public boolean defloatSelection(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer())
				t.commit(new DefloatEdit(canvas));
			else return false;
		}
		return true;
	}
	public boolean fillFloat(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) return false;
			if(canvas.selection.isEmpty()) return false;
			// Like floatSelection, but the new floating layer takes a colour from the palette
			// plugin, which must be present.
			t.commit(new FloatEdit(
				canvas, man.require(Palette.class).getColor(3, null)));
		}
		return true;
	}
	public boolean emptyFloat(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) return false;
			if(canvas.selection.isEmpty()) return false;
			t.commit(new EmptyFloatEdit(canvas));
		}
		return true;
	}
	public void fill(BlendModeID bm){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			t.commit(new FillEdit(canvas, bm));
		}
	}
	public boolean newLayer(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) return false;
			t.commit(new CreateLayerEdit(canvas));
		}
		return true;
	}
	public boolean copyLayer(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(canvas.hasFloatingLayer()) return false;
			t.commit(new CopyLayerEdit(canvas));
		}
		return true;
	}
	public boolean promoteToLayer(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			if(!canvas.hasFloatingLayer()) return false;
			t.commit(new PromoteToLayerEdit(canvas));
		}
		return true;
	}
	public boolean deleteLayer(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			// At least one layer is always kept.
			if(canvas.layers.size() <= 1) return false;
			t.commit(new DeleteLayerEdit(canvas));
		}
		return true;
	}
	public boolean mergeLayers(){
		try(CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction()){
			// Counts visible layers and stops at two; merging needs at least two visible layers.
			int count = 0;
			for(Layer l:canvas.layers)
				if(l.settings.visible && ++count>=2) break;
			if(count < 2) return false;
			t.commit(new MergeLayersEdit(canvas));
		}
		return true;
	}
	
	@Override
	public String toString(){
		return "GUI:"+canvas.getName();
	}
}
