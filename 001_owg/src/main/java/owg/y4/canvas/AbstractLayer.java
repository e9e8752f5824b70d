/*
 * Keeps one image layer as a texture attached to its own framebuffer so it can be drawn into, read
 * back and written by pixel rectangles. Callers pass rectangles in canvas coordinates, and each
 * method subtracts the layer position from getX/getY to get texture-local coordinates. The texture
 * is replaced, not resized: swapTexture makes a new one through createTexture, reattaches the
 * framebuffer and hands the old texture back to the caller. draw and read bind the framebuffer
 * only for the duration of the given operation.
 */
package owg.y4.canvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.GLState;
import owg.gl.VertexArrayObject;
import owg.gl.fbo.Attachment;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.DataFormat;
import owg.gl.texture.InternalFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSize;
import owg.util.autoname.AutoName;
import owg.util.observables.DisposableImpl;

public abstract class AbstractLayer extends DisposableImpl {
    public final Canvas canvas;
    public final GL3 gl;

    protected int width, height;

    public final InternalFormat internalFormat;
    public final DataFormat format;
    public final DataType type;

    protected Tex tex;
    protected FramebufferObject fbo;

    public AbstractLayer(Canvas canvas, int width, int height) {
        this.canvas = canvas;
        canvas.bindDisposal(this);

        this.gl = canvas.gl;

        this.width = width;
        this.height = height;

        // createTexture runs here, before any subclass constructor body, so implementations cannot
        // rely on subclass fields. The format fields below depend on this texture already
        // existing.
        this.tex = createTexture(width,height);

        this.internalFormat = tex.getInternalFormat();
        this.format = internalFormat.baseFormat();
        this.type = internalFormat.closestType();


        fbo = new FramebufferObject(gl, new Attachment(AttachmentPoint.COLOR0, tex));
        // Only the framebuffer is bound for disposal, because tex is swapped out over time;
        // dispose releases the current texture directly.
        bindDisposal(fbo);


        // Starts the new texture fully transparent over its whole area.
        clear(null);
    }

    @Override
    public void dispose() {
        super.dispose();

        if (tex!=null) tex.dispose();
    }

