/*
 * Records a paintbrush stroke as an undoable layer edit and renders it on the GPU. Input points
 * carry pressure and a time (plus tilt for buttons other than 1); they are kept in inputPoints and
 * inputTT and fed to a tracer that spaces them into stamp positions. Each traced point stamps the
 * point before it into the canvas's shared stroke texture, with a velocity estimated from its
 * neighbours. blitStroke then composites that texture over the saved layer data with the chosen
 * blend mode, colour and opacity. Brush randomness is keyed on a fixed per-edit seed and a stamp
 * counter that resetStroke rewinds, so apply can replay the recorded input and reproduce the same
 * stroke after settings change.
 */
package owg.y4.paintbrush;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.util.GLBuffers;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.ShaderParameter;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shaderparam.UniformParam;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.util.color.RGB;
import owg.util.math.Random;
import owg.util.math.Trig;
import owg.util.math.Vec;
import owg.util.math.Vec2D;
import owg.util.math.Vec3D;
import owg.util.math.Vec3DM;
import owg.util.math.Vector3D;
import owg.y4.ResourceNotFoundException;
import owg.y4.Y4;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Selection;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.input.Mouse;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.CubicStepTracer;
import owg.y4.tool.ToolManager;
import owg.y4.tool.Tracer;
import owg.y4.tool.TransferableEdit;
import owg.y4.tool.VariableStepTracer;
import owg.y4.undo.GPULayerEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;

public class PaintbrushEdit extends GPULayerEdit implements ActiveEdit, ModifiableEdit, TransferableEdit, PreviewEdit {
	public final Paintbrush tool;
	public final double scale;
	public final int mouseButton;
	public final Paintbrush.Settings settings;

	/**
	 * RGB from the palette entry of the pressed button; it is only applied when compositing in
	 * draw, so changing it needs a blit but no retrace.
	 */
	public final float[] color = new float[3];

	/**
	 * Fixed for the life of the edit, so a replay gives each stamp the same seed, baseSeed + n.
	 */
	protected int baseSeed = Random.randH(65536);
	protected int baseNumber = 0;

	protected long baseT = Y4.y4.animator.getTaskTime();

	/**
	 * Stamp counter: resetStroke sets it to 1 and each stamp increments it; it offsets the brush
	 * number, the texture seed and the step seed.
	 */
	protected int n;

	/**
	 * Every accepted input point, kept so apply can rebuild the stroke; z is pressure for button 1
	 * and 1.0 otherwise, matching inputTT index for index.
	 */
	public final ArrayList<Vec3D> inputPoints = new ArrayList<>();
	public final ArrayList<float[]> inputTT = new ArrayList<>();
	protected Brush brush;
	protected Tracer tracer;
	/**
	 * pm1 and pm2 are the last and second-last traced points, and ttm1/ttm2 and dm1/dm2 are their
	 * time arrays and diameters; a dm of -1 marks a slot not yet filled.
	 */
	protected final Vec3DM pm2 = new Vec3DM();
	protected float[] ttm2 = null;
	protected double dm2 = -1;
	protected final Vec3DM pm1 = new Vec3DM();
	protected float[] ttm1 = null;
	protected double dm1 = -1;

	/**
	 * Four vertices of six floats each: position, brush texture coordinate, selection texture
	 * coordinate.
	 */
	protected FloatBuffer stampBuf;
	protected VertexBufferObject stampVBO;
	protected VertexArrayObject stampVAO;

	protected UniformParam.F2e alphaGamma = new UniformParam.F2e("alphaGamma");

