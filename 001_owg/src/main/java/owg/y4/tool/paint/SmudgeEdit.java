/*
 * Builds one smudge stroke as an undoable GPU edit on the active layer. Each input point goes to a
 * Tracer, which spaces dabs along the path and calls addImpl for each one. Each dab paints pixels
 * taken from the previous dab position onto the current one. The pixels come from backBuffer, a
 * copy of the layer that is refreshed after every dab, so colour is dragged along the stroke. All
 * raw points are kept in inputPoints, so apply and reapply can replay the whole stroke after a
 * settings change or a copy from another tool slot.
 */
package owg.y4.tool.paint;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.util.math.Vec2D;
import owg.util.math.Vec3D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.input.Mouse;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.CubicStepTracer;
import owg.y4.tool.LinearStepTracer;
import owg.y4.tool.ToolManager;
import owg.y4.tool.Tracer;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.GPULayerEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

public class SmudgeEdit extends GPULayerEdit implements ActiveEdit, ModifiableEdit, TransferableEdit {

	public final Smudge tool;
	public final int mouseButton;
	public final Smudge.Settings settings;
	/**
	 * Every point in layer space, with pressure in z; apply replays these to rebuild the stroke.
	 */
	public final ArrayList<Vec3D> inputPoints = new ArrayList<>();

	/**
	 * Centre of the previous dab, or null before the first dab of a trace; addImpl samples
	 * backBuffer around it.
	 */
	protected Vec3D lastPoint;
	protected Tracer tracer;
	/**
	 * Layer copy that the shader reads from; it is disposed in flush and recreated in
	 * validateRedo.
	 */
	protected Tex backBuffer;

	public SmudgeEdit(Canvas canvas, Smudge tool, Vec2D localMouse, int mouseButton) {
		super(canvas);
		this.tool = tool;
		this.mouseButton = mouseButton;
		// The settings are cloned, so the edit keeps its own values; the options panel and
		// copyFrom change this copy and then replay the stroke.
		this.settings = tool.settings.clone(Smudge.Settings.class);
		restore();
		// The back buffer must exist before the first point reaches the tracer, because addImpl
		// binds it.
		initBackBuffer();
		resetTracer();
		// Only the primary button uses pen pressure; other buttons use full pressure (1).
		Vec3D p = new Vec3D(localMouse.x, localMouse.y, mouseButton==MouseEvent.BUTTON1 ? workspace.mouse.pressure() : 1);
		inputPoints.add(p);
		tracer.addPoint(p);
	}

	protected void initBackBuffer() {
		backBuffer = getLayer().copyTexture(null);
		bindDisposal(backBuffer);
	}

	@Override
	public void commit() {}

	protected void resetTracer() {
		lastPoint = null;
		// Each step the tracer produces ends in addImpl below, which does the actual painting.
		tracer = new CubicStepTracer(new LinearStepTracer(canvas.getWidth(), canvas.getHeight(), settings.size, settings.varySize ? 1f : settings.size, settings.step, settings.antialiasing) {

			@Override
			protected void addImpl(Vec3D p, float[] e, double diameter) {
				SmudgeEdit.this.addImpl(p, diameter);
			}
		});
	}