    public void clear(Rectangle scissorRect) {
        draw(tf->{
            gl.glClearColor(0,0,0,0);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT);
        },scissorRect);
    }
    public void resize(int xShift, int yShift, int newWidth, int newHeight) {
        // The new origin is the current location plus the shift; getX/getY are not changed here.
        Point shift = getLocation();
        shift.translate(xShift,yShift);

        width = newWidth;
        height = newHeight;

        // Swapping first makes the framebuffer target the new, larger or smaller texture. The old
        // one stays alive as tmp so it can be drawn from and is disposed only after rendering.
        Tex tmp = swapTexture();

        draw(tf -> {
            ShaderProgram shader = canvas.man.workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");

            VertexArrayObject vao = Rectangles.build(shader.gl,BufferUsage.STREAM_DRAW,getBounds(),shift,tmp.size);
            vao.render(shader,tf,ShaderSampler.COLOR.binding(tmp));
            vao.dispose();
        },null);

        tmp.dispose();
    }

    public Tex resizeSwap(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        return swapTexture();
    }
    public void resize(int newWidth, int newHeight, ByteBuffer newData) {
        // The texture is only replaced when the size really changes; either way the content is
        // then cleared or fully overwritten.
        if (width!=newWidth || height!=newHeight) {
            width = newWidth;
            height = newHeight;

            Tex tmp = swapTexture();

            tmp.dispose();
        }

        if (newData==null) clear(null);
        else setPixels(null,newData);
    }
    public abstract Tex createTexture(int width, int height);

    public void getPixels(Rectangle rect, ByteBuffer data) {
        if (rect==null) rect = getBounds();
        else {
            if (rect.isEmpty()) {
                // An empty rectangle yields zero readable bytes: the limit is set to the position.
                data.limit(data.position());
                return;
            }

            assert getBounds().contains(rect) : rect+" out of bounds: "+getBounds();
        }

        fbo.bind(FramebufferUsage.READ);
        gl.glReadBuffer(GL.GL_COLOR_ATTACHMENT0);

        // Alignment 1 keeps rows tightly packed, so a 3-pixel row of a 3-byte format takes 9
        // bytes, not 12, which matches count below.
        gl.glPixelStorei(GL.GL_PACK_ALIGNMENT,1);

        InternalFormat internalFormat = tex.getInternalFormat();
        DataFormat format = internalFormat.baseFormat();
        DataType type = internalFormat.closestType();
        // Canvas to layer coordinates: a layer at (5,3) and a rect at (7,4) give the local origin
        // (2,1).
        int x0 = rect.x-getX(), y0 = rect.y-getY();

        assert x0>=0 && y0>=0 && x0+rect.width<=width && y0+rect.height<=height;
        // For a 10x2 rectangle with 4 components of 1 byte each, count is 80 bytes.
        int count = rect.width*rect.height*format.componentCount*type.size;
        assert data.remaining()>=count : "Invalid: "+data.position()+" / "+data.limit()+"/"+data.capacity()+": "+data.remaining()+" < "+count;

        gl.glReadPixels(x0,y0,rect.width,rect.height,format.value,type.value,data);
        fbo.unbind(FramebufferUsage.READ);

        // Afterwards exactly count bytes remain between position and limit for the caller.
        data.limit(data.position()+count);
    }

    public void setPixels(Rectangle rect, ByteBuffer data) {
        if (rect==null) rect = getBounds();
        else {
            if (rect.isEmpty()) return;
            assert getBounds().contains(rect) : rect+" out of bounds: "+getBounds();
        }

        InternalFormat internalFormat = tex.getInternalFormat();
        int x0 = rect.x-getX(), y0 = rect.y-getY();

        assert x0>=0 && y0>=0 && x0+rect.width<=width && y0+rect.height<=height;
        int count = rect.width*rect.height*format.componentCount*type.size;
        assert data.remaining()>=count : data.remaining()+"/"+count+" ("+data.position()+"/"+data.capacity()+")";

        // The upload must not move the buffer position; the assertion below checks this.
        int pp = data.position();
        tex.setImage(
                0,new TexOffset(rect.x-getX(), rect.y-getY()),new TexSize(rect.width, rect.height),
                internalFormat.baseFormat(),internalFormat.closestType(),
                data,false
        );

        assert data.position()==pp;
    }
    public void draw(DrawOp op, Rectangle scissorRect) {
        Rectangle bounds = getBounds();

        // The drawable area is the requested rectangle clipped to the layer; nothing is bound when
        // that is empty.
        if (scissorRect==null) scissorRect = bounds;
        else scissorRect = scissorRect.intersection(bounds);

        if (scissorRect.isEmpty()) return;

        // Saves viewport, scissor and blend state so restore() at the end leaves the caller's GL
        // state unchanged.
        GLState state = new GLState(gl, GLState.VIEWPORT,GLState.SCISSOR,GLState.BLEND);

        fbo.bind(FramebufferUsage.DRAW);

        // Viewport and scissor are in texture-local pixels, while the ortho transform below uses
        // canvas coordinates, so op draws in canvas space.
        gl.glViewport(scissorRect.x-bounds.x, scissorRect.y-bounds.y, scissorRect.width, scissorRect.height);
        gl.glScissor(scissorRect.x-bounds.x, scissorRect.y-bounds.y, scissorRect.width, scissorRect.height);

        gl.glEnable(GL.GL_SCISSOR_TEST);
        // Blending is off, so drawn pixels replace the layer's content rather than mixing with it.
        gl.glDisable(GL.GL_BLEND);

        Transform2D transform = new Transform2D();

        transform.setToOrtho(scissorRect.x,scissorRect.y,scissorRect.width,scissorRect.height,false);

        op.draw(transform);

        fbo.unbind(FramebufferUsage.DRAW);

        state.restore();
    }
    public void read(Runnable op) {
        fbo.bind(FramebufferUsage.READ);
        op.run();
        fbo.unbind(FramebufferUsage.READ);
    }
    /** The caller needs to take care of the old created specific texture. */
    public Tex swapTexture() {
        Tex old = tex;
        tex = createTexture(width, height);
        fbo.setAttachments(AttachmentPoint.COLOR0.attachment(tex));
        old.setName(AutoName.create(getClass()));
        return old;
    }
    /**
     * Copies a region of the layer, all of it when subRect is null, into a new texture that the
     * caller owns and must dispose. glCopyTexImage2D reads from the bound read framebuffer.
     */
    public Tex copyTexture(Rectangle subRect) {
        if (subRect==null) subRect = getBounds();

        int[] texIds = new int[1];
        gl.glGenTextures(1,texIds,0);

        gl.glBindTexture(GL.GL_TEXTURE_2D, texIds[0]);

        fbo.bind(FramebufferUsage.READ);

        gl.glCopyTexImage2D(GL.GL_TEXTURE_2D,0,tex.internalFormat,
                subRect.x-getX(), subRect.y-getY(),subRect.width,subRect.height,
                0);
        fbo.unbind(FramebufferUsage.READ);

        // The copy keeps the layer texture's internal format, sampler, swizzle and border color.
        Tex copy = new Tex(gl,
                null,GL.GL_TEXTURE_2D,texIds[0],
                tex.internalFormat,1, new TexSize(subRect.width, subRect.height),
                tex.getSampler(),
                tex.getSwizzle()
        );

        copy.setName(AutoName.create(getClass()));
        copy.setBorderColor(tex.getBorderColor(null));
        
        return copy;
    }
    public Tex getTexture() {
        return tex;
    }
    public Rectangle getBounds() {
        return new Rectangle(getX(),getY(),width,height);
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public Dimension getSize() {
        return new Dimension(width,height);
    }
    /**
     * Clips the layer bounds to the canvas: a layer at x=-10 with width 100 on a 50-wide canvas
     * gives x 0, width 50. Width or height come out negative when the layer lies wholly outside.
     */
    public Rectangle getVisibleBounds() {
        int x0 = getX(), y0 = getY();
        int x1 = x0+width, y1 = y0+height;

        x0 = Math.max(0, x0);
        y0 = Math.max(0, y0);
        x1 = Math.min(canvas.getWidth(), x1);
        y1 = Math.min(canvas.getHeight(), y1);

        return new Rectangle(x0, y0, x1-x0, y1-y0);
    }
    public abstract int getX();

    public abstract int getY();
    public Point getLocation() {
        return new Point(getX(),getY());
    }
    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
