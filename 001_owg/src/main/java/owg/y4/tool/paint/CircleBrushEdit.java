/*
 * Records one circle-brush stroke as an undoable layer edit and renders it. The constructor copies
 * the tool's settings and the palette colour for the pressed button, and each update feeds mouse
 * samples into a tracer. The tracer calls back addImpl once per dab, which appends a quad to a
 * triangle-strip model. apply renders every dab into the shared stroke texture, then blends that
 * texture into the layer with the button's blend mode, limited to the clipped edit rectangle. The
 * raw input points are kept so reapply can rebuild the whole stroke after a setting changes.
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
import owg.gl.texture.TexSwizzle;
import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.util.math.Vec3D;
import owg.y4.blendmodes.BlendModeID;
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

public class CircleBrushEdit extends GPULayerEdit implements ActiveEdit, ModifiableEdit, TransferableEdit
{
  public final CircleBrush tool;
  public final int mouseButton;
  public final CircleBrush.Settings settings;
  /**
   * Palette colour of the pressing button, copied once at creation; the colour field in the edit
   * options writes straight into this array and redraws.
   */
  public final float[] color = new float[3];

  /**
   * Every accepted input point in canvas coordinates, with z holding pressure for button 1 or 1.0
   * otherwise; reapply replays these from scratch.
   */
  public final ArrayList<Vec3D> inputPoints = new ArrayList<>();
  protected Tracer tracer;
  protected AttribBuilder4F strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
  protected ModelBuilder2F strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{strokeParams});

  public CircleBrushEdit(Canvas canvas, CircleBrush tool, Vec2D localMouse, int mouseButton)
  {
    super(canvas);
    this.tool = tool;
    this.mouseButton = mouseButton;
    // Cloned so later changes to the tool's settings leave this edit alone; the option editors and
    // copyFrom change only this copy.
    settings = tool.settings.clone(CircleBrush.Settings.class);
    tool.palette.getColor(mouseButton, color);

    // The tracer must exist before the first point is added below.
    resetTracer();

    restore();

    // Only button 1 uses tablet pressure; other buttons draw at full strength.
    Vec3D p = new Vec3D(localMouse.x, localMouse.y, mouseButton == 1 ? workspace.mouse.pressure() : 1.0);
    inputPoints.add(p);
    tracer.addPoint(p);

    // Drawing here makes a single click leave a visible dab.
    apply();
  }

  public void commit() {}

  protected void resetTracer()
  {
    // When varySize is off, both size arguments equal settings.size, so pressure cannot change the
    // diameter. The anonymous subclass sends each dab to addImpl and ignores the colour argument.
    tracer = new CubicStepTracer(new LinearStepTracer(canvas.getWidth(), canvas.getHeight(), settings.size, settings.varySize ? 1.0f : settings.size, settings.step, settings.antialiasing) {
      protected void addImpl(Vec3D p, float[] colour, double diameter)
      {
        CircleBrushEdit.this.addImpl(p, diameter);
      }
    });
  }

  protected void addImpl(Vec3D p, double diameter)
  {
    // Antialiasing adds half a pixel for the soft edge, e.g. diameter 10 gives radius 5.5 with it
    // and 5 without.
    double radius = diameter / 2 + (settings.antialiasing ? 0.5 : 0.0);

    // All four vertices share the dab centre and differ only in the corner signs (±1, ±1). Radius
    // and pressure fill the other two slots, so the quad's size has to come from these parameters
    // in the vertex shader.
    strokeParams.set(-1, -1, radius, p.z);
    strokeBuilder.vertex(p.x, p.y);
    strokeParams.set(+1, -1, radius, p.z);
    strokeBuilder.vertex(p.x, p.y);
    strokeParams.set(-1, +1, radius, p.z);
    strokeBuilder.vertex(p.x, p.y);
    strokeParams.set(+1, +1, radius, p.z);
    strokeBuilder.vertex(p.x, p.y);
    // slice separates this quad from the next dab's vertices in the strip.
    strokeBuilder.slice();
  }

  public String getName()
  {
    return tool.toString();
  }

  public boolean update(CanvasGUI gui, Transform2D transform, Vec2D localMouse)
  {
    // Returns true once the button is no longer held, and false while the stroke continues.
    Mouse mouse = workspace.mouse;

    if (!mouse.down(mouseButton))
      return true;

    // Path samples are in workspace coordinates; each goes workspace to NDC, then through the
    // inverse canvas transform into canvas space.
    Vec3D[] path = workspace.mouse.getPath();
    float[] coord = new float[2];
    Transform2D fromNDC = transform.createInverse();

    for (Vec3D p: path)
    {
      // Button-1 samples with zero pressure are dropped.
      if (mouseButton == 1 && p.z == 0)
        continue;
      coord[0] = p.xf();
      coord[1] = p.yf();
      workspace.workspaceToNDC(coord, 0, 1);
      fromNDC.getTransform().transform(coord, coord);
      p = new Vec3D(coord[0], coord[1], mouseButton == 1 ? p.z : 1.0);
      inputPoints.add(p);
      tracer.addPoint(p);
    }

    apply();

    workspace.cursor = workspace.skin.cursors.get("pencil");
    workspace.statusBar.cursor(gui, localMouse);

    return false;
  }

  protected Rectangle getTransferRect()
  {
    // Pads the traced bounds by a fixed 128 pixels, e.g. minX 10.3 gives x0 = floor(-117.7) =
    // -118.
    int x0 = (int)Math.floor(tracer.getMinX() - 128);
    int y0 = (int)Math.floor(tracer.getMinY() - 128);
    int x1 = (int)Math.ceil(tracer.getMaxX() + 128);
    int y1 = (int)Math.ceil(tracer.getMaxY() + 128);

    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  protected Rectangle getEditRect()
  {
    // Pads by half the full brush size, e.g. size 9 and minX 20 gives floor(15.5) = 15.
    int x0 = (int)Math.floor(tracer.getMinX() - settings.size / 2.0f);
    int y0 = (int)Math.floor(tracer.getMinY() - settings.size / 2.0f);
    int x1 = (int)Math.ceil(tracer.getMaxX() + settings.size / 2.0f);
    int y1 = (int)Math.ceil(tracer.getMaxY() + settings.size / 2.0f);

    return new Rectangle(x0, y0, x1 - x0, y1 - y0);
  }

  protected void clipRect(Rectangle rect)
  {
    // Rectangle.intersect writes the result back into rect; a non-empty selection narrows it
    // further.
    Rectangle.intersect(getLayer().getVisibleBounds(), rect, rect);
    if (!canvas.selection.isEmpty())
      Rectangle.intersect(canvas.selection.getSelectedBounds(), rect, rect);
  }

  public void deactivate()
  {
    // When close reports true, apply redraws so the final segment is included.
    if (tracer.close())
      apply();

    // A stroke with an empty edit rectangle is cancelled rather than recorded.
    if (getEditRect().isEmpty())
      undoMan.cancel(this);
    else
      super.deactivate();
  }

  public void apply()
  {
    // The blend pass is limited to the layer data texture, the layer bounds and the edit
    // rectangle, while the stroke pass covers the full layer bounds.
    Rectangle clip = new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height);
    Rectangle.intersect(getLayer().getBounds(), clip, clip);
    Rectangle.intersect(getEditRect(), clip, clip);

    canvas.draw(canvas.getStrokeTexture1(), this::drawStroke, getLayer().getBounds());
    getLayer().draw(this::draw, clip);
  }

  protected void drawStroke(Transform2D transform)
  {
    // The target is cleared and blended with MAX, so overlapping dabs keep the strongest value
    // instead of adding up.
    gl.glEnable(GL.GL_BLEND);
    gl.glBlendEquation(GL2GL3.GL_MAX);
    gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE);
    gl.glClearColor(0, 0, 0, 0);
    gl.glClear(GL.GL_COLOR_BUFFER_BIT);

    ShaderProgram shader = workspace.shaders.get("tool/circleBrush.vert:tool/circleBrush.frag");
    strokeBuilder.render(shader,
        transform,
        ShaderUniform.float3("strokeColor", 1, 1, 1),
        ShaderUniform.float2("softnessAntialias", settings.softness, settings.antialiasing ? 1.0f : 0.0f),
        ShaderUniform.float2("strokeOpacity",
            settings.varyOpacity ? 0 : settings.opacity,
            settings.varyOpacity ? settings.opacity : 0),
        ShaderUniform.float4("selectionRect", canvas.selection.getX(), canvas.selection.getY(), canvas.selection.getWidth(), canvas.selection.getHeight()),
        ShaderSampler.ALPHA.binding(canvas.selection.getMaskTexture()));
  }

  protected void draw(Transform2D transform)
  {
    Tex strokeTexture = canvas.getStrokeTexture1();
    TexSwizzle oldSwizzle = strokeTexture.getSwizzle();
    // Swizzle is switched to alpha only for this draw and restored afterwards, because the stroke
    // texture is shared.
    strokeTexture.setSwizzle(TexSwizzle.ALPHA);

    BlendModeID bm = mouseButton == 1 ? settings.lmbBM : settings.rmbBM;
    ShaderProgram blend = bm.getProgram(workspace.shaders);

    // A fresh VAO is built for each draw and disposed right after rendering.
    VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, new Rectangle(data.offset.x, data.offset.y, data.tex.width, data.tex.height), new Point(), strokeTexture.size, data.offset, data.tex.size);
    vao.render(blend,
        transform,
        ShaderSampler.SRC.binding(strokeTexture),
        ShaderSampler.DST.binding(data.tex),
        VertexAttribute.COLOR.float4(color[0], color[1], color[2], 1));
    vao.dispose();

    strokeTexture.setSwizzle(oldSwizzle);
  }

  protected void reapply()
  {
    // Fresh builders drop the old dabs before the saved points are replayed; closing the tracer
    // before apply flushes the last segment.
    resetTracer();
    restore();
    strokeParams = new AttribBuilder4F(VertexAttribute.AUX0, 256);
    strokeBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{strokeParams});

    for (Vec3D p: inputPoints)
      tracer.addPoint(p);

    tracer.close();

    apply();
  }

  public HComponent createEditOptions(BastardGUI gui)
  {
    HRoot root = gui.root;
    HSizedGrid grid = new HSizedGrid(root, 3, tool.getOptionsHeight() + 1);
    grid.xWeights[1] = 1;
    grid.add(new HText(root, "Brush Colour"), 0, 0);

    grid.add(new HColorField(root, workspace, true) {
      protected void setValue(float[] rgb)
      {
        RGB.set(CircleBrushEdit.this.color, rgb, 0);
        CircleBrushEdit.this.apply();
      }

      protected float[] getValue()
      {
        return CircleBrushEdit.this.color;
      }
    }, 1, 0, 2, 1);
    // Each option change runs reapply, so the whole stroke is redrawn with the new settings.
    tool.createOptions(grid, 1, settings, this::reapply);
    return grid;
  }

  public Class<? extends CircleBrush> getToolType()
  {
    return (Class<? extends CircleBrush>)tool.getClass();
  }

  public void copyFrom(ToolManager man, int index)
  {
    // Pulls settings from the tool at index and redraws; copyTo only pushes this edit's settings
    // out and draws nothing.
    settings.copyFrom(((CircleBrush)man.getTool(getToolType(), index)).settings);
    reapply();
  }

  public void copyTo(ToolManager man, int index)
  {
    ((CircleBrush)man.getTool(getToolType(), index)).settings.copyFrom(settings);
  }
}
