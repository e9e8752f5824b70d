/*
 * Undoable selection edit made by the magic wand. On apply it reads RGBA pixels from the active
 * layer or from the composite and fills from the clicked pixel, contiguously or globally, into a
 * byte mask. It uploads the mask into the canvas stroke texture, blurs it by the feather radius in
 * two passes when feather is set, and draws it into the selection with the chosen blend mode and
 * opacity. Pixels and mask are cached between applies, so opacity, feather and blend-mode changes
 * redraw from the existing mask, while resetAndApply drops the mask to refill. flush drops both
 * caches, and copyFrom and copyTo move settings between this edit and a tool.
 */
package owg.y4.tool.select;

import static com.jogamp.opengl.GL.GL_BLEND;
import static com.jogamp.opengl.GL.GL_COLOR_BUFFER_BIT;
import static com.jogamp.opengl.GL.GL_RGBA;
import static com.jogamp.opengl.GL.GL_SCISSOR_TEST;
import static com.jogamp.opengl.GL.GL_UNSIGNED_BYTE;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.DataType;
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
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.DataFormat;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.filter.GaussianBlur;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.misc.FillAlgorithm;
import owg.y4.tool.ToolManager;
import owg.y4.tool.TransferableEdit;
import owg.y4.undo.ModifiableEdit;
import owg.y4.undo.SelectionTexEdit;
import owg.y4.undo.UndoDirection;

public class MagicWandEdit extends SelectionTexEdit implements ModifiableEdit, TransferableEdit {
    /**
     * Tags for what imageData currently holds, so that validateImageData rereads pixels only when
     * the sample source differs from the cached one.
     */
    protected static final byte NULL = 0;
    protected static final byte LAYER = 1;
    protected static final byte COMPOSITE = 2;

    protected final MagicWand tool;
    protected final MagicWand.Settings settings;
    protected SelectionBlendMode mode;
    public final int mouseX, mouseY;
    /**
     * Visible bounds of the active layer, captured when the edit is created; pixel and mask
     * coordinates inside apply are relative to its corner until translated back.
     */
    protected final Rectangle imageDataBounds;
    protected ByteBuffer imageData = null;
    protected byte imageDataContents = NULL;
    protected Rectangle filledRect = null; // null = empty fill
    /**
     * Image-local during the fill and in canvas coordinates afterwards; maskData holds one byte
     * for each pixel of it.
     */
    protected Rectangle maskDataBounds = null; // The full tested area.
    protected byte[] maskData = null;

    public MagicWandEdit(Canvas canvas, MagicWand tool, Vec2D origin, SelectionBlendMode mode) {
        super(canvas);

        this.tool = tool;
        // The edit keeps its own settings object, and its option controls edit that object rather
        // than the tool's defaults.
        this.settings = tool.settings.clone(MagicWand.Settings.class);
        this.mode = mode;
        // Mouse coordinates are truncated toward zero to the pixel they fall in.
        this.mouseX = (int) origin.x;
        this.mouseY = (int) origin.y;

        // Get bounding box of pixel data we need.
        imageDataBounds = canvas.getActiveLayer().getVisibleBounds();
    }

    @Override
    public void commit() {
        apply();
        deactivate();
    }

    @Override
    public String getName() {
        return "Magic Wand";
    }

    @Override
    protected Rectangle getEditRect() {
        // The fill bounds are grown by the feather radius on every side, since blurring spreads
        // the mask that far. Example: filledRect (10, 20, 5, 5) with feather 3 gives (7, 17, 11,
        // 11). Requires a non-null filledRect.
        int f = settings.feather;
        return new Rectangle(filledRect.x - f, filledRect.y - f, filledRect.width + 2 * f, filledRect.height + 2 * f);
    }

    @Override
    protected void clipRect(Rectangle rect) {
        // Under MULTIPLY and REPLACE the redrawn area is widened to include the current selection
        // bounds. Under SUBTRACT it is cut to those bounds; otherwise it is cut to the canvas.
        if (selectedBounds != null && (mode == SelectionBlendMode.MULTIPLY || mode == SelectionBlendMode.REPLACE))
            Rectangle.union(selectedBounds, rect, rect);
        if (selectedBounds != null && mode == SelectionBlendMode.SUBTRACT)
            Rectangle.intersect(selectedBounds, rect, rect);
        else
            Rectangle.intersect(new Rectangle(canvas.getWidth(), canvas.getHeight()), rect, rect);
    }

    @Override
    public void deactivate() {
        // An empty fill cancels this edit in the undo manager instead of deactivating it normally.
        if (filledRect == null)
            undoMan.cancel(this);
        else
            super.deactivate();
    }