	/**
	 * Paints one dab at p by sampling the area around lastPoint. The first call of a trace only
	 * records the position, because there is no earlier dab to smudge from.
	 */
	protected void addImpl(Vec3D p, double diameter) {
		if (lastPoint != null) {
			// With diameter 10 and antialiasing on, radius is 5 + 0.5 = 5.5, which leaves room for
			// the soft edge.
			double radius = diameter/2 + (settings.antialiasing ? 0.5 : 0);
			Layer layer = getLayer();
			// The modified area is clamped to the layer's extent, so the draw and the copy below
			// never go past the layer.
			int mx0 = Math.max(layer.getX(), (int)Math.floor(p.x - radius));
			int my0 = Math.max(layer.getY(), (int)Math.floor(p.y - radius));
			int mx1 = Math.min(layer.getX() + layer.getWidth(), (int)Math.ceil(p.x + 2 * radius));
			int my1 = Math.min(layer.getY() + layer.getHeight(), (int)Math.ceil(p.y + 2 * radius));
			// When the dab lies entirely outside the layer the rectangle is empty, and nothing is
			// drawn or copied.
			if (mx1 > mx0 && my1 > my0) {
				Rectangle modRect = new Rectangle(mx0, my0, mx1 - mx0, my1 - my0);
				layer.draw(tf -> {
					float p0x0 = (float)(lastPoint.x - radius);
					float p0y0 = (float)(lastPoint.y - radius);
					float p0x1 = (float)(p0x0 + 2*radius);
					float p0y1 = (float)(p0y0 + 2*radius);
					float p1x0 = (float)(p.x - radius);
					float p1y0 = (float)(p.y - radius);
					float p1x1 = (float)(p1x0 + 2*radius);
					float p1y1 = (float)(p1y0 + 2*radius);
					float lx = layer.getX();
					float ly = layer.getY();
					float lw = layer.getWidth();
					float lh = layer.getHeight();
					float sx = canvas.selection.getX();
					float sy = canvas.selection.getY();
					float sw = canvas.selection.getWidth();
					float sh = canvas.selection.getHeight();
					// The quad covers the current dab. The first texture coordinates map the
					// previous dab's square into layer UVs (the smudge source). The second map the
					// current square (the destination). The third map it into the selection mask.
					VertexArrayObject rect = Rectangles.build(gl, BufferUsage.STREAM_DRAW, new Rectangle2D.Double(p1x0, p1y0, 2*radius, 2*radius),
							new Rectangles.TexCoords((p0x0 - lx)/lw, (p0y0 - ly)/lh, (p0x1 - lx)/lw, (p0y1 - ly)/lh),
							new Rectangles.TexCoords((p1x0 - lx)/lw, (p1y0 - ly)/lh, (p1x1 - lx)/lw, (p1y1 - ly)/lh),
							new Rectangles.TexCoords((p1x0 - sx)/sw, (p1y0 - sy)/sh, (p1x1 - sx)/sw, (p1y1 - sy)/sh));
					ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:tool/smudge.frag");
					// With varyOpacity on, pressure scales opacity; for example, opacity 0.8 at
					// pressure 0.5 gives alpha 0.4.
					float alpha = settings.opacity * (settings.varyOpacity ? p.zf() : 1);
					rect.render(shader, tf,
							ShaderUniform.float4("centerRadiusAlpha", p.xf(), p.yf(), (float)radius, alpha),
							ShaderUniform.float2("softnessAntialias", settings.softness, settings.antialiasing ? 1 : 0),
							ShaderSampler.COLOR.binding(backBuffer),
							ShaderSampler.ALPHA.binding(canvas.selection.getMaskTexture()));
					rect.dispose();
				}, modRect);
				// The just-painted area is copied back into backBuffer at the same offset, so the
				// next dab smudges the updated pixels. Without this, colour would not carry
				// forward.
				layer.read(() -> {
					gl.glBindTexture(backBuffer.target, backBuffer.texture);
					gl.glCopyTexSubImage2D(backBuffer.target, 0,
							mx0 - layer.getX(), my0 - layer.getY(),
							mx0 - layer.getX(), my0 - layer.getY(),
							modRect.width, modRect.height);
				});
			}
		}
		// lastPoint is set even when nothing was drawn, so the next dab samples from here.
		lastPoint = p;
	}

