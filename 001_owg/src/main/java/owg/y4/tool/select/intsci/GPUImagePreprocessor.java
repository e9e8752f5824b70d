/*
 * Computes gradient, zero-crossing, HSVA and direction-cost textures for one layer texture, all
 * inside the constructor on the workspace's GL context. Each pass draws a rectangle over its
 * target with a shader. The passes share one framebuffer whose attachments are swapped, and they
 * must run in order: a Laplacian into a temporary integer texture, zero crossings from it on the
 * (width+1) by (height+1) corner grid, RGB to HSV, magnitude and orthogonals together, and then
 * eight direction costs read from the orthogonals. Results stay in textures owned by this object,
 * and each getter reads one back into a new array.
 */
package owg.y4.tool.select.intsci;

import com.jogamp.opengl.GL3;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import owg.gl.BufferUsage;
import owg.gl.GLState;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.Attachment;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderType;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.observables.DisposableImpl;
import owg.y4.Y4;
import owg.y4.gui.workspace.Workspace;

public class GPUImagePreprocessor extends DisposableImpl implements ImagePreprocessor {

    public final Tex layerTexture;
    public final int width;
    public final int height;
    public final Neighborhood neighborhood;

    /**
     * R8I, one signed byte per corner.
     */
    public final Tex zeroCrossingCostTex;
    /**
     * RGBA8, four bytes per pixel.
     */
    public final Tex hsvaTex;
    public final Tex gradientMagnitudeTex;
    public final Tex gradientOrthogonalsTex;
    /**
     * One R32F corner texture per direction, or null for Neighborhood.FOUR.
     */
    public final Tex[] gradientDirectionCostTexes;