    protected void validateImageData() {
        // Allocated once, at 4 bytes per pixel: a 100 x 50 area needs 20000 bytes.
        if (imageData == null)
            imageData = ByteBuffer.allocateDirect(imageDataBounds.width * imageDataBounds.height * 4);

        if (settings.sampleComposite) { // Composite mode.
            if (imageDataContents != COMPOSITE) {
                // Composite pixels are read back through the canvas framebuffer, which is bound
                // for reading only around glReadPixels.
                Tex composite = canvas.compositor.getComposite(1, false);
                canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(composite));
                canvas.fbo.bind(FramebufferUsage.READ);
                gl.glReadPixels(imageDataBounds.x, imageDataBounds.y, imageDataBounds.width, imageDataBounds.height,
                        GL_RGBA, GL_UNSIGNED_BYTE, imageData);
                canvas.fbo.unbind(FramebufferUsage.READ);
                imageDataContents = COMPOSITE;
            }
        } else { // active layer mode.
            if (imageDataContents != LAYER) {
                canvas.getActiveLayer().getPixels(imageDataBounds, imageData);
                imageDataContents = LAYER;
            }
        }
    }

    @Override
    protected void apply() {
        // A non-null mask means the fill from an earlier apply still stands, so only the rendering
        // below runs again.
        if (maskData == null) {
            validateImageData();

            FillAlgorithm fill = new FillAlgorithm() {
                byte[] refRGBA = new byte[4];

                // Moves the buffer to the reference pixel (4 bytes per pixel, rows of
                // imageDataBounds.width) and copies its RGBA into refRGBA, which the comparator's
                // test function is given.
                @Override
                protected void position(int x, int y) {
                    imageData.position((y * imageDataBounds.width + x) * 4);
                    imageData.get(refRGBA);
                }

                @Override
                protected TestFunction createTestFunction() {
                    return settings.comparator.createTestFunction(imageDataBounds, imageData, null, refRGBA,
                            settings.tolerance);
                }
            };

            // Restrict mask to limit.
            if (settings.limitEnabled) {
                // A square of side 2 * limit + 1 centred on the click is cut to the image, then
                // made image-local. Example: limit 100 at (300, 400) gives (200, 300, 201, 201)
                // before clipping.
                maskDataBounds = new Rectangle(mouseX - settings.limit, mouseY - settings.limit,
                        1 + 2 * settings.limit, 1 + 2 * settings.limit);
                Rectangle.intersect(imageDataBounds, maskDataBounds, maskDataBounds);
                // Intersecting disjoint rectangles can leave a negative size; zeroing it keeps the
                // mask array length from going negative.
                if (maskDataBounds.isEmpty())
                    maskDataBounds.setSize(0, 0); // Wholly outside: nothing to fill.
                maskDataBounds.translate(-imageDataBounds.x, -imageDataBounds.y);
            } else {
                maskDataBounds = new Rectangle(0, 0, imageDataBounds.width, imageDataBounds.height);
            }

            // Generate fill.
            maskData = new byte[maskDataBounds.width * maskDataBounds.height];
            // The start point is made image-local like the mask; a null result means no pixel was
            // filled.
            if (settings.globalFill) // Global fill.
                filledRect = fill.globalFill(maskDataBounds, maskData, mouseX - imageDataBounds.x, mouseY - imageDataBounds.y);
            else // normal flood fill
                filledRect = fill.floodFill(maskDataBounds, maskData, mouseX - imageDataBounds.x, mouseY - imageDataBounds.y);

            // The fill's position calls moved the buffer, so it is rewound before it is read
            // again.
            imageData.rewind();
            if (filledRect == null)
                return; // Empty fill.
            // Both rectangles go back to canvas coordinates only for a non-empty fill; after an
            // empty fill filledRect stays null, so the image-local maskDataBounds is never used.
            maskDataBounds.translate(imageDataBounds.x, imageDataBounds.y);
            filledRect.translate(imageDataBounds.x, imageDataBounds.y);
        }
        if (filledRect == null)
            return; // Empty fill, kept from an earlier apply.

        // Render fill mask to texture.
        Tex strokeTex = canvas.getStrokeTexture1();
        // The whole stroke texture is cleared first so that nothing from earlier use survives
        // outside the mask; the mask is then uploaded as the red channel at its canvas position.
        canvas.draw(strokeTex, tf -> { // Clear the texture.
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GL_COLOR_BUFFER_BIT);
        }, null);
        strokeTex.setImage(0, new TexOffset(maskDataBounds.x, maskDataBounds.y), new TexSize(maskDataBounds.width,
                maskDataBounds.height), DataFormat.RED, DataType.UNSIGNED_BYTE, ByteBuffer.wrap(maskData), false);

        // Apply feather filter.
        if (settings.feather > 0) {
            // Viewport, scissor and blend state are saved here and restored at the end of the
            // feather block, because both passes change them.
            GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);

            // Convolve horizontally.
            ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:separateConvolution1.frag");
            float[] halfKernel = GaussianBlur.makeKernel(settings.feather);
            gl.glDisable(GL_SCISSOR_TEST);
            gl.glDisable(GL_BLEND);
            Rectangle modRect = getEditRect();
            // The intermediate texture is transposed, with width equal to the edit rect's height.
            // The first quad maps source x onto its rows and source y, flipped, onto its columns.
            // This lets the second pass, using the same shader, swap the axes back through its
            // texture coordinates.
            Tex temp = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8, false, new TexSize(modRect.height,
                    modRect.width), TexSampler.NEAREST_CLAMP, TexSwizzle.INTENSITY);
            // Nearest, clamped sampling is set for the blur passes, and the old sampler is put
            // back after the second pass.
            TexSampler oldSampler = strokeTex.getSampler();
            strokeTex.setSampler(TexSampler.NEAREST_CLAMP);
            canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(temp));
            canvas.fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, modRect.height, modRect.width);
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GL_COLOR_BUFFER_BIT);

            AttribBuilder2F texCoord0Builder = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
            ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
                    new AttribBuilder[] {texCoord0Builder});
            // Normalised position of the edit rect in the canvas-sized stroke texture: x 50 on a
            // 200-wide canvas gives tx0 0.25.
            float tx0 = (float) modRect.x / canvas.getWidth(), ty0 = (float) modRect.y / canvas.getHeight();
            float tx1 = tx0 + (float) modRect.width / canvas.getWidth();
            float ty1 = ty0 + (float) modRect.height / canvas.getHeight();
            texCoord0Builder.set(tx0, ty0);
            rectBuilder.vertex(modRect.height, 0);
            texCoord0Builder.set(tx1, ty0);
            rectBuilder.vertex(modRect.height, modRect.width);
            texCoord0Builder.set(tx0, ty1);
            rectBuilder.vertex(0, 0);
            texCoord0Builder.set(tx1, ty1);
            rectBuilder.vertex(0, modRect.width);

            Transform2D transform = new Transform2D();
            transform.setToOrtho(0, 0, modRect.height, modRect.width, false);
            // stepSize is one texel of the canvas-sized source texture.
            rectBuilder.render(shader, transform, ShaderUniform.int1("halfKernelSize", halfKernel.length),
                    ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
                    ShaderUniform.float1("stepSize", 1.0f / canvas.getWidth()), ShaderSampler.COLOR.binding(strokeTex));

            canvas.fbo.unbind(FramebufferUsage.DRAW);
            // The stroke texture is cleared and becomes the target while temp is read, so the
            // blurred mask ends up where drawToSelection samples it.
            canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(strokeTex));
            canvas.fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, canvas.getWidth(), canvas.getHeight());
            gl.glClearColor(0, 0, 0, 0);
            gl.glClear(GL_COLOR_BUFFER_BIT);

            // Convolve vertically.
            AttribBuilder2F texCoord1Builder = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
            ModelBuilder2F rectBuilder2 = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
                    new AttribBuilder[] {texCoord1Builder});
            // Texture coordinates run swapped and flipped against the vertex corners, matching the
            // transposed layout of temp.
            texCoord1Builder.set(1, 0);
            rectBuilder2.vertex(modRect.x, modRect.y);
            texCoord1Builder.set(1, 1);
            rectBuilder2.vertex(modRect.x + modRect.width, modRect.y);
            texCoord1Builder.set(0, 0);
            rectBuilder2.vertex(modRect.x, modRect.y + modRect.height);
            texCoord1Builder.set(0, 1);
            rectBuilder2.vertex(modRect.x + modRect.width, modRect.y + modRect.height);

            Transform2D transform2 = new Transform2D();
            transform2.setToOrtho(0, 0, canvas.getWidth(), canvas.getHeight(), false);
            // Here stepSize is one texel of temp along its width, which is the edit rect's height.
            rectBuilder2.render(shader, transform2, VertexAttribute.COLOR.float4(1, 1, 1, 1),
                    ShaderUniform.int1("halfKernelSize", halfKernel.length),
                    ShaderUniform.float1("halfKernel", halfKernel.length, halfKernel, 0),
                    ShaderUniform.float1("stepSize", 1.0f / temp.width), ShaderSampler.COLOR.binding(temp));

            canvas.fbo.unbind(FramebufferUsage.DRAW);
            strokeTex.setSampler(oldSampler);
            // The intermediate texture is disposed at the end of each feathered apply, and the
            // next one makes a new texture.
            temp.dispose();

            state.restore();
        }

        // Apply to selection.
        restore();
        // restore() runs first, then the feathered edit rect, adjusted by clipRect for the blend
        // mode, scissors the draw into the selection layer.
        Rectangle scissor = getEditRect();
        clipRect(scissor);
        getLayer().draw(this::drawToSelection, scissor);
    }

    protected void drawToSelection(Transform2D transform) {
        // Blend state comes from the selection mode. The quad covers the whole canvas, and the
        // scissor set in apply limits what changes.
        mode.apply(gl);
        ShaderProgram tex2D = workspace.shaders.get("transform2DTex2D.vert:colorTex2D.frag");

        // Render fill mask.
        AttribBuilder2F texCoord0Builder = new AttribBuilder2F(VertexAttribute.TEXTURE_COORDINATE_0);
        ModelBuilder2F rectBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP,
                new AttribBuilder[] {texCoord0Builder});
        int x0 = 0;
        int y0 = 0;
        int x1 = canvas.getWidth();
        int y1 = canvas.getHeight();

        float tx0 = (float) x0 / canvas.getWidth(), ty0 = (float) y0 / canvas.getHeight();
        float tx1 = (float) x1 / canvas.getWidth(), ty1 = (float) y1 / canvas.getHeight();
        texCoord0Builder.set(tx0, ty0);
        rectBuilder.vertex(x0, y0);
        texCoord0Builder.set(tx1, ty0);
        rectBuilder.vertex(x1, y0);
        texCoord0Builder.set(tx0, ty1);
        rectBuilder.vertex(x0, y1);
        texCoord0Builder.set(tx1, ty1);
        rectBuilder.vertex(x1, y1);
        // Opacity is passed as all four components of the vertex colour, e.g. 0.5 gives (0.5, 0.5,
        // 0.5, 0.5).
        rectBuilder.render(tex2D, transform, VertexAttribute.COLOR.float4(settings.opacity, settings.opacity,
                settings.opacity, settings.opacity), ShaderSampler.COLOR.binding(canvas.getStrokeTexture1()));
    }

    @Override
    public void flush(UndoDirection cause) {
        // Besides the base-class flush, the cached mask and pixels are dropped, so the next apply
        // rereads pixels and refills from scratch.
        super.flush(cause);
        maskData = null;
        imageData = null;
        imageDataContents = NULL;
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // One row for the blend mode plus the rows the tool's options take.
        HSizedGrid grid = new HSizedGrid(root, 3, 1 + tool.getOptionsHeight());
        grid.xWeights[1] = 1;

        int y = 0;
        grid.add(new HText(root, "Blend Mode"), 0, y);
        grid.add(new HEnumButton<SelectionBlendMode>(gui, SelectionBlendMode.SUBTRACT.toString()) {
            @Override
            protected void setValue(SelectionBlendMode value) {
                // A blend-mode change reuses the current mask; only the rendering runs again.
                mode = value;
                apply();
            }

            @Override
            protected SelectionBlendMode getValue() {
                return mode;
            }
        }, 1, y, 2, 1);

        y++;
        // Opacity and feather changes call apply and keep the mask; every other setting change
        // goes through resetAndApply, which refills.
        y = tool.createOptions(gui, settings, grid, y, () -> apply(), () -> resetAndApply());
        return grid;
    }

    protected void resetAndApply() {
        // Clearing the mask makes apply recompute the fill; the pixel cache stays and is reread
        // only if the sample source changed.
        maskData = null;
        apply();
    }
    
    @Override
    public Class<? extends MagicWand> getToolType() {
        return tool.getClass();
    }
    
    @Override
    public void copyFrom(ToolManager man, int index) {
        // Takes the settings of the tool of this edit's class at that index, then recomputes the
        // fill, since any setting may have changed.
        settings.copyFrom(((MagicWand) man.getTool(getToolType(), index)).settings);
        resetAndApply();
    }
    
    /**
     * Writes this edit's settings into the tool at that index and leaves the edit itself
     * unchanged.
     */
    @Override
    public void copyTo(ToolManager man, int index) {
        ((MagicWand) man.getTool(getToolType(), index)).settings.copyFrom(settings);
    }
}
