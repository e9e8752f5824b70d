/*
 * Builds an interactive straight line, polyline or closed loop on one canvas layer from mouse
 * input, then renders it into the layer. update() runs once per frame: it moves the last point to
 * follow the mouse, and in poly modes it adds points on presses of button 1. Whenever a change
 * clears valid, validate() calls apply(). apply() draws the stroke's coverage into the canvas's
 * shared stroke texture, then blends that coverage over the layer with a solid or gradient colour.
 * The bounds apply() computes also size the edit and transfer rectangles. A private undo manager
 * records added points, and the options panel edits colours and settings and forces a redraw.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntToDoubleFunction;

import owg.bastardgui.HComponent;
import owg.bastardgui.HHBox;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.AttribBuilder3F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSwizzle;
import owg.util.color.RGB;
import owg.util.math.Lerp;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.util.simpleundomanager.SimpleUndoManager;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.misc.AngularLines;
import owg.y4.misc.PixelLines;
import owg.y4.misc.RoundedLines;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.GPULayerEdit;
import owg.y4.undo.ModifiableEdit;

/**
 * Acts both as the undo record for the layer change and as the live tool session while the line is
 * being drawn.
 */
public class LineEdit extends GPULayerEdit implements
		ActiveEdit, ModifiableEdit, TransferableEdit,
		StandardActionHandler {
	public final LineTool tool;
	public final LineTool.Settings settings;
	/**
	 * color comes from the palette slot of the pressed button. altColor comes from slot 3 when
	 * button 1 was used and from slot 1 otherwise, and it serves as the start colour of a
	 * gradient.
	 */
	public final float[] color = new float[3], altColor = new float[3];
	public final int mouseButton;
	/**
	 * A sharp end is drawn with radius 0.5 instead of half the stroke size, so it tapers to a
	 * point.
	 */
	public boolean sharpStart, sharpEnd;
	
	protected final SimpleUndoManager undo;
	
	/**
	 * The last entry of points always tracks the mouse as the live point. arrowHead is cleared and
	 * rebuilt on every apply.
	 */
	protected ArrayList<Vec2D> points, arrowHead;
	/**
	 * In poly mode, released becomes true only after the starting button is let go, so the initial
	 * press cannot also add a point.
	 */
	protected boolean released = false, valid = false;
	/**
	 * The t bounds cover only the line's points. The e bounds also include the arrowhead.
	 */
	protected double tx0, ty0, tx1, ty1;
	protected double ex0, ey0, ex1, ey1;
	
	public LineEdit(Canvas canvas, LineTool tool, Vec2D mouse, int button, boolean sharpStart, boolean sharpEnd) {
		super(canvas);
		this.tool = tool;
		this.settings = tool.settings.clone(LineTool.Settings.class);
		tool.palette.getColor(button, color);
		tool.palette.getColor(button == 1 ? 3 : 1, altColor);
		mouseButton = button;
		// Loop mode never uses sharp ends, and a non-poly line asking for both sharp ends gets
		// neither.
		if(settings.mode.loop) this.sharpStart = this.sharpEnd = false; else
		if(sharpStart && sharpEnd && !settings.mode.poly) this.sharpStart = this.sharpEnd = false; else {
			this.sharpStart = sharpStart;
			this.sharpEnd = sharpEnd;
		}
		undo = new SimpleUndoManager(100);
		
		points = new ArrayList<>();
		// Two copies of the press point: the first is the fixed anchor and the second is the live
		// end that update() moves.
		points.add(mouse);
		points.add(mouse);
		arrowHead = new ArrayList<>(3);
	}
	
	@Override
	public void commit() { }
	
	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D mouse) {
		if(!settings.mode.poly) {
			Vec2D lp = points.get(points.size()-1);
			if(!lp.equals(mouse)) {
				points.set(points.size()-1, mouse);
				valid = false;
			}
			validate(); // always validate when there's just one segment
			
			workspace.statusBar.dragCursor(gui, points.get(0), mouse);
			
			// Returns true, ending the edit, as soon as the button that started the drag is no
			// longer held.
			return !workspace.mouse.down(mouseButton);
		} else {
			Vec2D lp = points.get(points.size()-1);
			// The status bar measures from the last fixed point, which is the second-to-last
			// entry.
			workspace.statusBar.dragCursor(gui, points.get(points.size()-2), mouse);
			if(!lp.equals(mouse)) {
				points.set(points.size()-1, mouse);
				valid = false;
			}
			
			if(released) {
				// Appends a copy of the live point, which freezes its current position; the new
				// copy then follows the mouse. Undo drops the copy, and redo puts the frozen
				// position p back before adding a new live point.
				if(workspace.mouse.pressing(1)) {
					Vec2D p = points.get(points.size()-1);
					points.add(p);
					valid = false;
					undo.record(()->{
						points.remove(points.size()-1);
						valid = false;
					}, ()->{
						points.set(points.size()-1, p);
						points.add(p);
						valid = false;
					}, "Add point");
				}
				
				// Releasing button 3 discards the live point and finishes the polyline.
				if(workspace.mouse.releasing(3)) {
					points.remove(points.size()-1);
					valid = false;
					return true;
				}
			} else if(!workspace.mouse.down(mouseButton))
				released = true;
			
			validate();
			return false;
		}
	}
	
	@Override
	protected Rectangle getTransferRect() {
		validate();
		// A fixed margin, larger in poly mode, is added around the point bounds, which are then
		// rounded outward. Example: with tx0 = 100.4 in line mode, floor(100.4 - 310.12) gives
		// -210.
		final double e = (settings.mode.poly) ? 640+1 : 310.12;
		int x0 = (int) Math.floor(tx0 - e);
		int y0 = (int) Math.floor(ty0 - e);
		int x1 = (int) Math.ceil(tx1 + e);
		int y1 = (int) Math.ceil(ty1 + e);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}
	
	@Override
	protected Rectangle getEditRect() {
		validate();
		final double e;
		// The margin follows the stroke's half-width and grows for angular shapes. Example: an
		// angular line of size 10 gives e = 1 + 10*1.415/2 = 8.075, so ex0 = 20 becomes
		// floor(11.925) = 11.
		if(settings.mode.poly && settings.shape==LineTool.Shape.ANGULAR)
			e = 1 + settings.size*4/2;
		else if(settings.shape==LineTool.Shape.ANGULAR)
			e = 1 + settings.size * 1.415/2;
		else
			e = 1 + settings.size/2;
		int x0 = (int) Math.floor(ex0 - e);
		int y0 = (int) Math.floor(ey0 - e);
		int x1 = (int) Math.ceil(ex1 + e);
		int y1 = (int) Math.ceil(ey1 + e);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}
	
	@Override
	protected void clipRect(Rectangle rect) {
		// Intersects in place, writing the result back into rect, first with the layer's visible
		// bounds and then with the selection bounds when a selection exists.
		Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
		if(!canvas.selection.isEmpty())
			Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
	}
	
	protected void validate() {
		if(valid) return;
		
		apply();
	}
	
	/**
	 * Widens the e box to cover the given points. apply() seeds it inverted, from the canvas size
	 * down to 0. Example: on an 800x600 canvas, points (10,20) and (50,5) give ex0=10, ey0=5,
	 * ex1=50, ey1=20.
	 */
	protected void boundary(List<Vec2D> points) {
		for(Vec2D p : points) {
			ex0 = Math.min(ex0, p.x);
			ey0 = Math.min(ey0, p.y);
			ex1 = Math.max(ex1, p.x);
			ey1 = Math.max(ey1, p.y);
		}
	}
	
	@Override
	protected void apply() {
		ex0 = canvas.getWidth();
		ey0 = canvas.getHeight();
		ex1 = 0;
		ey1 = 0;
		boundary(points);
		// Copies the box before the arrowhead can widen it, so the transfer rect depends only on
		// the line's points.
		tx0 = ex0;
		ty0 = ey0;
		tx1 = ex1;
		ty1 = ey1;
		
		boolean renderSharpEnd = this.sharpEnd;
		boolean addedTemporaryPoint = false;
		arrowHead.clear();
		// The arrowhead follows the direction of the last segment and is skipped for closed loops.
		if(settings.arrowSize>0 && settings.mode!=LineTool.Mode.POLYLINE_LOOP) {
			Vec2D last = points.get(points.size()-1);
			Vec2D ll = points.get(points.size()-2);
			double alen = ll.distance(last);
			// Segments of 1.5 pixels or less get no head.
			if(alen > 1.5) {
				Vec2D adir = points.get(points.size()-2).aimed(last, alen);
				// The head is an open three-point polyline: one wing, the tip, then the other
				// wing, each wing set back and sideways from the tip by arrowSize.
				arrowHead.add(last.maded(adir, -settings.arrowSize).madored(adir, -settings.arrowSize));
				arrowHead.add(last);
				arrowHead.add(last.maded(adir, -settings.arrowSize).madored(adir, settings.arrowSize));
				boundary(arrowHead);
				
				// With angular shapes the line's end is forced sharp. A temporary point half a
				// stroke size before the tip keeps the body full width until it meets the head.
				// That point is removed again after drawing.
				if(settings.shape == LineTool.Shape.ANGULAR) {
					if(!this.sharpEnd) {
						renderSharpEnd = true;
						if(alen > settings.size * 0.5 + 1.5) {
							addedTemporaryPoint = true;
							points.add(points.size()-1, last.maded(adir, -settings.size*0.5));
						}
					}
				}
			}
		}
		
		// the lambda below needs an effectively final copy
		final boolean sharpEndAtLast = renderSharpEnd;
		// First pass: clears the stroke texture and draws coverage with MAX blending, so
		// overlapping segments, joins and the head never add up past their highest coverage.
		canvas.draw(canvas.getStrokeTexture1(), tf -> {
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendEquation(GL2GL3.GL_MAX);
			gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
			IntToDoubleFunction radiusFunc = index -> {
				if((this.sharpStart&&index==0) || (sharpEndAtLast&&index==points.size()-1)) return 0.5;
				return settings.size * 0.5;
			};
			drawLines(tf, points, radiusFunc);
			if(!arrowHead.isEmpty())
				drawLines(tf, arrowHead, index -> settings.size / 2);
		}, null);
		
		if(addedTemporaryPoint)
			points.remove(points.size()-2);
		
		// The second pass is limited to the region held by this edit's saved data texture.
		Rectangle bounds = new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height);
		getLayer().draw(tf -> {
			Tex strokeTexture = canvas.getStrokeTexture1();
			TexSwizzle oldSwizzle = strokeTexture.getSwizzle();
			// The ALPHA swizzle lets the blend shader read the coverage as its source. The old
			// swizzle is restored at the end.
			strokeTexture.setSwizzle(TexSwizzle.ALPHA);
			
			// Button 1 uses the left-button blend mode, and any other button uses the right-button
			// mode.
			BlendModeID bm = (mouseButton==1) ? settings.lmbBM : settings.rmbBM;
			ShaderProgram blend = bm.getProgram(workspace.shaders);
			
			final Vec2D start = points.get(0);
			final Vec2D end = points.get(points.size()-1);
			Vec2D dir = end.subbed(start);
			final double l = dir.sqLen();
			final float[] c0;
			// When start and end coincide there is no direction to follow, so the fill uses the
			// main colour alone along the X axis.
			if(l > 0.0001) {
				c0 = (settings.gradient && !settings.mode.loop) ? altColor : color;
				dir = dir.multd(1.0 / Math.sqrt(l));
			} else {
				c0 = color;
				dir = Vec2D.X;
			}
			// Offsets this large make the strip cover the whole stroke texture around the line.
			final double safe = strokeTexture.width + strokeTexture.height;
			
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			AttribBuilder2F texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
			AttribBuilder3F vColor = new AttribBuilder3F(VertexAttribute.COLOR);
			ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, texCoord0, texCoord1, vColor);
			
			// The strip is a band across the line: a cap before the start in c0, then n slices,
			// then a cap past the end in color.
			vColor.set(c0, 0);
			vertex(texCoord0, texCoord1, rectBuilder, start.maded(dir, -safe).madored(dir, -safe));
			vertex(texCoord0, texCoord1, rectBuilder, start.maded(dir, -safe).madored(dir, +safe));
			vertex(texCoord0, texCoord1, rectBuilder, start.madored(dir, -safe));
			vertex(texCoord0, texCoord1, rectBuilder, start.madored(dir, +safe));
			
			if(l > 0.0001) {
				// Channels are mixed as squares and then square-rooted. Example: mixing 0 and 1 at
				// f = 0.5 gives sqrt(0.5) ≈ 0.707 rather than 0.5.
				double r0 = Trig.sq(c0[0]);
				double g0 = Trig.sq(c0[1]);
				double b0 = Trig.sq(c0[2]);
				
				double r1 = Trig.sq(color[0]);
				double g1 = Trig.sq(color[1]);
				double b1 = Trig.sq(color[2]);
				
				// l is the squared length. Example: a line of length 80 has l = 6400, and 1 +
				// sqrt(800) gives n = 29 slices.
				final int n = (int) (1.0 + Math.sqrt(l/8));
				for(int i = 0; i < n; i++) {
					float f = (float) ((i+0.5)/(double)n);
					Vec2D mid = start.lerped(end, f);
					vColor.set(
							(float) Math.sqrt(Lerp.lerp(r0, r1, f)),
							(float) Math.sqrt(Lerp.lerp(g0, g1, f)),
							(float) Math.sqrt(Lerp.lerp(b0, b1, f)));
					vertex(texCoord0, texCoord1, rectBuilder, mid.madored(dir, -safe));
					vertex(texCoord0, texCoord1, rectBuilder, mid.madored(dir, +safe));
				}
			}
			
			vColor.set(color, 0);
			vertex(texCoord0, texCoord1, rectBuilder, end.madored(dir, -safe));
			vertex(texCoord0, texCoord1, rectBuilder, end.madored(dir, +safe));
			vertex(texCoord0, texCoord1, rectBuilder, end.maded(dir, +safe).madored(dir, -safe));
			vertex(texCoord0, texCoord1, rectBuilder, end.maded(dir, +safe).madored(dir, +safe));
			
			rectBuilder.render(blend, tf, ShaderSampler.SRC.binding(strokeTexture), ShaderSampler.DST.binding(data.tex));
			
			strokeTexture.setSwizzle(oldSwizzle);
		}, bounds);
		valid = true;
	}
	
	protected void drawLines(Transform2D tf, List<Vec2D> points, IntToDoubleFunction radiusFunc) {
		// Without antialiasing, very thin strokes, or a single segment whose two radii are both
		// under 1, are drawn as individual pixels instead of shaped geometry.
		if(!settings.antialiasing && (settings.size<1.5 ||
				(points.size()<=2 && radiusFunc.applyAsDouble(0)<1.0f && radiusFunc.applyAsDouble(1)<1.0f))
		) { // use rasterizer
			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
			Rectangle selectionBounds = canvas.selection.getBounds();
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.POINTS, texCoord0);
			// In loop mode the first segment starts at the last point, which closes the loop.
			// Points are snapped to pixel centres.
			Vec2D prev = (settings.mode.loop) ? points.get(points.size()-1).floored().added(0.5, 0.5) : null;
			for(int i = 0; i < points.size(); i++) {
				Vec2D cur = points.get(i).floored().added(0.5, 0.5);
				if(prev != null) {
					// Passes whether this is the final segment. Each pixel gets texture
					// coordinates in selection-bounds space, which the selection mask is sampled
					// with.
					PixelLines.rasterize((float) prev.x, (float) prev.y, (float) cur.x, (float) cur.y, i==points.size()-1,
							(x, y, f) -> {
								texCoord0.set((x-selectionBounds.x) / (float)selectionBounds.width ,
										(y-selectionBounds.y) / (float)selectionBounds.height);
								lineBuilder.vertex(x, y);
							});
				}
				prev = cur;
			}
			lineBuilder.render(shader, tf, VertexAttribute.COLOR.float4(settings.opacity, settings.opacity, settings.opacity, settings.opacity),
					ShaderSampler.COLOR.binding(canvas.selection.getMaskTexture()));
		} else {
			ShaderProgram shader;
			VertexArrayObject vao;
			if(settings.shape==LineTool.Shape.ROUNDED) {
				shader = workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
				vao = RoundedLines.build(gl, BufferUsage.STREAM_DRAW, points, settings.mode.loop, radiusFunc, settings.antialiasing, settings.softness);
			} else {
				shader = workspace.shaders.get("tool/quadBrush.vert:tool/quadBrush.frag");
				vao = AngularLines.build(gl, BufferUsage.STREAM_DRAW, points, settings.mode.loop, radiusFunc, 4, settings.antialiasing, settings.softness);
			}
			vao.render(shader, tf,
					ShaderUniform.float3("strokeColor", 1.0f, 1.0f, 1.0f),
					ShaderUniform.float2("softnessAntialias", settings.softness, (settings.antialiasing) ? 1.0f : 0.0f),
					ShaderUniform.float2("strokeOpacity", settings.opacity, 0.0f),
					ShaderUniform.float4("selectionRect", canvas.selection.getX(), canvas.selection.getY(), canvas.selection.getWidth(), canvas.selection.getHeight()),
					ShaderSampler.ALPHA.binding(canvas.selection.getMaskTexture())
			);
			// The vertex array is rebuilt on each call and disposed right after its single draw.
			vao.dispose();
		}
	}
	
	protected void vertex(AttribBuilder2F texCoord0, AttribBuilder2F texCoord1, ModelBuilder2F rectBuilder, Vec2D vertex) {
		float x = vertex.xf();
		float y = vertex.yf();
		// texCoord0 is normalised to the whole canvas. texCoord1 is normalised to the saved data
		// texture placed at its offset.
		texCoord0.set(x / canvas.getWidth(), y / canvas.getHeight());
		texCoord1.set((x-(float)data.offset.x)/(float)data.tex.width,
				(y-(float)data.offset.y)/(float)data.tex.height);
		rectBuilder.vertex(x, y);
	}
	
	@Override
	public String getName() {
		return settings.mode.friendlyName;
	}
	
	// StandardActionHandler implementation
	
	@Override
	public String testEnablement(StandardAction action, String reason) {
		// While inactive, the incoming reason is returned unchanged.
		if(!isActive()) return reason;
		
		if(action == StandardAction.UNDO) {
			if(undo.canUndo()) return null;
			else return "Nothing to undo for " + this;
		} else if(action == StandardAction.REDO) {
			if(undo.canRedo()) return null;
			else return "Nothing to redo for " + this;
		} else return reason;
	}
	
	@Override
	public boolean handle(StandardAction action) {
		if(action == StandardAction.UNDO) {
			if(undo.undo() != null) return true;
			else return false;
		} else if(action == StandardAction.REDO) {
			if(undo.redo() != null) return true;
			else return false;
		} else return false;
	}
	
	@Override
	public boolean showEditOptions() {
		return finished || settings.mode.poly;
	}
	
	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		HSizedGrid grid = new HSizedGrid(root, 3, tool.getOptionsHeight() + 1);
		grid.xWeights[1] = 1;
		int y = 0;
		
		{
			grid.add(new HText(root, "Colour"), 0, y);
			HHBox colorBox = new HHBox(root);
			colorBox.setInsets(0);
			colorBox.add(new HColorField(root, workspace, true) {
				@Override
				protected void setValue(float[] rgb) {
					RGB.set(LineEdit.this.color, rgb, 0);
					// Each colour change marks the line invalid and redraws it at once.
					LineEdit.this.valid = false;
					LineEdit.this.validate();
				}
				
				@Override
				protected float[] getValue() {
					return LineEdit.this.color;
				}
			});
			// Loops have no gradient, so they get no secondary colour field.
			if(!settings.mode.loop)
			colorBox.add(new HColorField(root, workspace, true) {
				@Override
				public String getDescription() {
					return "Secondary colour, only used in gradient mode";
				}
				
				@Override
				public boolean isEnabled() {
					return LineEdit.this.settings.gradient;
				}
				
				@Override
				protected void setValue(float[] rgb) {
					RGB.set(LineEdit.this.altColor, rgb, 0);
					LineEdit.this.valid = false;
					LineEdit.this.validate();
				}
				
				@Override
				protected float[] getValue() {
					return LineEdit.this.altColor;
				}
			});
			grid.add(colorBox, 1, y, 2, 1);
			y++;
		}
		
		y = tool.createOptions(gui, grid, y, settings, this);
		return grid;
	}
	
	public void revalidate() {
		valid = false;
		validate();
	}
	
	@Override
	public void deactivate() {
		// With one point or fewer left, the edit is cancelled through the undo manager instead of
		// being kept.
		if(points.size() <= 1) {
			undoMan.cancel(this);
		} else super.deactivate();
	}
	
	@Override
	public void close() {
		validate();
	}
	
	@Override
	public void cancel() {
		restore();
	}
	
	@Override
	public Class<? extends LineTool> getToolType() {
		return (Class) tool.getClass();
	}
	
	@Override
	public void copyFrom(ToolManager man, int index) {
		// The edit keeps its own mode, because the constructor and update() already chose their
		// behaviour from it.
		LineTool.Mode mode = settings.mode;
		settings.copyFrom(((LineTool) man.getTool(getToolType(), index)).settings);
		settings.mode = mode;
		revalidate();
	}
	
	@Override
	public void copyTo(ToolManager man, int index) {
		((LineTool) man.getTool(getToolType(), index)).settings.copyFrom(settings);
	}
}
