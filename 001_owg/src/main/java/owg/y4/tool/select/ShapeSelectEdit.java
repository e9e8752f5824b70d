/*
 * Builds a shape selection that the user drags out and can then adjust numerically. While mouse
 * button 1 is held, update moves the endpoint and calls apply(false); deactivate, copyFrom and the
 * geometry, mode and tool-option editors call apply(true). apply draws the contour from
 * settings.shape into the canvas's stroke texture 1 through drawShape. When feathering is on, it
 * blurs that texture with two transposed Gaussian passes through a temporary texture. The
 * selection layer then draws the result through drawToSelection, scissored to getEditRect after
 * clipRect. origin, endpoint and mode are shared by the drag, the option editors and rendering, so
 * each setter that changes them ends by re-running apply.
 */
package owg.y4.tool.select;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;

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
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.filter.GaussianBlur;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.misc.AngularLines;
import owg.y4.misc.RoundedLines;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.SelectionTexEdit;

/**
 * Acts as the active edit during the drag, as an edit whose parameters can be changed afterwards,
 * and as an edit whose settings can be copied to and from a tool slot.
 */
public class ShapeSelectEdit extends SelectionTexEdit implements ActiveEdit, ModifiableEdit, TransferableEdit
{
	protected final ShapeSelect tool;
	/**
	 * Set from tool.settings.clone at construction, so the options UI edits this object rather
	 * than the tool's own settings; the lock toggles below still read and write tool.settings.
	 */
	protected final ShapeSelect.Settings settings;
	/**
	 * The two corners of the dragged box in canvas coordinates. Their order is not fixed: endpoint
	 * may lie left of or above origin, and the code uses min, max and abs wherever order matters.
	 */
	protected Vec2D origin, endpoint;
	protected SelectionBlendMode mode;

	public ShapeSelectEdit(Canvas canvas, ShapeSelect tool, Vec2D origin, SelectionBlendMode mode)
	{
		super(canvas);
		this.tool = tool;
		this.settings = tool.settings.clone(ShapeSelect.Settings.class);
		this.mode = mode;
		this.origin = origin;
		// A fresh edit starts as a zero-size box at the press point.
		this.endpoint = origin;
	}

	@Override
	public void commit() {/* no-op */}

	@Override
	public String getName()
	{
		return "Shape Select";
	}

	@Override
	protected Rectangle getEditRect()
	{
		// Grows the box by the feather radius, plus one pixel for the antialiased outline, so that
		// blur spread and edge pixels stay inside the rectangle. Example: origin (10.5, 20),
		// endpoint (4.2, 30), feather 3, antialias on gives margin 4 and the rectangle x 0, y 16,
		// width 15, height 18.
		int margin = settings.feather + (settings.antialias ? 1 : 0);
		int x0 = (int)Math.floor(Math.min(origin.x, endpoint.x)) - margin;
		int y0 = (int)Math.floor(Math.min(origin.y, endpoint.y)) - margin;
		int x1 = (int)Math.ceil(Math.max(origin.x, endpoint.x)) + margin;
		int y1 = (int)Math.ceil(Math.max(origin.y, endpoint.y)) + margin;
		return new Rectangle(x0, y0, x1 - x0, y1 - y0);
	}

	@Override
	protected void clipRect(Rectangle rect)
	{
		// REPLACE and MULTIPLY can also change pixels outside the shape, so the existing selection
		// bounds are merged into the region that gets redrawn.
		if(selectedBounds != null && (mode == SelectionBlendMode.MULTIPLY || mode == SelectionBlendMode.REPLACE))
			Rectangle.union(selectedBounds, rect, rect);

		// For SUBTRACT with an existing selection, the rectangle is intersected with
		// selectedBounds in place of the canvas bounds; in every other case it is clipped to the
		// canvas.
		if(selectedBounds != null && mode == SelectionBlendMode.SUBTRACT)
		{
			Rectangle.intersect(selectedBounds, rect, rect);
		}
		else
		{
			Rectangle.intersect(new Rectangle(canvas.getWidth(), canvas.getHeight()), rect, rect);
		}
	}