    public GPUImagePreprocessor(Workspace workspace, Tex layerTexture, Neighborhood neighborhood) {
        this.layerTexture = layerTexture;
        this.neighborhood = neighborhood;
        GL3 gl = workspace.gl;
        width = layerTexture.width;
        height = layerTexture.height;
        // Saves viewport, scissor and blend for state.restore() at the end; scissor and blend are
        // then turned off so every texel is written unmixed.
        GLState state = new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND);
        gl.glDisable(GL3.GL_SCISSOR_TEST);
        gl.glDisable(GL3.GL_BLEND);
        // Reused by every pass and reset to that pass's target size.
        Transform2D transform = new Transform2D();
        // Precompute Laplacian of the layer
        Tex laplacianTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA16I, false,
            new TexSize(width, height), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        bindDisposal(laplacianTex);
        // Only COLOR0 is attached for the first pass; later passes swap attachments on this same
        // framebuffer.
        FramebufferObject fbo = new FramebufferObject(gl, new Attachment[] {
            AttachmentPoint.COLOR0.attachment(laplacianTex)
        });
        {
            fbo.bind(FramebufferUsage.DRAW);
            // Viewport and projection match the target size so the rectangle covers every texel.
            gl.glViewport(0, 0, width, height);
            transform.setToOrtho(0, 0, width, height, false);
            ShaderProgram geometry = workspace.shaders.get(
                    "transform2DTex2D.vert:tool/laplacian3x3.frag");
            VertexArrayObject mesh = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                new Rectangle(width, height), 0, 0, width, height);
            mesh.render(geometry, transform, ShaderSampler.COLOR.binding(layerTexture));
            // Each pass builds its mesh for one draw and disposes it right after.
            mesh.dispose();
            fbo.unbind(FramebufferUsage.DRAW);
        }
        // Precompute zero-crossings
        zeroCrossingCostTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R8I, false,
            new TexSize(width + 1, height + 1), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        bindDisposal(zeroCrossingCostTex);
        // Reads the Laplacian just drawn, so this pass must follow it.
        fbo.setAttachments(AttachmentPoint.COLOR0.attachment(zeroCrossingCostTex));
        {
            fbo.bind(FramebufferUsage.DRAW);
            // One texel larger each way, giving one texel per pixel corner.
            gl.glViewport(0, 0, width + 1, height + 1);
            transform.setToOrtho(0, 0, width + 1, height + 1, false);
            ShaderProgram geometry = workspace.shaders.get(
                    "transform2DTex2D.vert:tool/zeroCrossing.frag");
            VertexArrayObject mesh = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                new Rectangle(0, 0, width + 1, height + 1), 0, 0, width + 1, height + 1);
            mesh.render(geometry, transform, ShaderSampler.COLOR.binding(laplacianTex),
                ShaderUniform.float1("wz", 3f));
            mesh.dispose();
            fbo.unbind(FramebufferUsage.DRAW);
        }
        // Freed once the zero-crossing pass has used it.
        laplacianTex.dispose();
        // Precompute RGB -> HSV conversion
        hsvaTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RGBA8, false,
            new TexSize(width, height), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        bindDisposal(hsvaTex);
        fbo.setAttachments(AttachmentPoint.COLOR0.attachment(hsvaTex));
        {
            fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, width, height);
            transform.setToOrtho(0, 0, width, height, false);
            // Linked from one vertex file and two fragment files.
            ShaderProgram geometry = workspace.shaders.get(
                new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
                new ShaderFile(Y4.y4.dir, "shaders/hsvUtil.glsl", ShaderType.FRAGMENT),
                new ShaderFile(Y4.y4.dir, "shaders/tool/rgb2hsv.frag", ShaderType.FRAGMENT)
            );
            VertexArrayObject mesh = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                new Rectangle(width, height), 0, 0, width, height);
            mesh.render(geometry, transform, ShaderSampler.COLOR.binding(layerTexture));
            mesh.dispose();
            fbo.unbind(FramebufferUsage.DRAW);
        }
        // Precompute gradient
        gradientMagnitudeTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R32F, false,
            new TexSize(width + 1, height + 1), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        bindDisposal(gradientMagnitudeTex);
        gradientOrthogonalsTex = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.RG32F, false,
            new TexSize(width + 1, height + 1), TexSampler.NEAREST_CLAMP, TexSwizzle.DEFAULT);
        bindDisposal(gradientOrthogonalsTex);
        // Magnitude goes to COLOR0 and orthogonals to COLOR1 in one draw.
        fbo.setAttachments(AttachmentPoint.COLOR0.attachment(gradientMagnitudeTex),
            AttachmentPoint.COLOR1.attachment(gradientOrthogonalsTex));
        {
            fbo.bind(FramebufferUsage.DRAW);
            gl.glViewport(0, 0, width + 1, height + 1);
            transform.setToOrtho(0, 0, width + 1, height + 1, false);
            ShaderProgram geometry = workspace.shaders.get(
                    "transform2DTex2D.vert:tool/gradientMO.frag");
            // Ties the shader outputs to draw buffers 0 and 1 in the attachment order above.
            gl.glBindFragDataLocation(geometry.program, 0, "magnitude");
            gl.glBindFragDataLocation(geometry.program, 1, "orthogonals");
            VertexArrayObject mesh = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                new Rectangle(0, 0, width + 1, height + 1), 0, 0, width + 1, height + 1);
            mesh.render(geometry, transform, ShaderSampler.COLOR.binding(layerTexture));
            mesh.dispose();
            fbo.unbind(FramebufferUsage.DRAW);
        }
        // Any neighbourhood other than FOUR gets eight direction textures.
        if (neighborhood != Neighborhood.FOUR) {
            gradientDirectionCostTexes = new Tex[8];
            Attachment[] attachments = new Attachment[8];
            for (int i = 0; i < attachments.length; i++) {
                gradientDirectionCostTexes[i] = new Tex(gl, TexTarget.TEXTURE_2D, SizedFormat.R32F,
                    false, new TexSize(width + 1, height + 1), TexSampler.NEAREST_CLAMP,
                    TexSwizzle.DEFAULT);
                bindDisposal(gradientDirectionCostTexes[i]);
                // Built by hand so output i lands in texture i at COLOR0+i.
                attachments[i] = new Attachment(GL3.GL_COLOR_ATTACHMENT0 + i, GL3.GL_TEXTURE_2D,
                    gradientDirectionCostTexes[i].texture, 0, 0);
            }
            fbo.setAttachments(attachments);
            {
                fbo.bind(FramebufferUsage.DRAW);
                gl.glViewport(0, 0, width + 1, height + 1);
                transform.setToOrtho(0, 0, width + 1, height + 1, false);
                ShaderProgram geometry = workspace.shaders.get(
                    "transform2DTex2D.vert:tool/gradientDC.frag");
                for (int i = 0; i < 8; i++)
                    gl.glBindFragDataLocation(geometry.program, i, "directionCost" + i);
                VertexArrayObject mesh = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                    new Rectangle(0, 0, width + 1, height + 1), 0, 0, width + 1, height + 1);
                // Samples the orthogonals texture, so this must follow the gradient pass.
                mesh.render(geometry, transform, ShaderSampler.COLOR.binding(gradientOrthogonalsTex));
                mesh.dispose();
                fbo.unbind(FramebufferUsage.DRAW);
            }
        } else {
            gradientDirectionCostTexes = null;
        }
        // The textures it wrote stay registered for disposal with this object.
        fbo.dispose();
        // Returns viewport, scissor and blend to the caller's settings.
        state.restore();
    }

    @Override
    public float[] getGradientMagnitude() {
        // Rescales a fresh copy so its minimum maps to 0 and its maximum to 1. Unlike the CPU
        // path, both are taken over every texel, border included, and a uniform texture comes back
        // unscaled.
        float[] magnitude = new float[(width + 1) * (height + 1)];
        gradientMagnitudeTex.getImage(FloatBuffer.wrap(magnitude));
        float minG = Float.MAX_VALUE;
        float maxG = 0;
        for (int i = 0; i < magnitude.length; i++) {
            // Checked only when assertions are enabled.
            assert Float.isFinite(magnitude[i]);
            minG = Math.min(minG, magnitude[i]);
            maxG = Math.max(maxG, magnitude[i]);
        }
        if (maxG > minG) {
            for (int i = 0; i < magnitude.length; i++)
                magnitude[i] = (magnitude[i] - minG) / (maxG - minG);
        }
        return magnitude;
    }

    @Override
    public float[] getGradientOrthogonals() {
        // Two interleaved floats per corner.
        float[] gradientOrthogonals = new float[(width + 1) * (height + 1) * 2];
        gradientOrthogonalsTex.getImage(FloatBuffer.wrap(gradientOrthogonals));
        return gradientOrthogonals;
    }

    @Override
    public float[][] getGradientDirectionCost() {
        // Null when built with Neighborhood.FOUR; otherwise eight new arrays are made on each
        // call.
        if (gradientDirectionCostTexes == null) return null;
        float[][] directionCosts = new float[8][(width + 1) * (height + 1)];
        for (int i = 0; i < directionCosts.length; i++)
            gradientDirectionCostTexes[i].getImage(FloatBuffer.wrap(directionCosts[i]));
        return directionCosts;
    }

    @Override
    public byte[] getZeroCrossingCost() {
        // One byte per corner.
        byte[] zeroCrossingCost = new byte[(height + 1) * (width + 1)];
        zeroCrossingCostTex.getImage(ByteBuffer.wrap(zeroCrossingCost));
        return zeroCrossingCost;
    }

    @Override
    public byte[] getHSVA() {
        // Four bytes per pixel, in the texture's channel order.
        byte[] hsva = new byte[width * height * 4];
        hsvaTex.getImage(ByteBuffer.wrap(hsva));
        return hsva;
    }

}
