/*
 * Records one colour-replacement stroke as an undoable edit on a GPU layer. Canvas-local input
 * points, with pressure in z, come from the constructor and from update. They are fed to a
 * stepping tracer, and each step becomes a four-vertex dab in strokeBuilder. apply renders all
 * dabs into the canvas's stroke texture as a coverage mask, then redraws the layer's data region
 * through a replacement shader. That shader is given the mask, the layer, a comparison texture and
 * both colours. inputPoints is kept so that reapply can rebuild the whole stroke when settings
 * change.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2GL3;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.util.autoname.AutoName;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.util.math.Vec3D;
import owg.util.pair.Pair;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.HColorField;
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

public class ColorReplacerEdit extends GPULayerEdit implements ActiveEdit, ModifiableEdit, TransferableEdit {
    public final ColorReplacer tool;
    
    /**
     * Taken from the palette for the two buttons at construction; the colour fields in
     * createEditOptions overwrite these arrays in place.
     */
    public final float[] primaryColor;
    public final float[] secondaryColor;
    /**
     * Cloned from the tool so this edit keeps its own copy; copyFrom and the option callbacks
     * change this copy, not the tool's.
     */
    public final ColorReplacer.Settings settings;
    
    /**
     * Button that started the stroke; button 1 uses mouse pressure and drops zero-pressure
     * samples, any other button uses pressure 1.
     */
    public final int primaryButton;
    /**
     * Every accepted input point in order, kept so reapply can replay the stroke from scratch.
     */
    public final ArrayList<Vec3D> inputPoints = new ArrayList<>();
    protected Tracer tracer;
    /**
     * Per-vertex AUX0 data: corner offset x, corner offset y, dab radius and pressure.
     */
    protected AttribBuilder4F strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
    protected ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] { strokeParams });
    
    /**
     * The press position becomes the first point, recorded in inputPoints and the tracer and drawn
     * at once, before any update call.
     */
    public ColorReplacerEdit(Canvas canvas, ColorReplacer tool, Vec2D localMouse, int primaryButton, int secondaryButton) {
        super(canvas);
        
        this.tool = tool;
        settings = tool.settings.clone(ColorReplacer.Settings.class);
        primaryColor = tool.palette.getColor(primaryButton, null);
        secondaryColor = tool.palette.getColor(secondaryButton, null);
        this.primaryButton = primaryButton;
        
        resetTracer();
        Vec3D p = new Vec3D(localMouse.x, localMouse.y, primaryButton == 1 ? workspace.mouse.pressure() : 1);
        inputPoints.add(p);
        tracer.addPoint(p);
        
        apply();
    }
    
    @Override
    public void commit() { }
    
    /**
     * Builds a fresh tracer from the current settings, discarding any earlier tracer state; every
     * step the inner linear tracer emits is routed to addImpl, and its float[] argument is
     * ignored.
     */
    protected void resetTracer() {
        tracer = new CubicStepTracer(new LinearStepTracer(
                canvas.getWidth(), canvas.getHeight(),
                settings.size,
                settings.varySize ? 1 : settings.size,
                settings.step,
                settings.antialiasing) {
            @Override
            protected void addImpl(Vec3D p, float[] e, double diameter) {
                ColorReplacerEdit.this.addImpl(p, diameter);
            }
        });
    }
    
    /**
     * Emits one quad per step as four vertices at the same centre, differing only in the ±1 corner
     * offsets in AUX0; slice() ends that quad before the next dab. Antialiasing adds half a pixel
     * to the radius, so diameter 10 gives radius 5.5 instead of 5.
     */
    protected void addImpl(Vec3D p, double diameter) {
        double radius = diameter / 2 + (settings.antialiasing ? 0.5 : 0);
        
        strokeParams.set(-1, -1, radius, p.z);
        strokeBuilder.vertex(p.x, p.y);
        strokeParams.set(1, -1, radius, p.z);
        strokeBuilder.vertex(p.x, p.y);
        strokeParams.set(-1, 1, radius, p.z);
        strokeBuilder.vertex(p.x, p.y);
        strokeParams.set(1, 1, radius, p.z);
        strokeBuilder.vertex(p.x, p.y);
        strokeBuilder.slice();
    }
    
    // -- editing --
    
    @Override
    public String getName() {
        return tool.toString();
    }
    
    @Override
    public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse) {
        Mouse mouse = workspace.mouse;
        if(!mouse.down(primaryButton))
            return true; // done
        
        Vec3D[] path = workspace.mouse.getPath();
        float[] coord = new float[2];
        Transform2D fromNDC = transform.createInverse();
        for(Vec3D p : path) {
            // skip points without pressure
            if(primaryButton == 1 && p.z == 0)
                continue;
            coord[0] = p.xf();
            coord[1] = p.yf();
            workspace.workspaceToNDC(coord, 0, 1);
            fromNDC.getTransform().transform(coord, coord);
            p = new Vec3D(coord[0], coord[1], primaryButton == 1 ? p.z : 1);
            inputPoints.add(p);
            tracer.addPoint(p);
        }
        apply();
        workspace.cursor = workspace.skin.cursors.get("pencil");
        workspace.statusBar.cursor(gui, localMouse);
        return false;
    }
    
    // -- rendering --
    
    @Override
    protected Rectangle getTransferRect() {
        int x0 = (int)Math.floor(tracer.getMinX() - 128);
        int y0 = (int)Math.floor(tracer.getMinY() - 128);
        int x1 = (int)Math.ceil(tracer.getMaxX() + 128);
        int y1 = (int)Math.ceil(tracer.getMaxY() + 128);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }
    
    @Override
    protected Rectangle getEditRect() {
        int x0 = (int)Math.floor(tracer.getMinX() - settings.size / 2f);
        int y0 = (int)Math.floor(tracer.getMinY() - settings.size / 2f);
        int x1 = (int)Math.ceil(tracer.getMaxX() + settings.size / 2f);
        int y1 = (int)Math.ceil(tracer.getMaxY() + settings.size / 2f);
        return new Rectangle(x0, y0, x1 - x0, y1 - y0);
    }
    
    @Override
    protected void clipRect(Rectangle rect) {
        Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
        if(!canvas.selection.isEmpty())
            Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
    }
    
    @Override
    public void deactivate() {
        if(tracer.close())
            apply();
        
        if(getEditRect().isEmpty())
            undoMan.cancel(this);
        else
            super.deactivate();
    }
    
    /**
     * Zero origin for textures aligned with the canvas: the stroke texture and the composite copy.
     */
    final Point canvasOffset = new Point();
    /**
     * Lazily captured composite copy, created by getCompositeTex and released by flush.
     */
    Tex compositeTex;
    
    @Override
    public void apply() {
        if(settings.sampleComposite)
            getCompositeTex();
        
        canvas.draw(canvas.getStrokeTexture1(), this::drawStroke, getLayer().getBounds());
        getLayer().draw(this::draw, new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height));
    }
    
    protected Tex getCompositeTex() {
        // Only the first call captures anything. The composite FBO's pixels are copied into a new
        // GL texture, and the wrapping Tex takes the source's format, size, sampler, swizzle and
        // border colour.
        if(compositeTex == null) {
            restore(); // restore the layer before taking the composite
            Tex src = canvas.compositor.getComposite(1, false);
            FramebufferObject fbo = canvas.compositor.getCompositeFBO();
            int[] t = new int[1];
            gl.glGenTextures(1, t, 0);
            gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
            fbo.bind(FramebufferUsage.READ);
            gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, src.internalFormat, 0, 0, src.width, src.height, 0);
            fbo.unbind(FramebufferUsage.READ);
            compositeTex = new Tex(gl, AutoName.create(getClass()), GL.GL_TEXTURE_2D, t[0], src.internalFormat, 1,
                    new TexSize(src.width, src.height),
                    src.getSampler(),
                    src.getSwizzle());
            compositeTex.setBorderColor(src.getBorderColor(null));
            bindDisposal(compositeTex);
        }
        return compositeTex;
    }
    
    @Override
    public void flush(UndoDirection cause) {
        if(compositeTex != null) {
            compositeTex.dispose();
            compositeTex = null;
        }
        super.flush(cause);
    }
    
    protected void drawStroke(Transform2D transform) {
        // MAX blending with ONE/ONE keeps, per pixel, the largest coverage of any overlapping dab
        // instead of summing, so overlaps within one stroke do not build up. The target is cleared
        // to transparent first, so no earlier content remains in the mask.
        gl.glEnable(GL.GL_BLEND);
        gl.glBlendEquation(GL2GL3.GL_MAX);
        gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        
        ShaderProgram shader = workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
        strokeBuilder.render(shader, transform,
                ShaderUniform.float3("strokeColor", 1, 1, 1),
                ShaderUniform.float2("softnessAntialias", settings.softness, settings.antialiasing ? 1 : 0),
                ShaderUniform.float2("strokeOpacity", settings.varyOpacity ? 0 : settings.opacity, settings.varyOpacity ? settings.opacity : 0),
                ShaderUniform.float4("selectionRect", canvas.selection.getX(), canvas.selection.getY(), canvas.selection.getWidth(), canvas.selection.getHeight()),
                ShaderSampler.ALPHA.binding(canvas.selection.getMaskTexture()));
    }
    
    protected void draw(Transform2D transform) {
        // The stroke texture is read through an ALPHA swizzle only for this draw, and its previous
        // swizzle is put back at the end.
        Tex strokeTexture = canvas.getStrokeTexture1();
        TexSwizzle oldSwizzle = strokeTexture.getSwizzle();
        strokeTexture.setSwizzle(TexSwizzle.ALPHA);
        
        ShaderProgram shader = workspace.shaders.get("blend/blend.vert:tool/colorReplacerRGB.frag");
        
        Point cmpOffset;
        Tex cmpTex;
        // The comparison source is the captured composite aligned at the canvas origin; apply has
        // already captured it in this case. Otherwise it is the layer's own texture at its offset.
        if(settings.sampleComposite) {
            cmpOffset = canvasOffset;
            cmpTex = compositeTex;
        }
        else {
            cmpOffset = data.offset;
            cmpTex = data.tex;
        }
        // One quad over the layer's data region with three texture-coordinate sets, each mapping
        // from its texture's own origin and size.
        VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height),
                new Pair<>(canvasOffset, strokeTexture.size),
                new Pair<>(data.offset, data.tex.size),
                new Pair<>(cmpOffset, cmpTex.size));
        vao.render(shader, transform,
                ShaderSampler.SRC.binding(strokeTexture),
                ShaderSampler.DST.binding(data.tex),
                ShaderSampler.binding("cmpTex", cmpTex),
                VertexAttribute.COLOR.float4(sq(primaryColor[0]), sq(primaryColor[1]), sq(primaryColor[2]), 1),
                ShaderUniform.float4("cmpRGBT", secondaryColor[0], secondaryColor[1], secondaryColor[2], settings.tolerance + 0.5f/255));
        // The quad is rebuilt and disposed on every draw.
        vao.dispose();
        
        strokeTexture.setSwizzle(oldSwizzle);
    }
    
    protected static float sq(float c) { return c * c; }
    
    /**
     * Rebuilds the stroke from inputPoints under the current settings. It makes a new tracer,
     * restores the layer and creates empty dab buffers, then replays every point and closes the
     * tracer before drawing. Option changes and copyFrom use it.
     */
    protected void reapply() {
        resetTracer();
        restore();
        strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
        strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] { strokeParams });
        for(Vec3D p : inputPoints)
            tracer.addPoint(p);
        tracer.close();
        apply();
    }
    
    // -- tool config --
    
    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        HRoot root = gui.root;
        HSizedGrid grid = new HSizedGrid(root, 3, tool.getOptionsHeight() + 2);
        grid.xWeights[1] = 1;
        {
            grid.add(new HText(root, "Replacement"), 0, 0);
            grid.add(new HColorField(root, workspace, true) {
                @Override
                protected void setValue(float[] rgb) {
                    RGB.set(primaryColor, rgb, 0);
                    ColorReplacerEdit.this.apply();
                }
                @Override
                protected float[] getValue() {
                    return primaryColor;
                }
            }, 1, 0, 2, 1);
            grid.add(new HText(root, "Comparison"), 0, 1);
            grid.add(new HColorField(root, workspace, true) {
                @Override
                protected void setValue(float[] rgb) {
                    RGB.set(secondaryColor, rgb, 0);
                    ColorReplacerEdit.this.apply();
                }
                @Override
                protected float[] getValue() {
                    return secondaryColor;
                }
            }, 1, 1, 2, 1);
            tool.createOptions(grid, /*offset*/2, settings, this::reapply);
        }
        return grid;
    }
    
    // -- edit config --
    
    @Override
    public Class<? extends ColorReplacer> getToolType() {
        return tool.getClass();
    }
    
    @Override
    public void copyFrom(ToolManager man, int index) {
        settings.copyFrom(((ColorReplacer) man.getTool(getToolType(), index)).settings);
        reapply();
    }
    
    @Override
    public void copyTo(ToolManager man, int index) {
        ((ColorReplacer) man.getTool(getToolType(), index)).settings.copyFrom(settings);
    }
}
