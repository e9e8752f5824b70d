/*
 * Runs a separable selection filter as two GPU passes. The horizontal pass renders the selection
 * texture into a transposed temporary texture. The vertical pass samples that texture and draws
 * the result back into the canvas selection over the edit rectangle. Subclasses supply the shader
 * and the kernel for each axis, and can add uniforms per pass through addExtraParams. The option
 * widgets edit currentSettings, and every change copies those settings into originalSettings and
 * runs apply again. The temporary texture is reused across applies while its size still fits, and
 * flush disposes it.
 */
package owg.y4.filter.selection;

import com.jogamp.opengl.GL;

import java.awt.Rectangle;
import java.util.ArrayList;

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
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.Wrap;
import owg.util.math.Clamp;
import owg.y4.canvas.Canvas;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.SelectionTexEdit;
import owg.y4.undo.UndoDirection;

/**
 * A class for a selection filter that uses a separable kernel.
 *
 * @param <T> the type of the corresponding filter object
 */
public abstract class SeparableSelectionEditBase<T extends SeparableSelectionFilterBase>
        extends SelectionTexEdit implements FilterEdit {

    /**
     * Upper bound the number editors put on xSize and ySize; typing 300 stores 255.
     */
    public static final int MAX_RADIUS = 255;

    /**
     * The filter object passed in; settingsChanged overwrites it with currentSettings, so the
     * filter keeps the values last used.
     */
    protected T originalSettings;
    /**
     * A clone of the filter that the option widgets change directly and that apply reads.
     */
    protected T currentSettings;

    /**
     * Target of the horizontal pass, sized edit-rect height by edit-rect width; null before the
     * first apply and again after flush.
     */
    protected Tex tempTexture = null;

    public SeparableSelectionEditBase(Canvas canvas, T filter) {
        super(canvas);
        originalSettings = filter;
        // clone receives the filter's own runtime class, which is what makes the unchecked cast to
        // T line up with the passed object.
        @SuppressWarnings("unchecked")
        T s = (T)filter.clone(filter.getClass());
        currentSettings = s;
    }

    @Override
    public String getName() {
        return originalSettings.getName();
    }

    @Override
    public void settingsChanged() {
        originalSettings.copyFrom(currentSettings);
        apply();
    }

    @Override
    protected Rectangle getEditRect() {
        // Grows selectedBounds by the radius on each side plus one extra pixel per dimension;
        // bounds (10,20,30,40) with xSize 3 and ySize 2 give (7,18,37,45).
        return new Rectangle(selectedBounds.x - currentSettings.xSize,
                             selectedBounds.y - currentSettings.ySize,
                             selectedBounds.width + 2 * currentSettings.xSize + 1,
                             selectedBounds.height + 2 * currentSettings.ySize + 1);
    }

    /**
     * Left empty, so the expanded edit rectangle is used as is.
     */
    @Override
    protected void clipRect(Rectangle rect) { }

    protected abstract float[] makeXKernel();

    protected abstract float[] makeYKernel();

    protected abstract ShaderProgram getShader();

    @Override
    public void commit() {
        // Applies once more with the final settings before deactivating.
        apply();
        deactivate();
    }

    @Override
    protected void apply() {
        final ShaderProgram shader = getShader();
        float[] xKernel = makeXKernel();
        float[] yKernel = makeYKernel();
        // Captures viewport, scissor and blend state; state.restore() puts them back once the
        // horizontal pass is done.
        GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
        // With scissor and blending off, the pass writes every texel of the temporary texture
        // straight from the shader output.
        gl.glDisable(GL.GL_SCISSOR_TEST);
        gl.glDisable(GL.GL_BLEND);

        Tex srcTex = selectionTex;
        TexSampler srcSampler = srcTex.getSampler();
        Rectangle srcTexBounds = selectionDataBounds;

        // Apply the filter horizontally first, into a transposed temporary texture
        final Rectangle modRect = getEditRect();
        // Reallocates only when the cached texture does not match the transposed edit rectangle; a
        // 37x45 edit rect needs a texture 45 wide and 37 high.
        if (tempTexture == null
            || tempTexture.width != modRect.height
            || tempTexture.height != modRect.width) {

            if (tempTexture != null) {
                tempTexture.dispose();
            }
            tempTexture = canvas.selection.createTexture(modRect.height, modRect.width);
            bindDisposal(tempTexture);
        }
        // Nearest filtering with border clamping means samples outside selectionTex take the
        // border colour instead of repeating edge texels; the previous sampler is put back after
        // the pass.
        srcTex.setSampler(
                new TexSampler(MinFilter.NEAREST, MagFilter.NEAREST, Wrap.CLAMP_TO_BORDER, Wrap.CLAMP_TO_BORDER));

        canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(tempTexture));
        canvas.fbo.bind(FramebufferUsage.DRAW);

        // The viewport is transposed to match the temporary texture: height across, width down.
        gl.glViewport(0, 0, modRect.height, modRect.width);
            AttribBuilder2F texCoord0 = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
            ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{texCoord0});
            // Maps the edit rect into selectionTex coordinates, offset by the data bounds origin
            // and normalised by texture size; modRect.x 7, data x 0 and width 100 give t0x0 0.07
            // and t0x1 0.07 + 37/100 = 0.44.
            float t0x0 = (float)(modRect.x - srcTexBounds.x) / srcTex.width;
            float t0y0 = (float)(modRect.y - srcTexBounds.y) / srcTex.height;
            float t0x1 = t0x0 + (float)modRect.width / srcTex.width;
            float t0y1 = t0y0 + (float)modRect.height / srcTex.height;
            // Source x runs along the target's y axis, and source y runs along the target's x axis
            // from modRect.height down to 0, so the temporary image is transposed and mirrored.
            texCoord0.set(t0x0, t0y0); rectBuilder.vertex(modRect.height, 0);
            texCoord0.set(t0x1, t0y0); rectBuilder.vertex(modRect.height, modRect.width);
            texCoord0.set(t0x0, t0y1); rectBuilder.vertex(0, 0);
            texCoord0.set(t0x1, t0y1); rectBuilder.vertex(0, modRect.width);

            Transform2D transform = new Transform2D();
            transform.setToOrtho(0, 0, modRect.height, modRect.width, false);

            ArrayList<ShaderParameter> params = new ArrayList<>();
            params.add(transform);
            // The value is the radius plus one; xSize 3 sends 4.
            params.add(ShaderUniform.int1("halfKernelSize", 1 + currentSettings.xSize));
            // A subclass may return null for a kernel, and then no halfKernel uniform is sent.
            if (xKernel != null) {
                params.add(ShaderUniform.float1("halfKernel", xKernel.length, xKernel, 0));
            }
            // One texel along the sampled texture's width; the vertical pass does the same on the
            // transposed texture, whose width axis is the canvas's vertical axis.
            params.add(ShaderUniform.float1("stepSize", 1.0f / srcTex.width));
            params.add(ShaderSampler.COLOR.binding(srcTex));

            addExtraParams(params, false);

            rectBuilder.render(shader, params.toArray(new ShaderParameter[params.size()]));
        // The framebuffer, sampler and GL state are restored before the vertical pass draws into
        // the selection.
        canvas.fbo.unbind(FramebufferUsage.DRAW);
        srcTex.setSampler(srcSampler);
        state.restore();

        // Apply the filter vertically
        canvas.selection.draw(tf -> {
            gl.glClearColor(0,0,0,0);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                AttribBuilder2F texCoord = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
                ModelBuilder2F rectBuilder2 = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{texCoord});
                // These coordinates swap the axes back: temp t follows canvas x, and temp s runs
                // from 1 at the top edge to 0 at the bottom, undoing the transposition and
                // mirroring of the first pass.
                texCoord.set(1,0); rectBuilder2.vertex(modRect.x, modRect.y);
                texCoord.set(1,1); rectBuilder2.vertex(modRect.x + modRect.width, modRect.y);
                texCoord.set(0,0); rectBuilder2.vertex(modRect.x, modRect.y + modRect.height);
                texCoord.set(0,1); rectBuilder2.vertex(modRect.x + modRect.width, modRect.y + modRect.height);

                ArrayList<ShaderParameter> params2 = new ArrayList<>();
                params2.add(tf);
                // The vertical pass uses ySize where the horizontal pass used xSize, so the two
                // radii act on their own axes.
                params2.add(ShaderUniform.int1("halfKernelSize", 1 + currentSettings.ySize));
                if (yKernel != null) {
                    params2.add(ShaderUniform.float1("halfKernel", yKernel.length, yKernel, 0));
                }
                params2.add(ShaderUniform.float1("stepSize", 1.0f / tempTexture.width));
                params2.add(ShaderSampler.COLOR.binding(tempTexture));

                addExtraParams(params2, true);

                rectBuilder2.render(shader, params2.toArray(new ShaderParameter[params2.size()]));
        }, null);
    }

    /**
     * Hook called once per pass, with vertical false and then true; by default it adds nothing.
     */
    protected void addExtraParams(ArrayList<ShaderParameter> params, boolean vertical) { }

    @Override
    public void flush(UndoDirection cause) {
        // Frees the cached texture before the base flush; the next apply reallocates it.
        if (tempTexture != null) {
            tempTexture.dispose();
            tempTexture = null;
        }
        super.flush(cause);
    }

    /**
     * Rows filled by createBasicOptions: one for width and one for height.
     */
    public int getBasicOptionsHeight() {
        return 2;
    }

    /**
     * Starting at row y, puts labels in column 0, number editors in column 1 and a link toggle
     * spanning both rows in column 2, and returns y + 2.
     */
    public int createBasicOptions(BastardGUI gui, HSizedGrid grid, int y) {
        HRoot root = gui.root;
        grid.add(new HToggleButton(root, workspace.skin.icon("linked"), 4,4) {
            @Override
            public boolean setChecked(boolean checked) {
                // Turning the link on copies the dominant axis onto the other; with dominantX,
                // xSize 5 and ySize 2, both become 5.
                currentSettings.linked = checked;
                if (checked) {
                    if (currentSettings.dominantX) {
                        currentSettings.ySize = currentSettings.xSize;
                    } else {
                        currentSettings.xSize = currentSettings.ySize;
                    }
                }
                settingsChanged();
                return true;
            }
            @Override
            public boolean isChecked() {
                return currentSettings.linked;
            }
            @Override
            public HIcon getIcon() {
                return workspace.skin.icon(isChecked() ? "linked" : "unlinked");
            }
        }, 2, y, 1, 2);
        // Width option
        grid.add(new HText(root, "Width") {
            @Override
            public int getPresentation() {
                // The label of the axis edited last gets presentation 2, and the other gets 0.
                return currentSettings.dominantX ? 2 : 0;
            }
        }, 0, y);
        grid.add(new HNumberEditor(gui, 1.0, 1.0, "##0") {
            @Override
            public void setValue(double value) {
                // The int cast truncates before clamping: 3.9 becomes 3 and -4 becomes 0; then x
                // becomes dominant and, when linked, y follows.
                currentSettings.xSize = Clamp.clampC((int)value, 0, MAX_RADIUS);
                currentSettings.dominantX = true;
                if (currentSettings.linked) {
                    currentSettings.ySize = currentSettings.xSize;
                }
                settingsChanged();
            }
            @Override
            public double getValue() {
                return currentSettings.xSize;
            }
        }, 1, y++);
        // Height option
        grid.add(new HText(root, "Height") {
            @Override
            public int getPresentation() {
                return currentSettings.dominantX ? 0 : 2;
            }
        }, 0, y);
        grid.add(new HNumberEditor(gui, 1.0, 1.0, "##0") {
            @Override
            public void setValue(double value) {
                // Same as the width editor with the axes swapped: y becomes dominant and x follows
                // when linked.
                currentSettings.ySize = Clamp.clampC((int)value, 0, MAX_RADIUS);
                currentSettings.dominantX = false;
                if (currentSettings.linked) {
                    currentSettings.xSize = currentSettings.ySize;
                }
                settingsChanged();
            }
            @Override
            public double getValue() {
                return currentSettings.ySize;
            }
        }, 1, y++);
        return y;
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        // Three columns, with weight only on column 1 so the number editors take any extra width.
        HSizedGrid grid = new HSizedGrid(gui.root, 3, getBasicOptionsHeight());
        grid.xWeights[1] = 1;
        createBasicOptions(gui, grid, 0);
        return grid;
    }
}
