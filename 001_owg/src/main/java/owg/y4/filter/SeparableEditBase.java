/*
 * Applies a separable filter to each targeted layer on the GPU in two passes. The first pass
 * convolves along source x into a transposed temporary texture. The second pass convolves that
 * texture along its x, which is canvas y, and draws the result back onto the layer in canvas
 * coordinates. Both passes sample the color source only horizontally, and both weight the result
 * by a selection mask. Subclasses supply the shader and the per-pass kernel uniforms. The options
 * grid edits a private copy of the filter settings, and every change copies them back, restores
 * the layers and reapplies the filter.
 */
package owg.y4.filter;

import com.jogamp.opengl.GL;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.GLState;
import owg.gl.PrimitiveType;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder2F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.ShaderParameter;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.util.math.Clamp;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;
import owg.y4.undo.UndoDirection;

/** An edit for separable filters, which are applied in two passes. */
public abstract class SeparableEditBase extends GPUMultiLayerEdit implements FilterEdit {
  /** The maximum allowed kernel radius. */
  public static final int MAX_RADIUS = 255;

  /**
   * Sized height-by-width of the modified rectangle because the first pass writes a transposed
   * image. It is reused across applies while the size matches and released in flush.
   */
  protected Tex tempTexture = null;
  protected SeparableFilterBase originalSettings;
  /**
   * A clone of the filter, so the options UI edits a copy; originalSettings receives each change
   * in settingsChanged.
   */
  protected SeparableFilterBase currentSettings;

  /** Instantiates a SeparableEditBase. */
  public SeparableEditBase(final Canvas canvas, final SeparableFilterBase filter) {
    super(canvas);
    this.originalSettings = filter;
    this.currentSettings = filter.clone(filter.getClass());
  }

  @Override
  public String getName() {
    return this.originalSettings.getName();
  }

  @Override
  public MultiLayerEdit.MultiLayerEditSettings getSettings() {
    return this.currentSettings;
  }

  @Override
  public void settingsChanged() {
    // Copying first makes the filter keep the latest values for its next use; restore then puts
    // back the base pixels so apply starts from the unfiltered image rather than blurring twice.
    this.originalSettings.copyFrom(this.currentSettings);
    restore();
    apply();
  }

  /** Must return the program to use for the actual application of the filter. */
  protected abstract ShaderProgram getShader();

  /** Must add kernel parameters to a list. `vertical` is true for the second pass and false for the first. */
  protected abstract void addKernelParams(List<ShaderParameter> params, boolean vertical);