	@Override
	public String getName() {
		return tool.toString();
	}

	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		// Add new mouse coordinates to tracer
		Mouse mouse = workspace.mouse;
		// Returns true once the button has been released. That ends the active phase.
		if (!mouse.down(mouseButton))
			return true;
		Vec3D[] path = workspace.mouse.getPath();
		float[] coord = new float[2];
		Transform2D fromNDC = transform.createInverse();
		for (Vec3D p : path) {
			// Primary-button samples with zero pressure are skipped, so pen hover does not add
			// dabs.
			if (mouseButton != MouseEvent.BUTTON1 || p.z != 0) {
				coord[0] = p.xf();
				coord[1] = p.yf();
				// Path points arrive in workspace coordinates. They are mapped to NDC and then
				// through the inverse view transform into canvas space.
				workspace.workspaceToNDC(coord, 0, 1);
				fromNDC.getTransform().transform(coord, coord);
				p = new Vec3D(coord[0], coord[1], mouseButton==MouseEvent.BUTTON1 ? p.z : 1);
				inputPoints.add(p);
				tracer.addPoint(p);
			}
		}
		// Set cursor
		workspace.cursor = workspace.skin.cursors.get("pencil");
		workspace.statusBar.cursor(gui, localMouse);
		return false;
	}

	/**
	 * The transfer area pads the traced bounds by 128 pixels on every side.
	 */
	@Override
	protected Rectangle getTransferRect() {
		// Pad the traced bounds
		int x0 = (int)Math.floor(tracer.getMinX() - 128);
		int y0 = (int)Math.floor(tracer.getMinY() - 128);
		int x1 = (int)Math.ceil(tracer.getMaxX() + 128);
		int y1 = (int)Math.ceil(tracer.getMaxY() + 128);
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	@Override
	protected Rectangle getEditRect() {
		// The edit area is the traced bounds grown by half the brush size, which covers each dab's
		// extent.
		int x0 = (int)Math.floor(tracer.getMinX() - settings.size/2f);
		int y0 = (int)Math.floor(tracer.getMinY() - settings.size/2f);
		int x1 = (int)Math.ceil(tracer.getMaxX() + settings.size/2f);
		int y1 = (int)Math.ceil(tracer.getMaxY() + settings.size/2f);
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	@Override
	protected void clipRect(Rectangle rect) {
		// The area is clipped to the visible layer bounds, and also to the selection bounds when a
		// selection exists.
		Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
		if (!canvas.selection.isEmpty())
			Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
	}

	@Override
	public void deactivate() {
		tracer.close();
		// A stroke whose bounds are empty is cancelled instead of being recorded as an undo step.
		if (getEditRect().isEmpty()) {
			// Don't bother, the rect is completely empty!
			undoMan.cancel(this);
		} else {
			// Normal scenario
			super.deactivate();
		}
	}

	@Override
	public void apply() {
		// A fresh tracer resets lastPoint, so replaying inputPoints repaints the stroke dab by dab
		// from the start.
		resetTracer();
		for (Vec3D p : inputPoints)
			tracer.addPoint(p);
		tracer.close();
	}

	protected void reapply() {
		restore();
		// After restoring the layer, all of backBuffer is refreshed from it, so the replay does
		// not sample smudged pixels from the previous run.
		getLayer().read(() -> {
			gl.glBindTexture(backBuffer.target, backBuffer.texture);
			gl.glCopyTexSubImage2D(backBuffer.target, 0, 0, 0, 0, 0, getLayer().getWidth(), getLayer().getHeight());
		});
		apply();
	}

	@Override
	protected void validateRedo() {
		super.validateRedo();
		// flush disposes the buffer, so a redo after a flush must copy the layer again.
		if (backBuffer == null)
			initBackBuffer();
	}

	@Override
	public void flush(UndoDirection cause) {
		super.flush(cause);
		if (backBuffer != null) {
			backBuffer.dispose();
			backBuffer = null;
		}
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 3, tool.getOptionsHeight());
		grid.xWeights[1] = 1;
		// reapply is passed as the change callback, so each options change replays the stroke with
		// the new settings.
		tool.createOptions(grid, 0, settings, this::reapply);
		return grid;
	}

	@Override
	public Class<? extends Smudge> getToolType() {
		return tool.getClass();
	}

	@Override
	public void copyFrom(ToolManager man, int index) {
		settings.copyFrom(((Smudge)man.getTool(getToolType(), index)).settings);
		reapply();
	}

	@Override
	public void copyTo(ToolManager man, int index) {
		((Smudge)man.getTool(getToolType(), index)).settings.copyFrom(settings);
	}
}
