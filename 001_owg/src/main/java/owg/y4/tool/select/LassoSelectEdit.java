/*
 * Builds a lasso selection from mouse input and merges it into the canvas selection. update
 * collects either every distinct mouse position (freehand) or clicked vertices plus a trailing
 * point that follows the mouse (point to point). apply tessellates the polygon into stroke texture
 * 1, can add an antialiased rim and a two-pass Gaussian feather, then blends that texture onto the
 * selection layer with the chosen mode. While active, the edit keeps its own undo history of added
 * points. Cached point bounds feed the edit rectangle and must be invalidated whenever points
 * change; option changes, blend mode changes and settings copies each re-run apply.
 */
package owg.y4.tool.select;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;
import com.jogamp.opengl.glu.GLUtessellatorCallback;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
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
import owg.util.simpleundomanager.SimpleUndoManager;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasCompositor;
import owg.y4.canvas.CanvasGUI;
import owg.y4.filter.GaussianBlur;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.misc.RoundedLines;
import owg.y4.tool.ActiveEdit;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.PreviewEdit;
import owg.y4.undo.SelectionTexEdit;

/**
 * Edit for UI of Lasso Select tool
 */
public class LassoSelectEdit
    extends SelectionTexEdit
    implements ActiveEdit, ModifiableEdit, TransferableEdit, PreviewEdit, StandardActionHandler
{
    /**
     * Tool that started this edit; it supplies the option widgets and the tool type used when
     * copying settings to or from the tool manager.
     */
    protected final LassoSelect tool;
    /**
     * Settings obtained with clone at construction; copyFrom and copyTo move values between these
     * and a tool's settings explicitly.
     */
    protected final LassoSelect.Settings settings;
    protected SelectionBlendMode mode;
    protected final SimpleUndoManager undo;

    /** The points. If freehand, every vertex of the polygon. Otherwise, vertices of each point click, and currently moving to end */
    protected ArrayList<Vec2D> points;
    /**
     * Set once button 1 is first seen up, so the press that created the edit is never taken as a
     * point-to-point click.
     */
    protected boolean released = false; // whether mouse button released

    // Bounds of points; valid only when boundsValid = true
    protected boolean boundsValid = false;
    /**
     * x0/y0 hold the minimum and x1/y1 the maximum point coordinates, in canvas pixels.
     */
    protected double x0, y0, x1, y1;

    /**
     * Point to point starts with two copies of the press position: the fixed first vertex and a
     * trailing point that update moves with the mouse. Freehand starts with the single press
     * position.
     */
    public LassoSelectEdit(Canvas canvas, LassoSelect tool, Vec2D mouse, SelectionBlendMode mode) {
        super(canvas);

        this.tool = tool;
        settings = tool.settings.clone(LassoSelect.Settings.class);

        this.mode = mode;
        this.undo = new SimpleUndoManager(100);
        points = new ArrayList<>();
        points.add(mouse);
        if(!settings.freehand) {
            points.add(mouse);
        }
    }

    @Override
    public void commit() {
    }

    @Override
    public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
        // Note when the initial press has been released
        if(!released && !workspace.mouse.down(MouseEvent.BUTTON1)) {
            released = true;
        }

        if(settings.freehand) {
            // Freehand appends only when the mouse moved, so the list never holds consecutive
            // equal positions from idle frames.
            Vec2D lp = points.get(points.size() - 1);
            if(!lp.equals(localMouse)) {
                points.add(localMouse);
                boundsValid = false;
            }
            workspace.statusBar.cursor(gui, localMouse);
            return !workspace.mouse.down(MouseEvent.BUTTON1);
        } else {
            // In point to point the last element is the trailing point; the status bar measures
            // from the last fixed vertex, the second-to-last element, to the mouse.
            Vec2D lp = points.get(points.size() - 1);
            workspace.statusBar.dragCursor(
                gui, points.get(points.size() - 2), localMouse);
            if(!lp.equals(localMouse)) {
                points.set(points.size() - 1, localMouse);
                boundsValid = false;
            }
            if(released) {
                // A click fixes the trailing point by duplicating it: [A, B] with the mouse at C
                // becomes [A, C, C], and the new last C keeps following the mouse. Undo drops the
                // last element, leaving [A, C] where C is trailing again; redo resets the last to
                // the clicked position and appends it once more.
                if(workspace.mouse.pressing(MouseEvent.BUTTON1)) {
                    Vec2D p = points.get(points.size() - 1);
                    points.add(p);
                    boundsValid = false;
                    undo.record(
                        () -> {
                            points.remove(points.size() - 1);
                            boundsValid = false;
                        }, () -> {
                            points.set(points.size() - 1, p);
                            points.add(p);
                            boundsValid = false;
                        }, "Add point");
                }
                // Releasing the right button ends the polygon: [A, B, C, mouse] becomes [A, B, C].
                if(workspace.mouse.releasing(MouseEvent.BUTTON3)) {
                    // Remove temporary point of following mouse movement
                    points.remove(points.size() - 1);
                    boundsValid = false;
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected Rectangle getEditRect() {
        // Bounds are the bounds of the points
        validateBounds();
        // Round out to nearest integer, and expand for feather and antialias bleed
        int e = settings.feather + (settings.antialias ? 1 : 0);

        int x0 = (int)Math.floor(this.x0 - e),
            y0 = (int)Math.floor(this.y0 - e);
        int x1 = (int)Math.ceil(this.x1 + e),
            y1 = (int)Math.ceil(this.y1 + e);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Recomputes the cached bounds only after a change. Starting at canvas size and 0 means x0
     * never exceeds the canvas width and x1 never falls below 0, even when all points lie off one
     * side.
     */
    protected void validateBounds() {
        if(!boundsValid) {
            x0 = canvas.getWidth();
            y0 = canvas.getHeight();
            x1 = 0;
            y1 = 0;
            for(Vec2D p : points) {
                x0 = Math.min(x0, p.x);
                y0 = Math.min(y0, p.y);
                x1 = Math.max(x1, p.x);
                y1 = Math.max(y1, p.y);
            }
            boundsValid = true;
        }
    }

    /**
     * Vertex i as it is drawn; without antialias the point is passed through rounded(). Both
     * tessellation and the preview outline use this.
     */
    protected Vec2D adjustedPoint(int i) {
        if(settings.antialias) {
            return points.get(i);
        } else {
            return points.get(i).rounded();
        }
    }

    @Override
    public String getName() {
        return settings.freehand ? "Freehand" : "Point to Point";
    }

    @Override
    protected void clipRect(Rectangle rect) {
        // Selection needs to include the old selection for Multiply, Replace
        if(selectedBounds != null && (mode == SelectionBlendMode.MULTIPLY
                                      || mode == SelectionBlendMode.REPLACE)) {
            // If there's an old selection, include it in the render bounds, so it can be updated
            Rectangle.union(selectedBounds, rect, rect);
        }
        if(selectedBounds != null && mode == SelectionBlendMode.SUBTRACT) {
            Rectangle.intersect(selectedBounds, rect, rect);
        } else {
            Rectangle.intersect(
                new Rectangle(canvas.getWidth(), canvas.getHeight()),
                rect, rect);
        }
    }

    @Override
    public void deactivate() {
        // Don't finish if we only have two or fewer points
        if(points.size() <= 2) {
            undoMan.cancel(this);
        } else {
            // Apply to create selection tex and layer preview
            apply();
            // Finish and record
            super.deactivate();
        }
    }

    @Override
    public void apply() {
        validateBounds();
        // Draw into Stroke1 the maximum (union) of the polygons in the stroke
        Tex strokeTex = canvas.getStrokeTexture1();
        canvas.draw(strokeTex, this::drawShape, null);

        // Blur the shape, if feather is non-zero
        if(settings.feather > 0) {
            // Saves viewport, scissor and blend state, which the blur passes change; restored once
            // both passes are done.
            GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
            ShaderProgram shader = workspace.shaders.get(
                "transform2DTex2D.vert:separateConvolution1.frag");

            // Pre-calculate Gaussian kernel
            float[] halfKernel = GaussianBlur.makeKernel(settings.feather);

            gl.glDisable(GL.GL_SCISSOR_TEST);
            gl.glDisable(GL.GL_BLEND);
            Rectangle modRect = getEditRect();

            // The temporary texture is sized with the edit rectangle's height and width swapped,
            // matching the transposed viewport of the first pass.
            Tex temp = new Tex(
                gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false,
                new TexSize(modRect.height, modRect.width),
                TexSampler.NEAREST_CLAMP, TexSwizzle.INTENSITY);
            TexSampler oldSampler = strokeTex.getSampler();
            // Nearest sampling with clamping is used while blurring; the previous sampler is put
            // back after the second pass.
            strokeTex.setSampler(TexSampler.NEAREST_CLAMP);

            // First pass: from Stroke1 into the temporary Tex.
            // Note that it's transposed so window coordinates are lined up horizontally
            // with texture x coordinates.
            canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(temp));
            canvas.fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, modRect.height, modRect.width);
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);

            // Create model covering modified rect
            AttribBuilder2F
                texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
            ModelBuilder2F rectBuilder = new ModelBuilder2F(
                PrimitiveType.TRIANGLE_STRIP,
                new AttribBuilder[] { texCoord0 });
            // Location of the modified rect on the source (stroke) texture
            float tx0 = (float)modRect.x / canvas.getWidth();
            float ty0 = (float)modRect.y / canvas.getHeight();
            float tx1 = tx0 + (float)modRect.width / canvas.getWidth();
            float ty1 = ty0 + (float)modRect.height / canvas.getHeight();
            texCoord0.set(tx0, ty0);
            // Vertex order maps source x along output y and source y against output x, so the
            // first pass writes a transposed, flipped copy of the rectangle.
            rectBuilder.vertex(modRect.height, 0);
            texCoord0.set(tx1, ty0);
            rectBuilder.vertex(modRect.height, modRect.width);
            texCoord0.set(tx0, ty1);
            rectBuilder.vertex(0, 0);
            texCoord0.set(tx1, ty1);
            rectBuilder.vertex(0, modRect.width);
            Transform2D transform = new Transform2D();
            transform.setToOrtho(0, 0, modRect.height, modRect.width, false);

            // This writes into the temporary Tex
            rectBuilder.render(
                shader, transform, VertexAttribute.COLOR.float4(1, 1, 1, 1),
                ShaderUniform.int1("halfKernelSize", halfKernel.length),
                ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
                ShaderUniform.float1("stepSize", 1.0f / canvas.getWidth()),
                ShaderSampler.COLOR.binding(strokeTex)
            );
            canvas.fbo.unbind(FramebufferUsage.DRAW);

            // Second pass: from the temporary Tex back into Stroke1
            canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(strokeTex));
            canvas.fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);

            // Create model covering modified rect
            AttribBuilder2F
                texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
            ModelBuilder2F rectBuilder2 = new ModelBuilder2F(
                PrimitiveType.TRIANGLE_STRIP,
                new AttribBuilder[] { texCoord1 });
            // The temporary Tex is transposed back onto the modified rect
            texCoord1.set(1.0, 0.0);
            rectBuilder2.vertex(modRect.x, modRect.y);
            texCoord1.set(1.0, 1.0);
            rectBuilder2.vertex(modRect.x + modRect.width, modRect.y);
            texCoord1.set(0.0, 0.0);
            rectBuilder2.vertex(modRect.x, modRect.y + modRect.height);
            texCoord1.set(0.0, 1.0);
            rectBuilder2.vertex(modRect.x + modRect.width, modRect.y + modRect.height);
            Transform2D transform2 = new Transform2D();
            transform2.setToOrtho(0, 0, canvas.getWidth(), canvas.getHeight(), false);

            // This writes into the source (stroke) texture
            rectBuilder2.render(
                shader, transform2, VertexAttribute.COLOR.float4(1, 1, 1, 1),
                ShaderUniform.int1("halfKernelSize", halfKernel.length),
                ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
                ShaderUniform.float1("stepSize", 1.0f / temp.width),
                ShaderSampler.COLOR.binding(temp)
            );
            canvas.fbo.unbind(FramebufferUsage.DRAW);

            strokeTex.setSampler(oldSampler);
            temp.dispose();
            state.restore();
        }

        // Change selection to have no effect from this edit
        restore();

        // Merge stroke selection onto the selection layer
        Rectangle scissor = getEditRect();
        clipRect(scissor);
        getLayer().draw(this::drawToSelection, scissor);
    }

    /**
     * Renders the lasso polygon as coverage into the current target, which apply sets to stroke
     * texture 1. Max blending with ONE/ONE keeps the brightest value where tessellated triangles
     * or the antialias rim overlap, so coverage never sums past full.
     */
    protected void drawShape(Transform2D transform) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);

        // Combine all polygons with maximum blending
        // This allows multiple polygons to be drawn on top of eachother.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendEquation(GL2GL3.GL_MAX);
        gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);

        // One builder per GL primitive type reported by the tessellator (fan, strip or triangles);
        // end() slices each run so the primitives stay separate within a builder.
        HashMap<Integer, ModelBuilder2F> polygonModeBuilders = new HashMap<>();
        // Draw polygon with tessellator
        GLUtessellatorCallback tessCallback = new GLUtessellatorCallback() {
            ModelBuilder2F builder = null;

            @Override
            public void begin(int type) {
                builder = polygonModeBuilders.get(type);
                if(builder == null) {
                    builder = new ModelBuilder2F(PrimitiveType.of(type));
                    polygonModeBuilders.put(type, builder);
                }
            }

            @Override
            public void beginData(int type, Object polygonData) {
            }

            @Override
            public void vertex(Object vertexData) {
                builder.vertex((Vec2D)vertexData);
            }

            @Override
            public void vertexData(Object vertexData, Object polygonData) {
            }

            @Override
            public void edgeFlag(boolean boundaryEdge) {
            }

            @Override
            public void edgeFlagData(boolean boundaryEdge, Object polygonData) {
            }

            @Override
            public void combine(
                double[] coords, Object[] data, float[] weight, Object[] outData
            ) {
                // Self-crossing lassos make the tessellator create intersection vertices; each
                // becomes a new Vec2D at the given coordinates. Under GLU's default odd winding
                // rule, areas enclosed an even number of times stay unfilled.
                outData[0] = new Vec2D(coords[0], coords[1]);
            }

            @Override
            public void combineData(
                double[] coords, Object[] data, float[] weight,
                Object[] outData, Object polygonData
            ) {
            }

            @Override
            public void end() {
                builder.slice();
                builder = null;
            }

            @Override
            public void endData(Object polygonData) {
            }

            @Override
            public void errorData(int errnum, Object polygonData) {
                System.err.println("Tessellation errorData 0x"
                    + Integer.toHexString(errnum) + ": "
                    + workspace.glu.gluErrorString(errnum));
            }

            @Override
            public void error(int errnum) {
                System.err.println("Tessellation error 0x"
                    + Integer.toHexString(errnum) + ": "
                    + workspace.glu.gluErrorString(errnum));
            }
        };

        // Create and configure tessellator
        GLUtessellator tess = GLU.gluNewTess();
        GLU.gluTessCallback(
            tess, GLU.GLU_TESS_VERTEX, tessCallback);
        GLU.gluTessCallback(
            tess, GLU.GLU_TESS_BEGIN, tessCallback);
        GLU.gluTessCallback(
            tess, GLU.GLU_TESS_END, tessCallback);
        GLU.gluTessCallback(
            tess, GLU.GLU_TESS_ERROR, tessCallback);
        GLU.gluTessCallback(
            tess, GLU.GLU_TESS_COMBINE, tessCallback);

        // Actually do the tessellation
        GLU.gluTessBeginPolygon(tess, null);
        GLU.gluTessBeginContour(tess);
        double[] coords = new double[3];
        // Adjusted points with consecutive duplicates skipped
        ArrayList<Vec2D> adjustedPoints = new ArrayList<>(points.size());
        Vec2D lastP = null;
        for(int i = 0; i < points.size(); i++) {
            Vec2D p = adjustedPoint(i);
            if(!p.equals(lastP)) {
                adjustedPoints.add(p);
                p.toArray(coords, 0);
                GLU.gluTessVertex(tess, coords, 0, p);
                lastP = p;
            }
        }
        GLU.gluTessEndContour(tess);
        GLU.gluTessEndPolygon(tess);
        GLU.gluDeleteTess(tess);

        // Draw all the polygons
        ShaderProgram polyShader = workspace.shaders.get(
            "transform2DTex2D.vert:color.frag");
        // Renders each primitive-type builder in white, filling the polygon interior.
        for(ModelBuilder2F builder : polygonModeBuilders.values()) {
            builder.render(polyShader, transform, VertexAttribute.COLOR.float4(1, 1, 1, 1));
        }

        // Use antialias if requested.
        // Render an anti-aliased boundary around the shape using a circle brush
        if(settings.antialias) {
            ShaderProgram shader = workspace.shaders.get(
                "tool/circleBrush.vert:tool/circleBrush.frag");
            VertexArrayObject vao = RoundedLines.build(
                gl, BufferUsage.STREAM_DRAW, adjustedPoints,
                true, p -> 0.83, true, 0);
            vao.render(
                shader, transform,
                ShaderUniform.float3("strokeColor", 1, 1, 1),
                ShaderUniform.float2(
                    "softnessAntialias", 0, 1),
                ShaderUniform.float2("strokeOpacity", 1, 0),
                ShaderUniform.float4(
                    "selectionRect", canvas.selection.getX(), canvas.selection.getY(),
                    canvas.selection.getWidth(), canvas.selection.getHeight()),
                ShaderSampler.ALPHA.binding(canvas.man.emptySelectionMaskTex)
            );
            vao.dispose();
        }
    }

    /**
     * Composites stroke texture 1 onto the selection layer. mode.apply sets the GL blend state for
     * the selection mode before drawing.
     */
    protected void drawToSelection(Transform2D transform) {
        // Apply selection blend mode...
        mode.apply(gl);

        // Composite onto selection
        ShaderProgram tex2D = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");
        // Draw a rectangle (two triangles) around the whole Tex
        AttribBuilder2F
            texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
        ModelBuilder2F rectBuilder = new ModelBuilder2F(
            PrimitiveType.TRIANGLE_STRIP,
            new AttribBuilder[] { texCoord0 });
        // The quad covers the whole canvas with texture coordinates 0 to 1, so texels map one to
        // one; the scissor set by apply limits what changes. opacity scales every channel of the
        // sampled coverage.
        int x0 = 0, y0 = 0, x1 = canvas.getWidth(), y1 = canvas.getHeight();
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

        // Draw texture to selection
        rectBuilder.render(
            tex2D, transform,
            VertexAttribute.COLOR.float4(settings.opacity, settings.opacity, settings.opacity, settings.opacity),
            ShaderSampler.COLOR.binding(canvas.getStrokeTexture1())
        );
    }

    @Override
    public String testEnablement(StandardAction action, String defaultMessage) {
        // Default message if inactive
        if(!isActive()) {
            return defaultMessage;
        }
        if(action == StandardAction.UNDO) {
            if(undo.canUndo()) {
                return null;
            } else {
                return "Nothing to undo for " + this;
            }
        } else if(action == StandardAction.REDO) {
            if(undo.canRedo()) {
                return null;
            } else {
                return "Nothing to redo for " + this;
            }
        } else {
            return defaultMessage;
        }
    }

    @Override
    public boolean handle(StandardAction action) {
        if(action == StandardAction.UNDO) {
            if(undo.undo() != null) {
                return true;
            } else {
                return false;
            }
        } else if(action == StandardAction.REDO) {
            if(undo.redo() != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // Three columns, with rows for the blend mode plus the tool's own options; column 1 takes
        // the spare width.
        HSizedGrid grid = new HSizedGrid(root, 3, 1 + tool.getOptionsHeight());
        grid.xWeights[1] = 1.0;

        int y = 0;
        // Selection blend mode
        grid.add(new HText(root, "Blend Mode"), 0, y);
        grid.add(new HEnumButton<SelectionBlendMode>(gui, SelectionBlendMode.SUBTRACT.toString()) {
            @Override
            protected void setValue(SelectionBlendMode value) {
                mode = value;
                boundsValid = false;
                apply();
            }

            @Override
            protected SelectionBlendMode getValue() {
                return mode;
            }
        }, 1, y, 2, 1);
        y++;

        // Tool-specific options
        y = tool.createOptions(gui, settings, grid, y, () -> apply());

        return grid;
    }

    @Override
    public boolean appliesTo(int layerIndex) {
        return false;
    }

    @Override
    public void preview(
        CanvasCompositor compositor, Transform2D transform, Tex dst,
        float dtx1, float dty1, int layerIndex
    ) {
        // Do nothing: applies to selection
    }

    @Override
    public boolean appliesToSelection() {
        // Preview unless finished
        return !finished;
    }

    @Override
    public void previewSelection(Transform2D transform, double angle, int zoom) {
        CanvasGUI.renderSelection(canvas, transform, zoom);

        // Render lines that show where the stroke is being applied
        transform.ortho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
        ShaderProgram shader = workspace.shaders.get(
            "transform2DTex2D.vert:white.frag");
        // Closed loop only for point to point with more than two points; freehand stays open
        ModelBuilder2F lineBuilder = new ModelBuilder2F(
            points.size() > 2 && !settings.freehand ? PrimitiveType.LINE_LOOP : PrimitiveType.LINE_STRIP);
        for(int i = 0; i < points.size(); i++) {
            lineBuilder.vertex(adjustedPoint(i));
        }
        lineBuilder.slice();
        gl.glLineWidth(2.0f);
        lineBuilder.render(shader, transform);
        // Line width is reset to 1 so later line drawing is not affected.
        gl.glLineWidth(1.0f);
    }

    @Override
    public Class<? extends LassoSelect> getToolType() {
        return tool.getClass();
    }

    @Override
    public void copyFrom(ToolManager man, int index) {
        // Don't overwrite freehand, because we can't change that now
        boolean freehand = settings.freehand;
        settings.copyFrom(((LassoSelect)man.getTool(getToolType(), index)).settings);
        settings.freehand = freehand;
        apply();
    }

    @Override
    public void copyTo(ToolManager man, int index) {
        ((LassoSelect)man.getTool(getToolType(), index)).settings.copyFrom(settings);
    }
}