	@Override
	public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse)
	{
		// The endpoint follows the mouse on every update, and the status bar shows the drag from
		// origin to endpoint.
		endpoint = localMouse;
		workspace.statusBar.dragCursor(gui, origin, endpoint);
		apply(false); // feathering is skipped while dragging
		// Returns true once mouse button 1 is no longer held.
		return !workspace.mouse.down(1);
	}

	@Override
	public void deactivate()
	{
		// Renders once more with feathering before the superclass deactivates, so the final state
		// includes the blur that was skipped while dragging.
		apply(true);
		super.deactivate();
	}

	@Override
	public void apply()
	{
		apply(true);
	}

	/**
	 * commit false skips only the feather blur. The shape redraw, restore() and the layer draw run
	 * in both cases.
	 */
	public void apply(boolean commit)
	{
		// draw the shape to the stroke tex:
		Tex strokeTex = this.canvas.getStrokeTexture1();
		canvas.draw(strokeTex, this::drawShape, null);

		// The blur runs only when feather is positive and commit is true. A zero feather leaves
		// the stroke texture exactly as drawShape produced it.
		if(settings.feather > 0 && commit)
		{
			// save these renderstates for later:
			GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);

			ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:separateConvolution1.frag");
			// The kernel length is passed to the shader as halfKernelSize, so the shader receives
			// only the half that makeKernel returns.
			float[] halfKernel = GaussianBlur.makeKernel(settings.feather);

			// With scissor and blend off, each blur pass fully overwrites its target instead of
			// being clipped or mixed with what is already there.
			gl.glDisable(GL.GL_SCISSOR_TEST);
			gl.glDisable(GL.GL_BLEND);

			// first blur pass from the stroke texture into a transposed temporary texture:
			Rectangle modRect = getEditRect();
			// The temporary texture is sized height by width, the transpose of the edit rectangle.
			// The first pass writes the source's horizontal axis along the temporary texture's
			// vertical axis.
			Tex temp = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false, new TexSize(modRect.height, modRect.width), TexSampler.NEAREST_CLAMP, TexSwizzle.INTENSITY);

			// Nearest sampling with clamping makes each kernel tap read exactly one texel and
			// keeps taps at the edge from wrapping; the old sampler is put back after both passes.
			TexSampler oldSampler = strokeTex.getSampler();
			strokeTex.setSampler(TexSampler.NEAREST_CLAMP);

			canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(temp));
			canvas.fbo.bind(FramebufferUsage.DRAW);
			// The viewport matches the transposed temporary texture, not the canvas.
			gl.glViewport(0, 0, modRect.height, modRect.width); // sideways!
			gl.glClearColor(0, 0, 0, 0);
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);

			AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {texCoord0});

			// These texture coordinates select only the edit rectangle inside the full-canvas
			// stroke texture. Example: modRect x 100, width 50 on a 400-wide canvas gives tx0 0.25
			// and tx1 0.375.
			float tx0 = (float)modRect.x / canvas.getWidth();
			float ty0 = (float)modRect.y / canvas.getHeight();

			float tx1 = tx0 + (float)modRect.width / canvas.getWidth();
			float ty1 = ty0 + (float)modRect.height / canvas.getHeight();

			// Source x (tx0 to tx1) is placed along the temporary texture's y axis, and source y
			// runs from x = height down to x = 0. Drawing this strip rotates the edit rectangle
			// into the temporary texture.
			texCoord0.set(tx0, ty0);
			rectBuilder.vertex(modRect.height, 0); // rotated!

			texCoord0.set(tx1, ty0);
			rectBuilder.vertex(modRect.height, modRect.width); // rotated!

			texCoord0.set(tx0, ty1);
			rectBuilder.vertex(0, 0);

			texCoord0.set(tx1, ty1);
			rectBuilder.vertex(0, modRect.width);

			Transform2D transform = new Transform2D();
			transform.setToOrtho(0, 0, modRect.height, modRect.width, false); // rotated!

			// stepSize is one texel across the width of the sampled texture, 1 / canvas width here
			// and 1 / temp.width in the second pass. Because the second pass samples the
			// transposed copy, the two passes together blur along both axes.
			rectBuilder.render(shader, transform,
								VertexAttribute.COLOR.float4(1, 1, 1, 1),
								ShaderUniform.int1("halfKernelSize", halfKernel.length),
								ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
								ShaderUniform.float1("stepSize", 1f/canvas.getWidth()), // rotated!
								ShaderSampler.COLOR.binding(strokeTex));

			// now write the blended result back to the selection stroke texture, giving us a blurred result:
			canvas.fbo.unbind(FramebufferUsage.DRAW);
			// The blurred result is written back over the stroke texture, so the first pass must
			// finish reading strokeTex before this attachment.
			canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(strokeTex));
			canvas.fbo.bind(FramebufferUsage.DRAW);
			gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
			gl.glClearColor(0, 0, 0, 0);
			// Clearing the whole stroke texture leaves zero coverage outside modRect; the margin
			// in getEditRect keeps the blur spread inside it.
			gl.glClear(GL.GL_COLOR_BUFFER_BIT);

			AttribBuilder2F selectionTexCoord = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
			ModelBuilder2F selectionRectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {selectionTexCoord});

			// These coordinates undo the transpose: canvas x maps to the temporary texture's t
			// axis, and canvas y maps to its s axis running from 1 down to 0.
			selectionTexCoord.set(1, 0);
			selectionRectBuilder.vertex(modRect.x, modRect.y);

			selectionTexCoord.set(1, 1);
			selectionRectBuilder.vertex(modRect.x + modRect.width, modRect.y);

			selectionTexCoord.set(0, 0);
			selectionRectBuilder.vertex(modRect.x, modRect.y + modRect.height);

			selectionTexCoord.set(0, 1);
			selectionRectBuilder.vertex(modRect.x + modRect.width, modRect.y + modRect.height);

			Transform2D selectionTransform = new Transform2D();
			selectionTransform.setToOrtho(0, 0, canvas.getWidth(), canvas.getHeight(), false);

			selectionRectBuilder.render(shader, selectionTransform,
										VertexAttribute.COLOR.float4(1, 1, 1, 1),
										ShaderUniform.int1("halfKernelSize", halfKernel.length),
										ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
										ShaderUniform.float1("stepSize", 1f/temp.width), // rotated!
										ShaderSampler.COLOR.binding(temp));

			canvas.fbo.unbind(FramebufferUsage.DRAW);
			// cleanup:
			strokeTex.setSampler(oldSampler);
			// The temporary texture is created and disposed on every feathered apply.
			temp.dispose();
			state.restore();
		}

		// restore() runs after the stroke texture is complete and before the layer is drawn.
		restore();
		// draw the stroke texture to the selection:
		Rectangle scissor = getEditRect();
		clipRect(scissor);
		getLayer().draw(this::drawToSelection, scissor);
	}

	/**
	 * Takes the transform supplied by canvas.draw and renders into whichever target that call has
	 * bound, which is stroke texture 1 in apply.
	 */
	protected void drawShape(Transform2D transform) // draws the shape contour into the stroke texture:
	{
		// The fan is centred on the midpoint of the box.
		double cx = (origin.x + endpoint.x) / 2;
		double cy = (origin.y + endpoint.y) / 2;

		Vec2D[] contour = settings.shape.getContour(origin, endpoint);

		// Each call starts from an empty texture, so the previous drag position leaves nothing
		// behind.
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);

		gl.glEnable(GL.GL_BLEND);
		// MAX blending with ONE/ONE keeps the highest coverage where the fan and the outline
		// overlap, so overlapping pixels keep the brightest value instead of adding up.
		gl.glBlendEquation(GL2GL3.GL_MAX);
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);

		ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:color.frag");

		ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_FAN);
		strokeBuilder.vertex(cx, cy);
		for(Vec2D p : contour)
			strokeBuilder.vertex(p.x, p.y);
		// Repeating the first contour point closes the fan; this line needs the contour to have at
		// least one point.
		strokeBuilder.vertex(contour[0].x, contour[0].y);
		strokeBuilder.render(shader, transform,
							VertexAttribute.COLOR.float4(1, 1, 1, 1));

		// The antialias pass draws a soft line along the same contour on top of the filled fan, so
		// the hard triangle edges get partial coverage.
		if(settings.antialias)
		{
			ShaderProgram lineShader;
			VertexArrayObject vao;

			if(settings.shape.rounded)
			{
				lineShader = workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
				// Rounded shapes use the round-cap line builder and its circle brush shader; other
				// shapes use the angular builder and the quad brush shader. Both are called with
				// the closed contour and a width of 0.83 for every point.
				vao = RoundedLines.build(gl, BufferUsage.STREAM_DRAW, Arrays.asList(contour), true, i -> 0.83, true, 0);
			}
			else
			{
				lineShader = workspace.shaders.get("tool/quadBrush.vert:tool/quadBrush.frag");
				vao = AngularLines.build(gl, BufferUsage.STREAM_DRAW, Arrays.asList(contour), true, i -> 0.83, 4, true, 0);
			}

			vao.render(lineShader, transform,
						ShaderUniform.float3("strokeColor", 1, 1, 1),
						ShaderUniform.float2("softnessAntialias", 0, 1),
						ShaderUniform.float2("strokeOpacity", 1, 0),
						ShaderUniform.float4("selectionRect", canvas.selection.getX(), canvas.selection.getY(),
																canvas.selection.getWidth(), canvas.selection.getHeight()),
						ShaderSampler.ALPHA.binding(canvas.man.emptySelectionMaskTex));
			// The vertex array is built with STREAM_DRAW for this single draw and disposed
			// immediately afterwards.
			vao.dispose();
		}
	}

	protected void drawToSelection(Transform2D transform)
	{
		// The blend mode sets how the stroke texture combines with the existing selection.
		mode.apply(gl);
		ShaderProgram tex2D = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");

		AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
		ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {texCoord0});

		// The quad covers the whole canvas, so the texture coordinates run from 0 to 1 and the
		// scissor rectangle set in apply limits which pixels change.
		int x0 = 0;
		int y0 = 0;
		int x1 = canvas.getWidth();
		int y1 = canvas.getHeight();

		float tx0 = (float)x0 / canvas.getWidth();
		float ty0 = (float)y0 / canvas.getHeight();

		float tx1 = (float)x1 / canvas.getWidth();
		float ty1 = (float)y1 / canvas.getHeight();

		texCoord0.set(tx0, ty0);
		rectBuilder.vertex(x0, y0);

		texCoord0.set(tx1, ty0);
		rectBuilder.vertex(x1, y0);

		texCoord0.set(tx0, ty1);
		rectBuilder.vertex(x0, y1);

		texCoord0.set(tx1, ty1);
		rectBuilder.vertex(x1, y1);

		// All four colour channels are scaled by settings.opacity, so an opacity of 0.5 gives a
		// fully covered pixel half strength in the selection.
		rectBuilder.render(tex2D, transform,
							VertexAttribute.COLOR.float4(settings.opacity, settings.opacity, settings.opacity, settings.opacity),
							ShaderSampler.COLOR.binding(canvas.getStrokeTexture1()));
	}

	@Override
	public HComponent createEditOptions(BastardGUI gui)
	{
		HRoot root = gui.root;
		// Three columns; the rows are the blend mode row, the rows that tool.createOptions adds,
		// and six rows for Start X, Start Y, End X, End Y, Width and Height.
		HSizedGrid grid = new HSizedGrid(root, 3, 1 + tool.getOptionsHeight() + 6);
		// Only the middle column stretches; column 0 holds labels and column 2 holds the lock
		// toggles.
		grid.xWeights[1] = 1;

		int y = 0;

		grid.add(new HText(root, "Blend Mode"), 0, y);
		// Changing the blend mode re-applies with feathering so the result is shown at once.
		grid.add(new HEnumButton<SelectionBlendMode>(gui, SelectionBlendMode.SUBTRACT.toString())
				{
					@Override
					protected void setValue(SelectionBlendMode value)
					{
						ShapeSelectEdit.this.mode = value;
						ShapeSelectEdit.this.apply();
					}

					@Override
					protected SelectionBlendMode getValue()
					{
						return ShapeSelectEdit.this.mode;
					}
				}, 1, y, 2, 1);
		y++;

		// The tool adds its own option rows from row y and returns the next free row; its change
		// callback re-runs apply.
		y = tool.createOptions(gui, settings, grid, y, () -> apply());

		grid.add(new HText(root, "Start X"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						// With width locked, moving Start X moves the endpoint by the same amount.
						// Example: origin.x 10 and endpoint.x 50, setting 20 gives endpoint.x 60,
						// so the width stays 40.
						if(ShapeSelectEdit.this.tool.settings.lockWidth)
							ShapeSelectEdit.this.endpoint = ShapeSelectEdit.this.endpoint.added(value - ShapeSelectEdit.this.origin.x, 0);

						ShapeSelectEdit.this.origin = new Vec2D(value, ShapeSelectEdit.this.origin.y);

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return ShapeSelectEdit.this.origin.x;
					}
				}, 1, y, 2, 1);
		y++;

		grid.add(new HText(root, "Start Y"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						// The height lock works the same way on the y axis.
						if(ShapeSelectEdit.this.tool.settings.lockHeight)
							ShapeSelectEdit.this.endpoint = ShapeSelectEdit.this.endpoint.added(0, value - ShapeSelectEdit.this.origin.y);

						ShapeSelectEdit.this.origin = new Vec2D(ShapeSelectEdit.this.origin.x, value);

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return ShapeSelectEdit.this.origin.y;
					}
				}, 1, y, 2, 1);
		y++;

		grid.add(new HText(root, "End X"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						// The mirror of Start X: with width locked, the origin moves by the same
						// delta as End X.
						if(ShapeSelectEdit.this.tool.settings.lockWidth)
							ShapeSelectEdit.this.origin = ShapeSelectEdit.this.origin.added(value - ShapeSelectEdit.this.endpoint.x, 0);

						ShapeSelectEdit.this.endpoint = new Vec2D(value, ShapeSelectEdit.this.endpoint.y);

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return ShapeSelectEdit.this.endpoint.x;
					}
				}, 1, y, 2, 1);
		y++;

		grid.add(new HText(root, "End Y"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						if(ShapeSelectEdit.this.tool.settings.lockHeight)
							ShapeSelectEdit.this.origin = ShapeSelectEdit.this.origin.added(0, value - ShapeSelectEdit.this.endpoint.y);

						ShapeSelectEdit.this.endpoint = new Vec2D(ShapeSelectEdit.this.endpoint.x, value);

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return ShapeSelectEdit.this.endpoint.y;
					}
				}, 1, y, 2, 1);
		y++;

		HIcon[] lockIcons = new HIcon[] {workspace.skin.icon("unlocked"), workspace.skin.icon("locked")};

		grid.add(new HText(root, "Width"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						// Keeps the side on which the endpoint lies. Example: origin.x 10 and
						// endpoint.x 4, setting 8 gives endpoint.x 2. If the endpoint is not left
						// of the origin, including a width of 0, it goes to the right.
						ShapeSelectEdit.this.endpoint = new Vec2D(ShapeSelectEdit.this.origin.x + value * (ShapeSelectEdit.this.endpoint.x < ShapeSelectEdit.this.origin.x ? -1 : 1),
																	ShapeSelectEdit.this.endpoint.y);

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return Math.abs(ShapeSelectEdit.this.endpoint.x - ShapeSelectEdit.this.origin.x);
					}
				}, 1, y);
		grid.add(new HToggleButton(root, lockIcons[0], 4, 4)
				{
					@Override
					public String getDescription()
					{
						return "Lock the width to this value when changing Start X or End X";
					}

					@Override
					public boolean setChecked(boolean value)
					{
						// The lock is stored in the tool's live settings, not in this edit's
						// settings, and changing it does not re-apply.
						ShapeSelectEdit.this.tool.settings.lockWidth = value;
						return true;
					}

					@Override
					public boolean isChecked()
					{
						return ShapeSelectEdit.this.tool.settings.lockWidth;
					}

					@Override
					public HIcon getIcon()
					{
						return lockIcons[isChecked() ? 1 : 0];
					}
				}, 2, y);
		y++;

		grid.add(new HText(root, "Height"), 0, y);
		grid.add(new HNumberEditor(root, workspace, 1.0, "####0.0")
				{
					@Override
					public void setValue(double value)
					{
						// The vertical counterpart of the width editor: it keeps the endpoint
						// above or below the origin as it was.
						ShapeSelectEdit.this.endpoint = new Vec2D(ShapeSelectEdit.this.endpoint.x,
																	ShapeSelectEdit.this.origin.y + value * (ShapeSelectEdit.this.endpoint.y < ShapeSelectEdit.this.origin.y ? -1 : 1));

						ShapeSelectEdit.this.apply();
					}

					@Override
					public double getValue()
					{
						return Math.abs(ShapeSelectEdit.this.endpoint.y - ShapeSelectEdit.this.origin.y);
					}
				}, 1, y);
		grid.add(new HToggleButton(root, lockIcons[0], 4, 4)
				{
					@Override
					public String getDescription()
					{
						return "Lock the height to this value when changing Start Y or End Y";
					}

					@Override
					public boolean setChecked(boolean value)
					{
						ShapeSelectEdit.this.tool.settings.lockHeight = value;
						return true;
					}

					@Override
					public boolean isChecked()
					{
						return ShapeSelectEdit.this.tool.settings.lockHeight;
					}

					@Override
					public HIcon getIcon()
					{
						return lockIcons[isChecked() ? 1 : 0];
					}
				}, 2, y);
		y++;

		return grid;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends ShapeSelect> getToolType()
	{
		return (Class<? extends ShapeSelect>)tool.getClass();
	}

	@Override
	public void copyFrom(ToolManager man, int index)
	{
		// Loads settings from the tool of the same class at the given index, then re-applies so
		// the selection reflects them.
		settings.copyFrom(((ShapeSelect)man.getTool(getToolType(), index)).settings);
		apply();
	}

	/**
	 * Writes this edit's settings into that tool; the edit itself does not change, so nothing is
	 * re-applied.
	 */
	@Override
	public void copyTo(ToolManager man, int index)
	{
		((ShapeSelect)man.getTool(getToolType(), index)).settings.copyFrom(settings);
	}
}