  @Override
  protected void apply(final int layerIndex) {
    final ShaderProgram shader = getShader();
    final Layer layer = this.canvas.layers.get(layerIndex);

    // save current viewport, scissor and blend state
    final GLState state = new GLState(this.gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
    // disable scissor test and blending
    this.gl.glDisable(GL.GL_SCISSOR_TEST);
    // Scissor and blending are off so the pass overwrites every temp texel instead of mixing with
    // stale content; the saved GL state is restored after the first pass.
    this.gl.glDisable(GL.GL_BLEND);

    final Tex srcTex = this.baseTex[layerIndex];
    final Rectangle srcTexBounds = this.baseTexBounds[layerIndex];
    final TexSampler srcSampler = srcTex.getSampler();
    // Nearest sampling with clamping makes each kernel tap read exactly one texel; the caller's
    // sampler is put back at the end.
    srcTex.setSampler(TexSampler.NEAREST_CLAMP);
    final Tex selectionTex;
    // With masking off, the canvas manager's empty selection mask texture is bound in place of the
    // selection mask, so both passes still use the same shader.
    if(getSettings().getSelectionMasking())
      selectionTex = this.canvas.selection.getMaskTexture();
    else selectionTex = this.canvas.man.emptySelectionMaskTex;
    final Rectangle selectionTexBounds = this.canvas.selection.getBounds();

    final Rectangle modRect;
    // Only the selected area is processed when masking is on and a selection exists; otherwise the
    // layer's whole base texture area is processed.
    if(getSettings().getSelectionMasking() && this.selectedBounds != null)
      modRect = this.selectedBounds;
    else modRect = this.baseTexBounds[layerIndex];

    // The width and height are compared swapped on purpose: the temp texture is modRect
    // transposed.
    if(this.tempTexture == null || this.tempTexture.width != modRect.height ||
        this.tempTexture.height != modRect.width) {
      if(this.tempTexture != null) this.tempTexture.dispose();
      this.tempTexture = layer.createTexture(modRect.height, modRect.width);
      // Registers the texture with the edit's disposal, in addition to the explicit dispose calls
      // here and in flush.
      bindDisposal(this.tempTexture);
      this.tempTexture.setSampler(TexSampler.NEAREST_CLAMP);
    }

    // Maps modRect into normalized mask coordinates relative to the selection bounds. For example,
    // a rect at x 10, 40 wide, over a mask at x 0, 100 wide, gives 0.1 to 0.5.
    final float t1x0 = (float) (modRect.x - selectionTexBounds.x) / selectionTex.width;
    final float t1y0 = (float) (modRect.y - selectionTexBounds.y) / selectionTex.height;
    final float t1x1 = t1x0 + (float) modRect.width / selectionTex.width;
    final float t1y1 = t1y0 + (float) modRect.height / selectionTex.height;

    this.canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(this.tempTexture));
    this.canvas.fbo.bind(FramebufferUsage.DRAW);
    // The viewport is transposed to match the temp texture.
    this.gl.glViewport(0, 0, modRect.height, modRect.width);

    final AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
    final AttribBuilder2F texCoord1 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
    final ModelBuilder2F rectBuilder = new ModelBuilder2F(
        PrimitiveType.TRIANGLE_STRIP,
        new AttribBuilder[]{texCoord0, texCoord1}
        );

    // draw the texture
    final float t0x0 = (float) (modRect.x - srcTexBounds.x) / srcTex.width;
    final float t0y0 = (float) (modRect.y - srcTexBounds.y) / srcTex.height;
    final float t0x1 = t0x0 + (float) modRect.width / srcTex.width;
    final float t0y1 = t0y0 + (float) modRect.height / srcTex.height;
    texCoord0.set(t0x0, t0y0); texCoord1.set(t1x0, t1y0);
    // The corners are rotated: source top maps to output x equal to modRect.height, and source
    // left-to-right maps to output y from 0 to width, so source columns become rows of the temp
    // texture.
    rectBuilder.vertex(modRect.height, 0); // upper left
    texCoord0.set(t0x1, t0y0); texCoord1.set(t1x1, t1y0);
    rectBuilder.vertex(modRect.height, modRect.width); // upper right
    texCoord0.set(t0x0, t0y1); texCoord1.set(t1x0, t1y1);
    rectBuilder.vertex(0, 0); // lower left
    texCoord0.set(t0x1, t0y1); texCoord1.set(t1x1, t1y1);
    rectBuilder.vertex(0, modRect.width); // lower right

    final Transform2D transform = new Transform2D();
    transform.setToOrtho(0, 0, modRect.height, modRect.width, false);

    final ArrayList<ShaderParameter> params = new ArrayList<>();
    params.add(transform);
    // The horizontal kernel goes with a color step of one source texel along x and a mask step
    // along the mask's x.
    addKernelParams(params, false);
    params.add(ShaderUniform.float2("stepSize0", 1f/srcTex.width, 0));
    params.add(ShaderUniform.float2("stepSize1", 1f/selectionTex.width, 0));
    params.add(ShaderSampler.COLOR.binding(srcTex));
    params.add(ShaderSampler.ALPHA.binding(selectionTex));

    rectBuilder.render(shader, params.toArray(new ShaderParameter[params.size()]));
    this.canvas.fbo.unbind(FramebufferUsage.DRAW);

    // restore viewport, scissor and blend state
    state.restore();

    // Inside the layer draw, restoreFunc runs first for this layer with the same transform, and
    // then the blurred quad is drawn over the base texture bounds.
    layer.draw(tf -> {
      restoreFunc(layerIndex, tf);
      // draw tempTexture onto layer
      final AttribBuilder2F texCoord01 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
      final AttribBuilder2F texCoord11 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_1);
      final ModelBuilder2F rectBuilder1 = new ModelBuilder2F(
          PrimitiveType.TRIANGLE_STRIP,
          new AttribBuilder[]{texCoord01, texCoord11}
          );
      // Temp u runs from 1 at the top edge to 0 at the bottom and v runs left to right, which
      // undoes the rotation made in the first pass.
      texCoord01.set(1, 0); texCoord11.set(t1x0, t1y0);
      rectBuilder1.vertex(modRect.x, modRect.y); // upper left
      texCoord01.set(1, 1); texCoord11.set(t1x1, t1y0);
      rectBuilder1.vertex(modRect.x + modRect.width, modRect.y); // upper right
      texCoord01.set(0, 0); texCoord11.set(t1x0, t1y1);
      rectBuilder1.vertex(modRect.x, modRect.y + modRect.height); // lower left
      texCoord01.set(0, 1); texCoord11.set(t1x1, t1y1);
      rectBuilder1.vertex(modRect.x + modRect.width, modRect.y + modRect.height); // lower right

      final ArrayList<ShaderParameter> params1 = new ArrayList<>();
      params1.add(tf);
      addKernelParams(params1, true);
      // Stepping along temp x here steps along canvas y, so the shader still steps horizontally in
      // color. The mask, which is not transposed, is stepped along its y in the negative
      // direction.
      params1.add(ShaderUniform.float2("stepSize0", 1/(float) this.tempTexture.width, 0));
      params1.add(ShaderUniform.float2("stepSize1", 0, -1/(float) selectionTex.height));
      params1.add(ShaderSampler.COLOR.binding(this.tempTexture));
      params1.add(ShaderSampler.ALPHA.binding(selectionTex));

      rectBuilder1.render(shader, params1.toArray(new ShaderParameter[params1.size()]));
    }, this.baseTexBounds[layerIndex]);
    // Runs after the layer draw, so both passes sample the source with nearest clamping.
    srcTex.setSampler(srcSampler);
  }

  @Override
  public void flush(final UndoDirection cause) {
    // The temp texture is dropped before the superclass flush, and the next apply recreates it if
    // one follows.
    if(this.tempTexture != null) {
      this.tempTexture.dispose();
      this.tempTexture = null;
    }
    super.flush(cause);
  }

  // overridable so that subclasses can add rows to the options grid
  protected int getSizeGridHeight() { return 2; }
  /**
   * Fills two rows starting at row y and returns the next free row. The link toggle sits in column
   * 2 and spans both rows.
   */
  protected int makeSizeGrid(final HSizedGrid grid, final BastardGUI gui, int y) {
    final HRoot root = gui.root;
    grid.add(new HToggleButton(root, this.workspace.skin.icon("linked"), 4, 4) {
      @Override
      public boolean setChecked(final boolean checked) {
        SeparableEditBase.this.currentSettings.linked = checked;
        // Turning linking on copies the last-edited axis onto the other one and reapplies. Turning
        // it off only clears the flag, leaving both sizes as they are.
        if(checked) {
          if(SeparableEditBase.this.currentSettings.dominantX)
            SeparableEditBase.this.currentSettings.ySize = SeparableEditBase.this.currentSettings.xSize;
          else SeparableEditBase.this.currentSettings.xSize = SeparableEditBase.this.currentSettings.ySize;
          SeparableEditBase.this.settingsChanged();
        }
        return true;
      }
      @Override
      public boolean isChecked() { return SeparableEditBase.this.currentSettings.linked; }
      @Override
      public HIcon getIcon() {
        return SeparableEditBase.this.workspace.skin.icon(isChecked() ? "linked" : "unlinked");
      }
    }, 2, y, 1, 2);
    grid.add(new HText(root, "Width") {
      @Override
      public int getPresentation() {
        // The label of the last-edited axis gets a different presentation from the other label,
        // showing which value linking would keep.
        return SeparableEditBase.this.currentSettings.dominantX ? 2 : 0;
      }
    }, 0, y);
    final String fmt = "##0";
    grid.add(new HNumberEditor(gui, 1.0, 1, fmt) {
      @Override
      public void setValue(final double value) {
        // Input is truncated and clamped to 0 through MAX_RADIUS, so 3.7 becomes 3, 300 becomes
        // 255 and -2 becomes 0. Editing width also marks x as dominant.
        SeparableEditBase.this.currentSettings.xSize = Clamp.clampC((int) value, 0, MAX_RADIUS);
        SeparableEditBase.this.currentSettings.dominantX = true;
        if(SeparableEditBase.this.currentSettings.linked) {
          SeparableEditBase.this.currentSettings.ySize = SeparableEditBase.this.currentSettings.xSize;
        }
        SeparableEditBase.this.settingsChanged();
      }
      @Override
      public double getValue() { return SeparableEditBase.this.currentSettings.xSize; }
    }, 1, y);
    y++;
    grid.add(new HText(root, "Height") {
      @Override
      public int getPresentation() {
        return SeparableEditBase.this.currentSettings.dominantX ? 0 : 2;
      }
    }, 0, y);
    grid.add(new HNumberEditor(gui, 1.0, 1, fmt) {
      @Override
      protected Double getDefaultValue() { return 1.0; }
      @Override
      public void setValue(final double value) {
        SeparableEditBase.this.currentSettings.ySize = Clamp.clampC((int) value, 0, MAX_RADIUS);
        SeparableEditBase.this.currentSettings.dominantX = false;
        if(SeparableEditBase.this.currentSettings.linked) {
          SeparableEditBase.this.currentSettings.xSize = SeparableEditBase.this.currentSettings.ySize;
        }
        SeparableEditBase.this.settingsChanged();
      }
      @Override
      public double getValue() { return SeparableEditBase.this.currentSettings.ySize; }
    }, 1, y);
    y++;
    return y;
  }

  @Override
  public HComponent createEditOptions(final BastardGUI gui) {
    // Three columns, with the size rows plus one row for the apply-to controls; only column 1,
    // holding the editors, takes extra width.
    final HSizedGrid grid = new HSizedGrid(gui.root, 3, getSizeGridHeight() + 1);
    grid.xWeights[1] = 1;
    int y = 0;
    y = makeSizeGrid(grid, gui, y);
    // The apply-to controls span all three columns and call settingsChanged when they change, so
    // changing the target reruns the filter.
    grid.add(createApplyToGrid(gui, this::settingsChanged), 0, y, 3, 1);
    return grid;
  }
}