	public PaintbrushEdit(Canvas canvas, Paintbrush tool, double scale, Vec2D localMouse, int mouseButton) {
		super(canvas);
		this.tool = tool;
		this.scale = scale;
		this.mouseButton = mouseButton;

		settings = tool.settings.clone(Paintbrush.Settings.class);

		tool.palette.getColor(mouseButton, color);

		resetStroke();
		restore();

		// Only button 1 reads pen pressure; other buttons use full pressure and record tilt in
		// currentTT instead.
		Vec3D p = new Vec3D(localMouse.x, localMouse.y, mouseButton == 1 ? workspace.mouse.pressure() : 1.0);
		float[] tt = currentTT();
		inputPoints.add(p);
		inputTT.add(tt);
		tracer.addPoint(p, tt);

		stampBuf = GLBuffers.newDirectFloatBuffer(24);
		stampVBO = new VertexBufferObject(gl, stampBuf.capacity() * 4, null, BufferUsage.STREAM_DRAW);
		bindDisposal(stampVBO);
		// Stride is 24 bytes with offsets 0, 8 and 16, matching the float order written in stamp;
		// the 4-vertex strip relies on stamp's corner order (-1,-1), (1,-1), (-1,1), (1,1).
		stampVAO = new VertexArrayObject(gl,
		  DrawCommand.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4),
		  new AttribArray(stampVBO, VertexAttribute.POSITION,                2, DataType.FLOAT, false, 6 * 4,  0),
		  new AttribArray(stampVBO, VertexAttribute.TEXTURE_COORDINATE_0,     2, DataType.FLOAT, false, 6 * 4,  2 * 4),
		  new AttribArray(stampVBO, VertexAttribute.TEXTURE_COORDINATE_1,     2, DataType.FLOAT, false, 6 * 4,  4 * 4));
		bindDisposal(stampVAO);
	}

	/** Returns the current time, followed by the tilt values unless the left button is used. */
	protected float[] currentTT() {
		// Elapsed task time is divided by 1000 in integer arithmetic, which truncates, then by
		// 1000.0; tt[0] is the value the tracer's speed estimates divide by.
		float time = (float)((Y4.y4.animator.getTaskTime() - baseT) / 1000L / 1000.0);
		return mouseButton == 1 ? new float[] { time } : new float[] { time, (float)workspace.mouse.getTiltX(), (float)workspace.mouse.getTiltY() };
	}
	public void commit() {}

	protected void resetStroke() {
		n = 1;
		// An unnamed or missing brush falls back to GBR.DUMMY rather than failing the edit.
		if(settings.brush.isEmpty()) brush = GBR.DUMMY;
		else {
			try {
				brush = tool.plugin.get(settings.brush);
			} catch(ResourceNotFoundException e) {
				brush = GBR.DUMMY;
			}
		}
		// Clears the shared stroke texture to transparent so a replay starts from nothing.
		canvas.draw(canvas.getStrokeTexture4(), transform -> {
			gl.glClearColor(0f, 0f, 0f, 0f);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		}, null);
		pm2.zero();
		ttm2 = null;
		dm2 = -1;
		pm1.zero();
		ttm1 = null;
		dm1 = -1;
		tracer = new CubicStepTracer(new VariableStepTracer(canvas.getWidth(), canvas.getHeight(), settings.size, settings.varySize ? 1f : settings.size, false) {
			protected void addImpl(Vec3D p, float[] tt, double diameter) {
				// Stamps lag one traced point: the new point p only serves to estimate the speed
				// at pm1. With two earlier points it uses p - pm2 over their time gap, otherwise p
				// - pm1. The gap is clamped to at least 1, so a move of 6 over a gap of 0.5 gives
				// speed 6, not 12.
				if(dm2 >= 0) {
					stamp(pm1, ttm1, lastDiameter, p.subbed(pm2).multd(1.0 / Math.max(1.0, tt[0] - ttm2[0])));
				} else if(dm1 >= 0) {
					stamp(pm1, ttm1, lastDiameter, p.subbed(pm1).multd(1.0 / Math.max(1.0, tt[0] - ttm1[0])));
				}
				// Shift history: pm1 becomes pm2 and p becomes pm1.
				pm2.set(pm1);
				ttm2 = ttm1;
				dm2 = dm1;
				pm1.set(p);
				ttm1 = tt;
				dm1 = diameter;
			}
			protected float getStep() {
				// The brush's per-stamp step factor is seeded with -baseSeed - n, so spacing
				// varies from stamp to stamp yet repeats on replay.
				return settings.step * brush.getStep(-baseSeed - n);
			}
			@Override public boolean close() {
				// After super.close() the last traced point is still pending in pm1, so it is
				// stamped here, using the last raw input point for the speed.
				super.close();
				Vec3D lastP = inputPoints.get(inputPoints.size() - 1);
				float[] lastTT = inputTT.get(inputTT.size() - 1);
				if(dm2 >= 0) {
					stamp(pm1, ttm1, dm1, lastP.subbed(pm2).multd(1.0 / Math.max(1.0, lastTT[0] - ttm2[0])));
				} else {
					stamp(pm1, ttm1, dm1, lastP.subbed(pm1).multd(1.0 / Math.max(1.0, lastTT[0] - ttm1[0])));
				}
				return true;
			}
		});
	}
	protected void stamp(Vector3D point, float[] tt, double diameter, Vector3D speed) {
		// Maps speed into [0,1): a speed·scale of 0 gives 0, 1 gives 0.5 and 3 gives 0.75.
		double velocity = 1.0 - (1 / (1 + speed.len() * scale));
		double direction = Trig.dir(speed.x(), speed.y());

		double radius = diameter / 2;
		canvas.draw(canvas.getStrokeTexture4(), transform -> {
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendEquation(GL.GL_FUNC_ADD);
			// Premultiplied-alpha over blending, so stamps accumulate in the stroke texture.
			gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);

			Tex brushTexture = brush.getTexture(gl, point, tt, velocity, direction, baseNumber + n, baseSeed + n);

			Selection sel = canvas.selection;

			double angle = settings.angle;
			// With varyAngle the stamp turns with the stroke direction, offset by -90.
			if(settings.varyAngle) {
				angle += direction - 90;
			}

			double rx, ry;
			// The longer texture side gets the full radius; diameter 20 with a 64x32 texture gives
			// rx 10 and ry 5.
			if(brushTexture.width == brushTexture.height) {
				rx = radius;
				ry = radius;
			} else if(brushTexture.width > brushTexture.height) {
				rx = radius;
				ry = radius * brushTexture.height / brushTexture.width;
			} else {
				ry = radius;
				rx = radius * brushTexture.width / brushTexture.height;
			}
			// ex and ey are half a unit of the smaller of stamp size and texture size. Texture
			// coordinates below then run from -ex to 1+ex; 2·rx = 20 and width 64 give -0.025 to
			// 1.025.
			float ex = .5f / Math.min((float)(2 * rx), brushTexture.width);
			float ey = .5f / Math.min((float)(2 * ry), brushTexture.height);

			double h = Trig.cos(angle);
			double v = -Trig.sin(angle);
			for(int dy = -1; dy <= 1; dy += 2) {
				for(int dx = -1; dx <= 1; dx += 2) {
					// Rotates the corner offset (dx·rx, dy·ry) by angle around the point.
					double x = point.x() + dx * rx * h - dy * ry * v;
					double y = point.y() + dx * rx * v + dy * ry * h;
					// Canvas position normalised to the selection's bounds, for sampling its mask.
					double stx = (x-sel.getX())/sel.getWidth();
					double sty = (y-sel.getY())/sel.getHeight();
					stampBuf.put((float)x);
					stampBuf.put((float)y);

					stampBuf.put((float)(.5 + (.5 + ex) * dx));
					stampBuf.put((float)(.5 + (.5 + ey) * dy));

					stampBuf.put((float)stx);
					stampBuf.put((float)sty);
				}
			}
			// Pressure scales opacity only with varyOpacity; for buttons other than 1, z is always
			// 1.
			alphaGamma.x = settings.varyOpacity ? point.zf() : 1;
			alphaGamma.y = settings.gamma;
			// The 24 puts leave the position at the end; rewinding lets the upload and the next
			// stamp start at 0.
			stampBuf.rewind();
			gl.glBindBuffer(stampVBO.target, stampVBO.handle);
			gl.glBufferSubData(stampVBO.target, 0, stampBuf.capacity() * 4, stampBuf);
			stampVAO.render(tool.plugin.paintbrushShader, transform,
			  ShaderSampler.COLOR.binding(brushTexture),
			  ShaderSampler.SELECTION.binding(canvas.selection.getMaskTexture()),
			  alphaGamma);
		}, null);

		// Advancing n after every stamp keeps each stamp's brush number and seed in sequence.
		n++;
	}

	@Override
	public String getName() {
		return tool.toString();
	}

	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		Mouse mouse = workspace.mouse;
		// Releasing the button returns true; while it is held, update returns false.
		if(!mouse.down(mouseButton)) {
			return true;
		}

		Vec3D[] path = workspace.mouse.getPath();
		float[] lastTT = inputTT.get(inputTT.size() - 1);
		float[] coord = new float[2];
		Transform2D fromNDC = transform.createInverse();
		for(int i = 0; i < path.length; i++) {
			Vec3D p = path[i];
			// Button-1 samples with zero pressure are dropped.
			if(mouseButton == 1 && p.z == 0f) {
				continue;
			}
			coord[0] = p.xf();
			coord[1] = p.yf();
			// Workspace coordinates go to NDC, then through the inverse canvas transform into
			// canvas pixels.
			workspace.workspaceToNDC(coord, 0, 1);
			fromNDC.getTransform().transform(coord, coord);
			p = new Vec3D(coord[0], coord[1], mouseButton == 1 ? p.z : 1.0);
			float[] tt = currentTT();
			// Spreads this batch's times between lastTT and now with weights 1-(i+1)/length: for 4
			// samples 0.75, 0.5, 0.25 and 0, the final sample getting weight 0.
			Vec.lerp(tt, 0, lastTT, 0, tt.length, 1 - (i+1)/(double)path.length);
			inputPoints.add(p);
			inputTT.add(tt);
			tracer.addPoint(p, tt);
		}
		blitStroke();
		workspace.cursor = workspace.skin.cursors.get("pencil");
		workspace.statusBar.cursor(gui, localMouse);
		return false;
	}

	protected Rectangle getTransferRect() {
		// Pads the traced bounds by half the diagonal of a 256-pixel square, about 181 pixels.
		double r = Math.sqrt(2) * .5 * 256;
		int x0 = (int)Math.floor(tracer.getMinX() - r);
		int y0 = (int)Math.floor(tracer.getMinY() - r);
		int x1 = (int)Math.ceil(tracer.getMaxX() + r);
		int y1 = (int)Math.ceil(tracer.getMaxY() + r);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}
	protected Rectangle getEditRect() {
		// A square of side size, rotated to any angle, stays within size·√2/2 of its centre; size
		// 20 pads by about 14.14, rounded outward.
		double r = Math.sqrt(2) * .5 * settings.size;
		int x0 = (int)Math.floor(tracer.getMinX() - r);
		int y0 = (int)Math.floor(tracer.getMinY() - r);
		int x1 = (int)Math.ceil(tracer.getMaxX() + r);
		int y1 = (int)Math.ceil(tracer.getMaxY() + r);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}
	protected void clipRect(Rectangle rect) {
		// Narrows rect in place to the visible layer bounds and, when something is selected, to
		// the selection bounds.
		Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
		if(!canvas.selection.isEmpty()) {
			Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
		}
	}

	@Override
	public void deactivate() {
		// Closing flushes the final pending stamp before the last blit.
		tracer.close();
		blitStroke();
		// An empty padded area means the edit is cancelled in the undo manager instead of
		// recorded.
		if(getEditRect().isEmpty()) {
			undoMan.cancel(this);
		} else {
			super.deactivate();
		}
	}

	public void apply() {
		// Replays the recorded input through a fresh tracer; with n back at 1 and baseSeed
		// unchanged, the stamps come out the same.
		resetStroke();
		for(int i = 0; i < inputPoints.size(); i++) {
			tracer.addPoint(inputPoints.get(i), inputTT.get(i));
		}
		tracer.close();
		blitStroke();
	}
	public void reapply() {
		// restore runs before the replay, as in the constructor before the first point.
		restore();
		apply();
	}
	protected void blitStroke() {
		// Limits the blit to the saved data region, the layer bounds and the padded stroke bounds;
		// draw reads the underlying pixels from data.tex at data.offset.
		Rectangle clip = new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height);
		Rectangle.intersect(getLayer().getBounds(), clip, clip);

		Rectangle.intersect(getEditRect(), clip, clip);

		Tex strokeTexture = canvas.getStrokeTexture4();

		// draw the unpremultiplied stroke texture within the clip, then the blended stroke
		getLayer().draw(transform -> {
			VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, clip, new Point(), strokeTexture.size);
			vao.render(workspace.shaders.get("transform2DTex2D.vert:filter/unpremultiply.frag"),
			  transform, ShaderSampler.COLOR.binding(strokeTexture));
			vao.dispose();
		}, clip);

		getLayer().draw(this::draw, clip);
	}
	protected void draw(Transform2D transform) {
		Tex strokeTexture = canvas.getStrokeTexture4();

		// Each button has its own blend mode; the shader unpremultiplies the stroke texture
		// sampled as source.
		BlendModeID bm = mouseButton == 1 ? settings.lmbBM : settings.rmbBM;
		ShaderProgram blend = bm.getShader().getProgram(workspace.shaders, BlendModeShader.UNPREMULTIPLY_SRC, BlendModeShader.DEFAULT_DST);

		VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
		  new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height), new Point(), strokeTexture.size, data.offset, data.tex.size);
		// Colour is premultiplied by opacity: colour (1, 0.5, 0) at opacity 0.5 is sent as (0.5,
		// 0.25, 0, 0.5).
		vao.render(blend, transform,
		  ShaderSampler.SRC.binding(strokeTexture),
		  ShaderSampler.DST.binding(data.tex),
		  VertexAttribute.COLOR.float4(
			 color[0] * settings.opacity,
			 color[1] * settings.opacity,
			 color[2] * settings.opacity,
				   settings.opacity));
		vao.dispose();
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// Row 0 holds the colour field across columns 1 and 2; tool options start at row 1 and
		// call reapply, since they change stamping.
		HSizedGrid grid = new HSizedGrid(root, 3, tool.getOptionsHeight() + 1);
		grid.xWeights[1] = 1;
		grid.add(new HText(root, "Brush Colour"), 0, 0);
		grid.add(new HColorField(root, workspace, true) {
			protected void setValue(float[] rgb) {
				RGB.set(color, rgb, 0);
				// Colour only affects compositing, so a blit suffices without a replay.
				blitStroke();
			}
			protected float[] getValue() {
				return color;
			}
		}, 1, 0, 2, 1);
		tool.createOptions(gui, grid, settings, 1, PaintbrushEdit.this::reapply);
		return grid;
	}

	@Override
	public Class<? extends Paintbrush> getToolType() {
		return tool.getClass();
	}
	@Override
	public void copyFrom(ToolManager man, int index) {
		// Loads settings from the manager's tool of the same class at index and replays the stroke
		// with them.
		settings.copyFrom(man.getTool(getToolType(), index).settings);
		reapply();
	}
	@Override
	public void copyTo(ToolManager man, int index) {
		man.getTool(getToolType(), index).settings.copyFrom(settings);
	}

	@Override
	public boolean appliesTo(int layerIndex) {
		// No per-layer preview: the stroke is drawn into the layer itself, and while active the
		// brush outline appears through previewSelection.
		return false;
	}
	@Override
	public void preview(CanvasCompositor compositor, Transform2D transform, Tex dst, float dtx1, float dty1, int layerIndex) {}
	@Override
	public boolean appliesToSelection() {
		return isActive();
	}
	@Override
	public void previewSelection(Transform2D transform, double angle, int zoom) {
		CanvasGUI.renderSelection(canvas, transform, zoom);
		transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);

		Vector3D last = inputPoints.get(inputPoints.size() - 1);
		// Direction runs from the second-last traced point (or the last one, if only one exists)
		// to the latest input point.
		Vector3D prev = dm2 >= 0 ? pm2 : pm1;
		double direction = Trig.dir(prev.x(), prev.y(), last.x(), last.y());
		Tex brushTexture = brush.getTexture(gl, pm1, ttm1, 0, direction, baseNumber + n, baseSeed + n);
		// s is an outline width in canvas pixels of at least 1, found as 2 divided by the zoom
		// scale: scale 0.5 gives 4, scale 4 gives 1.
		float s = Math.max(2 / (float)CanvasGUI.getScale(zoom), 1f);
		float dx, dy;
		if(brushTexture.width == brushTexture.height) {
			dx = (float)dm1;
			dy = (float)dm1;
		} else if(brushTexture.width > brushTexture.height) {
			dx = (float)dm1;
			dy = (float)(dm1 * brushTexture.height / brushTexture.width);
		} else {
			dy = (float)dm1;
			dx = (float)(dm1 * brushTexture.width / brushTexture.height);
		}
		float ex = s * .5f / Math.min(dx, brushTexture.width);
		float ey = s * .5f / Math.min(dy, brushTexture.height);
		// The texture matrix widens the sampled range by ex on each side, like the stamp's texture
		// coordinates.
		Transform2D tm = new Transform2D(ShaderUniform.TEXTURE_MATRIX0);
		tm.translate(-ex, -ey);
		tm.scale(1 + 2*ex, 1 + 2*ey);

		// The quad sits at the current stamp position, rotated as stamp would rotate it, and
		// scaled to half the stamp size plus s; the brush texture goes through the selection
		// shader, with unit giving s in texture units.
		transform.translate(pm1.x, pm1.y);
		if(settings.varyAngle) {
			transform.rotate(settings.angle + direction - 90);
		} else {
			transform.rotate(settings.angle);
		}
		transform.scale(dx/2 + s, dy/2 + s);
		canvas.man.rect.render(workspace.shaders.get("transform2DTex2DTM.vert:selection.frag"),
		  transform,
		  tm,
		  ShaderSampler.SELECTION.binding(brushTexture),
		  ShaderUniform.float2("unit", s/dx, s/dy));
	}
}
