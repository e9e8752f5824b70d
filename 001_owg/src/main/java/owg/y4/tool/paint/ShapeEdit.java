/*
 * Draws a rectangle-like or rounded shape between a drag origin and endpoint onto a canvas layer,
 * and keeps it editable after the drag ends. Each apply redraws from scratch, starting with
 * restore(). The stroke and fill are rendered into a canvas-sized temporary texture through the
 * canvas framebuffer. That texture is then blended into the layer through a clipped scissor
 * rectangle. update follows the mouse until its button is released, deactivate draws once more,
 * and flush drops the temporary texture. The options panel edits the colours, settings and
 * coordinates, and each change triggers apply again.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.BufferUsage;
import owg.gl.GLState;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.y4.bc.yy.YYBlendModes;
import owg.y4.blendmodes.BlendModeShader;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.HColorField;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.misc.AngularLines;
import owg.y4.misc.PixelLines;
import owg.y4.misc.RoundedLines;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.GPULayerEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.UndoDirection;

public class ShapeEdit extends GPULayerEdit implements ActiveEdit, ModifiableEdit, TransferableEdit {
	
	protected final ShapeTool tool;
	/**
	 * Cloned from the tool when the edit is created; drawing, the option editors, copyFrom and
	 * copyTo all use this instance.
	 */
	protected final ShapeTool.Settings settings;
	/**
	 * Local canvas coordinates of the drag start and current end; endpoint starts equal to origin.
	 */
	protected Vec2D origin, endpoint;
	/**
	 * Palette colour of the pressed button; it strokes the shape, and also fills it unless the
	 * mode is OUTLINE_AND_FILL.
	 */
	public final float[] color = new float[3];
	/**
	 * Fill colour for OUTLINE_AND_FILL, read from palette slot 3 when mouseButton is 1 and from
	 * slot 1 for any other button.
	 */
	public final float[] altColor = new float[3];
	public final int mouseButton;
	/**
	 * Canvas-sized RGBA8 target, created lazily by apply and released by flush.
	 */
	protected Tex tempTexture = null;
	/**
	 * Shader used by drawToLayer to composite the temporary texture over the layer contents.
	 */
	protected BlendModeShader bm;
	
	/**
	 * Constructor
	 *
	 * @param canvas The canvas this edit belongs to
	 * @param tool The tool creating this edit
	 * @param origin The mouse position in local coordinates
	 * @param mouseButton The mouse button pressed
	 */
	public ShapeEdit(Canvas canvas, ShapeTool tool, Vec2D origin, int mouseButton) {
		super(canvas);
		this.tool = tool;
		settings = tool.settings.clone(ShapeTool.Settings.class);
		this.origin = origin;
		endpoint = origin;
		tool.palette.getColor(mouseButton, color);
		tool.palette.getColor(mouseButton == 1?3:1, altColor);
		this.mouseButton = mouseButton;
		bm = tool.require(YYBlendModes.class).SRC_OVER_PRE;
	}

	/**
	 * Intentionally empty; the final drawing happens through apply(true), which deactivate calls.
	 */
	@Override
	public void commit() {}

	@Override
	public String getName() {
		return "Shape";
	}

	/**
	 * Bounding box of the two points, padded by a fixed 513 on every side. For origin (10,20) and
	 * endpoint (5,30): x0=-508, y0=-493, x1=523, y1=543, so the size is 1031x1036.
	 */
	@Override
	protected Rectangle getTransferRect() {
		final double margin = 513;
		int x0 = (int)Math.floor(Math.min(origin.x, endpoint.x) - margin);
		int y0 = (int)Math.floor(Math.min(origin.y, endpoint.y) - margin);
		int x1 = (int)Math.ceil(Math.max(origin.x, endpoint.x) + margin);
		int y1 = (int)Math.ceil(Math.max(origin.y, endpoint.y) + margin);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}
	
	/**
	 * Pads the bounding box by 1 plus half the stroke width, quadrupled for non-rounded shapes.
	 * FILL counts as width 1. Outline size 6, not rounded, gives 1 + 3*4 = 13.
	 */
	@Override
	protected Rectangle getEditRect() {
		double margin = 1 + (settings.mode == ShapeTool.Mode.FILL?1:settings.outlineSize)/2.0 * (settings.shape.rounded?1:4);
		int x0 = (int)Math.floor(Math.min(origin.x, endpoint.x) - margin);
		int y0 = (int)Math.floor(Math.min(origin.y, endpoint.y) - margin);
		int x1 = (int)Math.ceil(Math.max(origin.x, endpoint.x) + margin);
		int y1 = (int)Math.ceil(Math.max(origin.y, endpoint.y) + margin);
		return new Rectangle(x0, y0, x1-x0, y1-y0);
	}

	/**
	 * Rectangle.intersect writes into its third argument, so rect is narrowed in place. The result
	 * may be empty when the shape lies outside the layer or selection.
	 */
	@Override
	protected void clipRect(Rectangle rect) {
		Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
		if(!canvas.selection.isEmpty()) Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
	}
	
	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
		endpoint = localMouse;
		workspace.statusBar.dragCursor(gui, origin, endpoint);
		apply(false);
		return !workspace.mouse.down(mouseButton);
	}
	
	@Override
	public void deactivate() {
		apply(true);
		super.deactivate();
	}
	
	@Override
	public void apply() {
		apply(true);
	}
	
	/** Update the current shape outline */
	public void apply(boolean commit) {
		restore();
		Rectangle scissor = getEditRect();
		clipRect(scissor);
		
		//Set up temporary texture
		if(tempTexture == null) {
			// Sized to the whole canvas so shape coordinates can be used directly as pixel
			// positions; bindDisposal ties its release to this edit.
			tempTexture = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8, false, new TexSize(canvas.getWidth(), canvas.getHeight()), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
			bindDisposal(tempTexture);
		}
		// Saves viewport, scissor and blend state so they can be restored before the layer draw.
		GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
		canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(tempTexture));
		canvas.fbo.bind(FramebufferUsage.DRAW);
		// Scissor is off and the viewport covers the canvas, so the clear resets the entire
		// temporary texture to transparent.
		gl.glDisable(GL.GL_SCISSOR_TEST);
		gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		gl.glEnable(GL.GL_BLEND);
		Transform2D transform = new Transform2D();
		transform.setToOrtho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
		//Transform using pixel offsets, unless antialiasing is used
		Vec2D point0, point1;
		// Without antialiasing, points snap to pixel centres, e.g. x 3.7 becomes floor 3 + 0.5 =
		// 3.5.
		if(settings.antialiasing) {
			point0 = origin;
			point1 = endpoint;
		}else {
			point0 = origin.floored().added(0.5, 0.5);
			point1 = endpoint.floored().added(0.5, 0.5);
		}
		// Centre of the shape; it is the hub of the fill fan and the reference for the bias
		// direction.
		double cx = (point0.x + point1.x)/2,
		       cy = (point0.y + point1.y)/2;
		Vec2D[] contour = settings.shape.getContour(point0, point1);
		// Snapped vertices are pushed 0.01 away from the centre on each axis. With centre (6,6),
		// (3.5,8.5) becomes (3.49,8.51).
		double bias = 0.01;
		float size = settings.mode == ShapeTool.Mode.FILL? 1 : settings.outlineSize;
		
		//Stroke contour
		gl.glBlendEquation(GL2GL3.GL_MAX);
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
		// Geometry brushes are used when antialiasing or for strokes of 1.5 or wider; thinner
		// aliased strokes go through the pixel rasterizer.
		if(settings.antialiasing || size >= 1.5) {
			ShaderProgram shader;
			VertexArrayObject vao;
			if(settings.shape.rounded) {
				shader = workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
				// The per-vertex radius is half the stroke size, constant for every vertex.
				vao = RoundedLines.build(gl, BufferUsage.STREAM_DRAW, Arrays.asList(contour), true, i -> size/2.0, settings.antialiasing, settings.softness);
			}else {
				shader = workspace.shaders.get("tool/quadBrush.vert:tool/quadBrush.frag");
				vao = AngularLines.build(gl, BufferUsage.STREAM_DRAW, Arrays.asList(contour), true, i -> size/2.0, 4, settings.antialiasing, settings.softness);
			}
			vao.render(shader, transform,
					ShaderUniform.float3("strokeColor", 1, color, 0),
					ShaderUniform.float2("softnessAntialias", settings.softness, settings.antialiasing?1:0),
					ShaderUniform.float2("strokeOpacity", 1, 0),
					ShaderUniform.float4("selectionRect", canvas.selection.getX(), canvas.selection.getY(), canvas.selection.getWidth(), canvas.selection.getHeight()),
					ShaderSampler.ALPHA.binding(canvas.selection.getMaskTexture())
			);
			// The buffer is STREAM_DRAW and rebuilt on every apply, so it is released right after
			// one render.
			vao.dispose();
		}else { //Pixel brush drawing
			// Emits one POINT per rasterized pixel; texture coordinates map each pixel into the
			// selection bounds to sample the selection mask.
			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
			Rectangle selectionBounds = canvas.selection.getBounds();
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F lineBuilder = new ModelBuilder2F(PrimitiveType.POINTS, new AttribBuilder[]{texCoord0});
			// Starting from the last vertex makes the first segment join it to contour[0], closing
			// the outline.
			Vec2D p0 = contour[contour.length-1];
			// This branch only runs without antialiasing, so this check and the one inside the
			// loop always hold here.
			if(!settings.antialiasing) {
				p0 = p0.floored().added(0.5, 0.5);
				p0 = p0.added(bias*Math.signum(p0.x-cx), bias*Math.signum(p0.y-cy));
			}
			for(int i = 0; i < contour.length; i++) {
				Vec2D p1 = contour[i].floored().added(0.5, 0.5);
				if(!settings.antialiasing) {
					p1 = p1.floored().added(0.5, 0.5);
					p1 = p1.added(bias*Math.signum(p1.x-cx), bias*Math.signum(p1.y-cy));
				}
				// Called for each pixel on the segment; it sets the mask coordinate first, because
				// vertex() records the current attribute values.
				PixelLines.rasterize((float)p0.x, (float)p0.y, (float)p1.x, (float)p1.y, false, (x, y, coverage) -> {
					  texCoord0.set(
						(x - selectionBounds.x) / selectionBounds.width,
					    (y - selectionBounds.y) / selectionBounds.height
					  );
					  lineBuilder.vertex(x, y);
				});
				// Each segment starts where the previous one ended.
				p0 = p1;
			}
			lineBuilder.render(shader, transform,
					VertexAttribute.COLOR.float4(color[0], color[1], color[2], 1),
					ShaderSampler.COLOR.binding(canvas.selection.getMaskTexture())
			);
		}
		
		//Fill shape
		if(settings.mode != ShapeTool.Mode.OUTLINE) {
			gl.glBlendEquation(GL.GL_FUNC_ADD);
			// The source is scaled by 1 minus the destination alpha. Where the stroke has alpha 1,
			// the fill adds nothing; over cleared pixels, it is drawn in full. The fill therefore
			// ends up beneath the stroke.
			gl.glBlendFunc(GL.GL_ONE_MINUS_DST_ALPHA, GL.GL_ONE);
			float[] color = settings.mode == ShapeTool.Mode.OUTLINE_AND_FILL? altColor : this.color;
			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			// Fan around the centre through every contour vertex.
			ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_FAN, new AttribBuilder[]{texCoord0});
			texCoord0.set((cx - canvas.selection.getX()) / canvas.selection.getWidth(), (cy - canvas.selection.getY()) / canvas.selection.getHeight());
			strokeBuilder.vertex(cx, cy);
			for(Vec2D p : contour) {
				if(!settings.antialiasing) {
					p = p.floored().added(0.5, 0.5);
					p = p.added(bias*Math.signum(p.x-cx), bias*Math.signum(p.y-cy));
				}
				texCoord0.set((p.x - canvas.selection.getX()) / canvas.selection.getWidth(), (p.y - canvas.selection.getY()) / canvas.selection.getHeight());
				strokeBuilder.vertex(p.x, p.y);
			}
			// Repeats the first vertex, snapped the same way, so the last triangle closes the fan.
			Vec2D p = contour[0];
			if(!settings.antialiasing) {
				p = p.floored().added(0.5, 0.5);
				p = p.added(bias*Math.signum(p.x-cx), bias*Math.signum(p.y-cy));
			}
			strokeBuilder.vertex(p.x, p.y);
			strokeBuilder.render(shader, transform,
					VertexAttribute.COLOR.float4(color[0], color[1], color[2], 1),
					ShaderSampler.COLOR.binding(canvas.selection.getMaskTexture())
			);
		}
		
		//Move drawn texture to layer texture
		canvas.fbo.unbind(FramebufferUsage.DRAW);
		// Restored before the layer draw so compositing uses the caller's viewport, scissor and
		// blend state.
		state.restore();
		// The scissor rectangle limits both the draw callback and the layer region handed to it.
		getLayer().draw((t) -> drawToLayer(t, scissor), scissor);
	}
	
	/**
	 * Builds a quad over bounds that samples tempTexture as source and the layer data texture as
	 * destination; the vertex alpha carries the shape's opacity.
	 */
	protected void drawToLayer(Transform2D transform, Rectangle bounds) {
		ShaderProgram shader = bm.getProgram(workspace.shaders);
		VertexArrayObject rect = Rectangles.build(gl, BufferUsage.STREAM_DRAW, bounds, new Point(), tempTexture.size, data.offset, data.tex.size);
		rect.render(shader, transform,
			ShaderSampler.SRC.binding(tempTexture),
			ShaderSampler.DST.binding(data.tex),
			VertexAttribute.COLOR.float4(1, 1, 1, settings.opacity)
		);
		rect.dispose();
	}

	@Override
	public void flush(UndoDirection cause) {
		super.flush(cause);
		if(tempTexture != null) {
			// Set to null so that a later apply creates a fresh texture.
			tempTexture.dispose();
			tempTexture = null;
		}
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui) {
		HRoot root = gui.root;
		// Three columns: label, value, and lock toggles. The row count is the two colour rows, the
		// tool's option rows and six coordinate rows. Column 1 absorbs extra width.
		HSizedGrid grid = new HSizedGrid(root, 3, 2 + tool.getOptionsHeight() + 6);
		grid.xWeights[1] = 1;
		int y = 0;
		grid.add(new HText(root, "Colour"), 0, y);
		grid.add(new HColorField(root, workspace, true) {
			@Override
			protected void setValue(float[] rgb) {
				// Copies into the existing array in place, since the color field is final.
				RGB.set(ShapeEdit.this.color, rgb, 0);
				ShapeEdit.this.apply();
			}
			@Override
			protected float[] getValue() {
				return ShapeEdit.this.color;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Alt. Colour"), 0, y);
		grid.add(new HColorField(root, workspace, true) {
			@Override
			public boolean isEnabled() {
				// Alt. Colour only matters in OUTLINE_AND_FILL, so it is disabled in other modes.
				return ShapeEdit.this.settings.mode == ShapeTool.Mode.OUTLINE_AND_FILL;
			}
			@Override
			protected void setValue(float[] rgb) {
				RGB.set(ShapeEdit.this.altColor, rgb, 0);
				ShapeEdit.this.apply();
			}
			@Override
			protected float[] getValue() {
				return ShapeEdit.this.altColor;
			}
		}, 1, y, 2, 1);
		y++;
		// Adds the tool's own rows starting at y and returns the next free row; each setting
		// change calls apply.
		y = tool.createOptions(gui, settings, grid, y, () -> apply());
		
		grid.add(new HText(root, "Start X"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				// The shift uses the old origin.x, so it must come before origin is replaced. With
				// origin.x 10, endpoint.x 50 and new value 20, endpoint.x becomes 60 and the width
				// stays 40.
				if(tool.settings.lockWidth) ShapeEdit.this.endpoint = ShapeEdit.this.endpoint.added(value - origin.x, 0);
				ShapeEdit.this.origin = new Vec2D(value, origin.y);
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return origin.x;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "Start Y"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				if(tool.settings.lockHeight) ShapeEdit.this.endpoint = ShapeEdit.this.endpoint.added(0, value - origin.y);
				ShapeEdit.this.origin = new Vec2D(origin.x, value);
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return origin.y;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "End X"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				// The mirror of Start X: the origin moves by the same amount so the width stays
				// fixed.
				if(tool.settings.lockWidth) ShapeEdit.this.origin = ShapeEdit.this.origin.added(value - endpoint.x, 0);
				ShapeEdit.this.endpoint = new Vec2D(value, endpoint.y);
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return endpoint.x;
			}
		}, 1, y, 2, 1);
		y++;
		grid.add(new HText(root, "End Y"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				if(tool.settings.lockHeight) ShapeEdit.this.origin = ShapeEdit.this.origin.added(0, value - endpoint.y);
				ShapeEdit.this.endpoint = new Vec2D(endpoint.x, value);
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return endpoint.y;
			}
		}, 1, y, 2, 1);
		y++;
		HIcon[] lockIcons = {workspace.skin.icon("unlocked"), workspace.skin.icon("locked")};
		grid.add(new HText(root, "Width"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				// Keeps the endpoint on the same side of the origin. With origin.x 10, endpoint.x
				// 4 and width 8, the new endpoint.x is 2; equal x values count as the positive
				// side.
				ShapeEdit.this.endpoint = new Vec2D(origin.x + value*((endpoint.x<origin.x)?-1:1), endpoint.y);
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return Math.abs(endpoint.x - origin.x);
			}
		}, 1, y);
		// The lock state is stored in the tool's settings, not in this edit's clone.
		grid.add(new HToggleButton(root, lockIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Lock the width to this value when changing Start X or End X";
			}
			@Override
			public boolean setChecked(boolean checked) {
				tool.settings.lockWidth = checked;
				return true;
			}
			@Override
			public boolean isChecked() {
				return tool.settings.lockWidth;
			}
			@Override
			public HIcon getIcon() {
				return lockIcons[isChecked()?1:0];
			}
		}, 2, y);
		y++;
		grid.add(new HText(root, "Height"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1, "####0.0") {
			@Override
			public void setValue(double value) {
				// Same rule as Width, applied to the y axis.
				ShapeEdit.this.endpoint = new Vec2D(endpoint.x, origin.y + value*((endpoint.y<origin.y)?-1:1));
				ShapeEdit.this.apply();
			}
			@Override
			public double getValue() {
				return Math.abs(endpoint.y - origin.y);
			}
		}, 1, y);
		grid.add(new HToggleButton(root, lockIcons[0], 4, 4) {
			@Override
			public String getDescription() {
				return "Lock the height to this value when changing Start Y or End Y";
			}
			@Override
			public boolean setChecked(boolean checked) {
				tool.settings.lockHeight = checked;
				return true;
			}
			@Override
			public boolean isChecked() {
				return tool.settings.lockHeight;
			}
			@Override
			public HIcon getIcon() {
				return lockIcons[isChecked()?1:0];
			}
		}, 2, y);
		y++;
		
		return grid;
	}

	@Override
	public Class<? extends ShapeTool> getToolType() {
		// Unchecked cast of the runtime class of the tool that created this edit.
		return (Class<? extends ShapeTool>) tool.getClass();
	}

	@Override
	public void copyFrom(ToolManager man, int index) {
		// Takes settings from the tool of the same type at index, then redraws with them.
		settings.copyFrom(((ShapeTool)man.getTool(getToolType(), index)).settings);
		apply();
	}

	@Override
	public void copyTo(ToolManager man, int index) {
		((ShapeTool)man.getTool(getToolType(), index)).settings.copyFrom(settings);
	}
}
