/*
 * Builds a selection from a magnetic lasso path. The constructor reads the active layer's pixels
 * into an IntSci path finder and places the first seed at the snapped mouse position. Each update
 * feeds it the snapped mouse and the elapsed time and adds seeds on later clicks, while
 * previewSelection draws the path and markers. deactivate closes the loop and calls validate,
 * which turns the paths into a contour with bounds and drops the IntSci. apply then fills the
 * contour into the stroke texture, optionally blurs it by the feather amount, and blends it into
 * the selection layer, so validate must run before apply or getEditRect.
 */
package owg.y4.tool.select;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;
import com.jogamp.opengl.glu.GLUtessellatorCallback;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.GLState;
import owg.gl.PrimitiveType;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.math.MinMax;
import owg.util.math.Vec2D;
import owg.util.mutablecells.MutableObject;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.filter.GaussianBlur;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.tool.select.intsci.DecoratedPoint;
import owg.y4.tool.select.intsci.GPUImagePreprocessor;
import owg.y4.tool.select.intsci.ImagePreprocessor;
import owg.y4.tool.select.intsci.IntSci;
import owg.y4.tool.select.intsci.Neighborhood;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;
import owg.y4.undo.SelectionTexEdit;

public class MagneticLassoEdit extends SelectionTexEdit
		implements ActiveEdit, ModifiableEdit, TransferableEdit, PreviewEdit, StandardActionHandler {
	protected final MagneticLasso tool;
	/**
	 * Taken from the tool's settings by clone; the options panel and copyFrom change this object,
	 * not the tool's own settings.
	 */
	protected final MagneticLasso.Settings settings;
	protected SelectionBlendMode mode;
	protected IntSci intSci;
	/**
	 * Millisecond timestamp of the previous update, used to pass the elapsed time to
	 * intSci.update.
	 */
	protected long lastTime;
	/**
	 * Latest mouse position in canvas space; previewSelection centres the snap box on it.
	 */
	protected Vec2D mouse;
	
	/**
	 * Stays false until button 1 is first seen up, so the press that started this edit does not
	 * also add a second seed.
	 */
	protected boolean released = false;
	protected boolean valid = false;
	/**
	 * Bounding box of the contour in canvas pixels, filled by validate; min corner starts at the
	 * canvas size and max corner at 0 so the first point sets both.
	 */
	protected double x0, y0;
	protected double x1, y1;
	protected ArrayList<Vec2D> contour = null;
	
	public MagneticLassoEdit(Canvas canvas, MagneticLasso tool, Vec2D mouse, SelectionBlendMode mode) {
		super(canvas);
		this.tool = tool;
		settings = tool.settings.clone(MagneticLasso.Settings.class);
		this.mode = mode;
		this.mouse = mouse;
		
		Layer layer = canvas.getActiveLayer();
		// One array covering the whole layer: width * height * pixelSize bytes.
		byte[] rgba = new byte[layer.getWidth() * layer.getHeight() * layer.pixelSize];
		layer.getPixels(null, ByteBuffer.wrap(rgba));
		
		Tex tex = layer.getTexture();
		TexSampler samp = tex.getSampler();
		tex.setSampler(TexSampler.NEAREST_CLAMP);
		// Antialias selects eight-way pixel connectivity for the path search, otherwise four-way.
		Neighborhood n = settings.antialias ? Neighborhood.EIGHT : Neighborhood.FOUR;
		ImagePreprocessor images = new GPUImagePreprocessor(workspace, tex, n);
		intSci = new IntSci(rgba, layer.getWidth(), layer.getHeight(), n, workspace.executor, images);
		intSci.snapRadius = settings.snapRadius;
		intSci.training = settings.edgeTraining;
		intSci.trainingLength = settings.trainingSampleCount;
		intSci.colorOffset0 = settings.edgeOffset;
		// The two colour offsets span the edge band, e.g. edgeOffset 1 and edgeSize 2 give offsets
		// 1 and 3.
		intSci.colorOffset1 = settings.edgeOffset + settings.edgeSize;
		
		intSci.cooling = settings.pathCooling;
		intSci.timeThresholdLow = (int) settings.coolingThreshold;
		// Redraw thresholds are 3.5 times the time thresholds and truncated to int, e.g.
		// coolingThreshold 200 and coolingDelay 300 give time 200/500 and redraw 700/1750.
		intSci.redrawThresholdLow = (int) (settings.coolingThreshold * 3.5);
		intSci.timeThresholdHigh = (int) (settings.coolingThreshold + settings.coolingDelay);
		intSci.redrawThresholdHigh = (int) ((settings.coolingThreshold + settings.coolingDelay) * 3.5);
		
		intSci.addSeed(intSci.snap(mouse), false, false);
		tex.setSampler(samp);
		lastTime = System.currentTimeMillis();
	}

	@Override public void commit() {}
	
	@Override
	public boolean autoUpdate() {
		return true;
	}
	
	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		// Snapping and the live path both follow the mouse on every frame, even before any click.
		mouse = localMouse;
		if (!released && !workspace.mouse.down(1))
			released = true;
		
		long time = System.currentTimeMillis();
		Point pt = intSci.snap(localMouse);
		intSci.update(pt, time - lastTime);
		// A new seed resets valid, since any contour built earlier no longer matches the seeds.
		if (workspace.mouse.pressing(1) && released) {
			intSci.addSeed(pt, false, false);
			valid = false;
		}
		lastTime = time;
		
		workspace.statusBar.cursor(gui, localMouse);
		// True only on the frame mouse button 3 is released.
		return workspace.mouse.releasing(3);
	}

	@Override
	protected Rectangle getEditRect() {
		// Grows the contour bounds by the feather radius, rounding outward: x0 10.2, x1 20.0 and
		// feather 3 give x 7 and width 16.
		assert valid;
		int e = settings.feather;
		int x0 = (int) Math.floor(this.x0 - e);
		int y0 = (int) Math.floor(this.y0 - e);
		int x1 = (int) Math.ceil(this.x1 + e);
		int y1 = (int) Math.ceil(this.y1 + e);
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	@Override
	public String getName() {
		return tool.toString();
	}

	@Override
	protected void clipRect(Rectangle rect) {
		// For MULTIPLY and REPLACE the rect is first grown to cover the existing selection bounds;
		// it then still falls through to the canvas clip below.
		if (selectedBounds != null && (mode == SelectionBlendMode.MULTIPLY || mode == SelectionBlendMode.REPLACE))
			Rectangle.union(selectedBounds, rect, rect);
		if (selectedBounds != null && mode == SelectionBlendMode.SUBTRACT)
			Rectangle.intersect(selectedBounds, rect, rect);
		else
			Rectangle.intersect(new Rectangle(canvas.getWidth(), canvas.getHeight()), rect, rect);
	}

	@Override
	public void deactivate() {
		// Two seeds or fewer cannot enclose an area, so the edit is cancelled and removed from the
		// undo manager instead of applied.
		if (intSci.seeds.size() <= 2) {
			intSci.cancel();
			undoMan.cancel(this);
			return;
		}
		
		// Re-adding the first seed's point closes the loop, which is why validate can expect the
		// contour's first and last points to match.
		intSci.addSeed(intSci.seeds.get(0).point, false, true);
		assert !valid;
		validate();
		apply();
		super.deactivate();
	}
	/**
	 * Must run once, before apply: it consumes and nulls intSci, so update, previewSelection and
	 * handle cannot use it afterwards.
	 */
	protected void validate() {
		x0 = canvas.getWidth();
		y0 = canvas.getHeight();
		x1 = 0;
		y1 = 0;
		
		contour = new ArrayList<>();
		// A mutable holder is used because the lambda cannot reassign a local; consecutive
		// repeated points are skipped so no zero-length segments reach the tessellator.
		MutableObject<Point> lastP = new MutableObject<>(null);
		intSci.visitPaths((p) -> {
			if (p.equals(lastP.value))
				return;
			lastP.value = p;
			Vec2D pt = new Vec2D(p.x, p.y);
			contour.add(pt);
			x0 = Math.min(x0, p.x);
			y0 = Math.min(y0, p.y);
			x1 = Math.max(x1, p.x);
			y1 = Math.max(y1, p.y);
		});
		assert contour.get(0).equals(contour.get(contour.size() - 1));
		intSci.cancel();
		intSci = null;
		valid = true;
	}

	@Override
	public void apply() {
		assert valid;
		
		// The shape is first drawn into stroke texture 1, which the feather passes and
		// drawToSelection then read; apply also runs again from the options panel and copyFrom,
		// redrawing from the stored contour.
		Tex strokeTex = canvas.getStrokeTexture1();
		canvas.draw(strokeTex, this::drawShape, null);
		
		if (settings.feather > 0) {
			// Viewport, scissor and blend are saved here and restored at the end; scissor and
			// blend are off so each pass overwrites its whole target instead of being clipped or
			// added up.
			GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
			ShaderProgram shader = workspace.shaders.get(
					"transform2DTex2D.vert:separateConvolution1.frag");
			float[] halfKernel = GaussianBlur.makeKernel(settings.feather);
			gl.glDisable(GL.GL_SCISSOR_TEST);
			gl.glDisable(GL.GL_BLEND);
			
			//Horizontal pass
			Rectangle modRect = getEditRect();
			// temp is one-channel and transposed: its width is the rect's height and its height
			// the rect's width.
			Tex temp = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false,
					new TexSize(modRect.height, modRect.width),
					TexSampler.NEAREST_CLAMP, TexSwizzle.INTENSITY);
			TexSampler oldSampler = strokeTex.getSampler();
			// Nearest, clamped sampling makes each kernel tap read one exact texel and keeps taps
			// near the border from wrapping.
			strokeTex.setSampler(TexSampler.NEAREST_CLAMP);
			canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(temp));
			canvas.fbo.bind(FramebufferUsage.DRAW);
			gl.glViewport(0, 0, modRect.height, modRect.width);
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
					texCoord0);
			float tx0 = (float) modRect.x / canvas.getWidth();
			float ty0 = (float) modRect.y / canvas.getHeight();
			float tx1 = tx0 + (float) modRect.width / canvas.getWidth();
			float ty1 = ty0 + (float) modRect.height / canvas.getHeight();
			// These vertices transpose the rect: the stroke's x runs along temp's y, and its y
			// runs along temp's x from the right edge back to 0, so the shader's step along the
			// sampled texture's width blurs stroke rows here.
			texCoord0.set(tx0, ty0); rectBuilder.vertex(modRect.height, 0);
			texCoord0.set(tx1, ty0); rectBuilder.vertex(modRect.height, modRect.width);
			texCoord0.set(tx0, ty1); rectBuilder.vertex(0, 0);
			texCoord0.set(tx1, ty1); rectBuilder.vertex(0, modRect.width);
			Transform2D transform = new Transform2D();
			transform.setToOrtho(0, 0, modRect.height, modRect.width, false);
			
			rectBuilder.render(shader, transform, VertexAttribute.COLOR.float4(1, 1, 1, 1),
					ShaderUniform.int1("halfKernelSize", halfKernel.length),
					ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
					ShaderUniform.float1("stepSize", 1.0f / canvas.getWidth()),
					ShaderSampler.COLOR.binding(strokeTex));
			
			//Vertical pass
			canvas.fbo.unbind(FramebufferUsage.DRAW);
			// The second pass writes back into the stroke texture, clearing it fully; only the
			// feathered rect gets blurred content, which is enough because the shape lies inside
			// the contour bounds.
			canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(strokeTex));
			canvas.fbo.bind(FramebufferUsage.DRAW);
			gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			
			texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
					texCoord0);
			// Transposes temp back, so each canvas pixel returns to its place and the blur step
			// along temp's width now covers the stroke's columns.
			texCoord0.set(1, 0); rectBuilder.vertex(modRect.x, modRect.y);
			texCoord0.set(1, 1); rectBuilder.vertex(modRect.x + modRect.width, modRect.y);
			texCoord0.set(0, 0); rectBuilder.vertex(modRect.x, modRect.y + modRect.height);
			texCoord0.set(0, 1); rectBuilder.vertex(modRect.x + modRect.width, modRect.y + modRect.height);
			transform = new Transform2D();
			transform.setToOrtho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
			
			rectBuilder.render(shader, transform, VertexAttribute.COLOR.float4(1, 1, 1, 1),
					ShaderUniform.int1("halfKernelSize", halfKernel.length),
					ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
					ShaderUniform.float1("stepSize", 1.0f / temp.width),
					ShaderSampler.COLOR.binding(temp));
			
			canvas.fbo.unbind(FramebufferUsage.DRAW);
			strokeTex.setSampler(oldSampler);
			temp.dispose();
			state.restore();
		}
		
		restore();
		// The draw into the layer is limited to the feathered bounds after clipRect adjusts them
		// for the blend mode.
		Rectangle scissor = getEditRect();
		clipRect(scissor);
		getLayer().draw(this::drawToSelection, scissor);
	}
	
	protected void drawShape(Transform2D transform) {
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendEquation(GL.GL_FUNC_ADD);
		// Additive ONE/ONE blending makes the two offset polygons drawn below add up where they
		// overlap.
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
		
		// Tessellator output is grouped by GL primitive type, one builder for each type the
		// tessellator emits, and every primitive is split off with slice in end.
		HashMap<Integer, ModelBuilder2F> polygonModeBuilders = new HashMap<>();
		GLUtessellatorCallback tessCallback = new GLUtessellatorCallback() {
			ModelBuilder2F builder = null;
			@Override public void begin(int type) {
				builder = polygonModeBuilders.get(type);
				if (builder == null) {
					builder = new ModelBuilder2F(PrimitiveType.of(type));
					polygonModeBuilders.put(type, builder);
				}
			}
			@Override public void beginData(int type, Object polygonData) {}
			@Override public void vertex(Object vertexData) {
				builder.vertex((Vec2D) vertexData);
			}
			@Override public void vertexData(Object vertexData, Object polygonData) {}
			@Override public void edgeFlag(boolean boundaryEdge) {}
			@Override public void edgeFlagData(boolean boundaryEdge, Object polygonData) {}
			@Override
			public void combine(double[] coords, Object[] data,
					float[] weight, Object[] outData) {
				// New intersection points get a fresh Vec2D, which the vertex callback then
				// receives like any contour point.
				outData[0] = new Vec2D(coords[0], coords[1]);
			}
			@Override
			public void combineData(double[] coords, Object[] data,
					float[] weight, Object[] outData, Object polygonData) {}
			@Override public void end() {
				builder.slice();
				builder = null;
			}
			@Override public void endData(Object polygonData) {}
			@Override
			public void error(int errnum) {
				System.err.println("Tessellation error 0x"
						+ Integer.toHexString(errnum) + ": "
						+ workspace.glu.gluErrorString(errnum));
			}
			@Override
			public void errorData(int errnum, Object polygonData) {
				System.err.println("Tessellation errorData 0x"
						+ Integer.toHexString(errnum) + ": "
						+ workspace.glu.gluErrorString(errnum));
			}
		};
		GLUtessellator tess = GLU.gluNewTess();
		GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_END, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
		
		// Runs exactly twice, with d = -0.125 and d = 0.125, drawing the contour shifted an eighth
		// of a pixel to each side along each segment's normal.
		for (double d = -0.125; d <= 0.125; d += 0.25) {
			GLU.gluTessBeginPolygon(tess, null);
			GLU.gluTessBeginContour(tess);
			Vec2D lastP = contour.get(0);
			double[] coords = new double[3];
			// Starts at index 1 because each offset needs the previous point; since the contour is
			// closed, its last point equals the first and stands in for it.
			for (int i = 1; i < contour.size(); i++) {
				Vec2D p = contour.get(i);
				Vec2D o = p.subbed(lastP).orthogonaled().normalized();
				lastP = p;
				p = p.maded(o, d);
				coords[0] = p.x;
				coords[1] = p.y;
				GLU.gluTessVertex(tess, coords, 0, p);
			}
			GLU.gluTessEndContour(tess);
			GLU.gluTessEndPolygon(tess);
		}
		GLU.gluDeleteTess(tess);
		ShaderProgram polyShader = workspace.shaders.get(
				"transform2DTex2D.vert:color.frag");
		// Each polygon gets half the opacity, rounded up to a byte step: opacity 1 gives
		// ceil(127.5) = 128, so both passes sum to 256/255 and saturate at 1, while edges covered
		// by one pass get about half.
		float op = (float) Math.ceil(settings.opacity * 255.0f / 2) / 255.0f;
		for (ModelBuilder2F builder : polygonModeBuilders.values()) {
			builder.render(polyShader, transform,
					VertexAttribute.COLOR.float4(op, op, op, op));
		}
	}
	
	protected void drawToSelection(Transform2D transform) {
		// The selection blend mode sets how the stroke texture combines with the existing
		// selection.
		mode.apply(gl);
		ShaderProgram tex2D = workspace.shaders.get(
				"transform2DTex2D.vert:colorTex2D.frag");
		AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
		ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
				texCoord0);
		// The quad covers the whole canvas; the scissor rect from apply limits what is actually
		// written.
		int x0 = 0, y0 = 0;
		int x1 = canvas.getWidth(), y1 = canvas.getHeight();
		float tx0 = (float) x0 / canvas.getWidth();
		float ty0 = (float) y0 / canvas.getHeight();
		float tx1 = (float) x1 / canvas.getWidth();
		float ty1 = (float) y1 / canvas.getHeight();
		texCoord0.set(tx0, ty0); rectBuilder.vertex(x0, y0);
		texCoord0.set(tx1, ty0); rectBuilder.vertex(x1, y0);
		texCoord0.set(tx0, ty1); rectBuilder.vertex(x0, y1);
		texCoord0.set(tx1, ty1); rectBuilder.vertex(x1, y1);
		rectBuilder.render(tex2D, transform,
				VertexAttribute.COLOR.float4(
						settings.opacity, settings.opacity, settings.opacity, settings.opacity),
				ShaderSampler.COLOR.binding(canvas.getStrokeTexture1()));
	}

	@Override
	public String testEnablement(StandardAction action, String defaultMessage) {
		// Returning null marks the action as enabled; any string is the reason it is not.
		if (!isActive())
			return defaultMessage;
		
		if (action == StandardAction.UNDO || action == StandardAction.DELETE) {
			// After validate intSci is null, so undo then reports nothing to undo.
			if (intSci != null && intSci.canUndo())
				return null;
			return "Nothing to undo for " + this;
		}
		
		return defaultMessage;
	}

	@Override
	public boolean handle(StandardAction action) {
		if (action != StandardAction.UNDO && action != StandardAction.DELETE)
			return false;
			
		return intSci.undo();
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// Three columns; one row for the blend mode plus the rows the tool's options need, with
		// column 1 taking the spare width.
		HSizedGrid grid = new HSizedGrid(root, 3, 1 + tool.getOptionsHeight());
		grid.xWeights[1] = 1;
		int y = 0;
		grid.add(new HText(root, "Blend Mode"), 0, y);
		grid.add(new HEnumButton<SelectionBlendMode>(gui, SelectionBlendMode.SUBTRACT.toString()) {
			@Override
			protected void setValue(SelectionBlendMode value) {
				// Changing the mode reapplies the edit so the selection reflects the new blend at
				// once.
				mode = value;
				apply();
			}
			@Override
			protected SelectionBlendMode getValue() {
				return mode;
			}
		}, 1, y, 2, 1);
		
		y++;
		// Tool options start on the row after the blend mode, and any change reapplies the edit.
		y = tool.createOptions(gui, settings, grid, y, false, () -> {
			apply();
		});
		
		return grid;
	}

	@Override public boolean appliesTo(int layerIndex) { return false; }
	@Override public void preview(CanvasCompositor compositor,
			Transform2D transform, Tex dst, float dtx1, float dty1,
			int layerIndex) {}
	
	/**
	 * Selection previews are drawn until the superclass marks the edit finished.
	 */
	@Override public boolean appliesToSelection() { return !finished; }
	@Override
	public void previewSelection(Transform2D transform, double angle, int zoom) {
		double scale = CanvasGUI.getScale(zoom);
		CanvasGUI.renderSelection(canvas, transform, zoom);
		// After the selection is drawn, the transform maps canvas pixels, so path points and
		// markers are drawn in pixel coordinates.
		transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
		ShaderProgram white = workspace.shaders.get(
				"transform2DTex2D.vert:white.frag");
		ShaderProgram ct2da = workspace.shaders.get("transform2DTex3D.vert:colorTex2DArray.frag");
		
		ModelBuilder2F pathBuilder = new ModelBuilder2F(PrimitiveType.LINE_STRIP);
		
		if (settings.snapRadius > 0) {
			// Outlines the snap area, a square of 2 * snapRadius + 1 pixels around the mouse; the
			// 0.5 margin puts the edge outside the outer pixels, and the fifth vertex closes the
			// loop.
			pathBuilder.vertex(mouse.x + settings.snapRadius + 0.5, mouse.y - settings.snapRadius - 0.5);
			pathBuilder.vertex(mouse.x - settings.snapRadius - 0.5, mouse.y - settings.snapRadius - 0.5);
			pathBuilder.vertex(mouse.x - settings.snapRadius - 0.5, mouse.y + settings.snapRadius + 0.5);
			pathBuilder.vertex(mouse.x + settings.snapRadius + 0.5, mouse.y + settings.snapRadius + 0.5);
			pathBuilder.vertex(mouse.x + settings.snapRadius + 0.5, mouse.y - settings.snapRadius - 0.5);
			pathBuilder.slice();
		}
		
		intSci.visitPaths((p) -> {
			pathBuilder.vertex(p.x, p.y);
		});
		pathBuilder.slice();
		// The live wire from the last seed to the current target is drawn as its own strip after
		// the committed paths.
		intSci.lastState.visit((p) -> {
			pathBuilder.vertex(p.x, p.y);
		}, intSci.liveWireState.target);
		
		Tex target = workspace.textures.get("target");
		AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
		AttribBuilder4F vColor = new AttribBuilder4F(VertexAttribute.COLOR);
		ModelBuilder2F targetBuilder = new ModelBuilder2F(
				PrimitiveType.TRIANGLE_STRIP, texCoord0, vColor);
		// Markers are sized by half the marker texture width divided by the zoom scale, so they
		// stay the same size on screen.
		float s = (float) (target.width / 2.0 / scale);
		
		for (DecoratedPoint seedPt : intSci.seeds) {
			// Auto-placed seeds are blue and clicked seeds orange.
			if (seedPt.auto)
				vColor.set(0, 0, 1, 1);
			else
				vColor.set(1, 0.5, 0, 1);
			renderTarget(texCoord0, targetBuilder, seedPt.point, s);
			targetBuilder.slice();
		}
		if (intSci.liveWireState.autoCandidate != null) {
			// The candidate's alpha is the smallest of 1 and its two progress ratios, e.g.
			// maxRedrawHistory 875 against redrawThresholdHigh 1750 caps it at 0.5.
			float m = MinMax.min(1.0f, 
					(float) intSci.liveWireState.maxRedrawHistory / intSci.redrawThresholdHigh,
					intSci.liveWireState.maxTimeHistory / intSci.timeThresholdHigh);
			vColor.set(0, 0.75, 0.75, m);
			renderTarget(texCoord0, targetBuilder,
					intSci.liveWireState.autoCandidate, s);
			targetBuilder.slice();
		}
		
		if (intSci.liveWireState.target != null) {
			vColor.set(1, 0, 0, 0.5);
			renderTarget(texCoord0, targetBuilder,
					intSci.liveWireState.target, s);
		}
		
		// Thick lines for the path; the width is reset to 1 once drawing is done.
		gl.glLineWidth(2);
		pathBuilder.render(white, transform);
		// Markers use standard alpha blending so their vertex alpha, such as the candidate's
		// progress, shows through.
		gl.glBlendEquation(GL.GL_FUNC_ADD);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		targetBuilder.render(ct2da, transform,
				ShaderSampler.COLOR.binding(target));
		gl.glLineWidth(1);
	}
	/**
	 * Adds a textured quad centred on the point, reaching s units to each side, with texture
	 * coordinates 0 to 1.
	 */
	protected static void renderTarget(AttribBuilder2F texCoord0,
			ModelBuilder2F targetBuilder, Point target, float s) {
		texCoord0.set(0, 0);
		targetBuilder.vertex(target.x - s, target.y - s);
		texCoord0.set(1, 0);
		targetBuilder.vertex(target.x + s, target.y - s);
		texCoord0.set(0, 1);
		targetBuilder.vertex(target.x - s, target.y + s);
		texCoord0.set(1, 1);
		targetBuilder.vertex(target.x + s, target.y + s);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends MagneticLasso> getToolType() {
		// The runtime class of this edit's tool, used by copyFrom and copyTo to find tools of the
		// same type.
		return (Class<? extends MagneticLasso>) tool.getClass();
	}
	@Override
	public void copyFrom(ToolManager man, int index) {
		MagneticLasso.Settings src = man.getTool(getToolType(), index).settings;
		// Only opacity and feather are copied in, the two settings apply uses without the path
		// finder, and the shape is redrawn with them.
		settings.opacity = src.opacity;
		settings.feather = src.feather;
		apply();
	}
	@Override
	public void copyTo(ToolManager man, int index) {
		// Copies every setting of this edit into the tool at the given index.
		man.getTool(getToolType(), index).settings.copyFrom(settings);
	}
}
