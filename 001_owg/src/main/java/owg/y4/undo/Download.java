package owg.y4.undo;

import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLException;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;

import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.pbo.PBOType;
import owg.gl.pbo.PixelBufferObject;
import owg.gl.texture.DataFormat;
import owg.gl.texture.InternalFormat;
import owg.gl.texture.Tex;
import owg.util.mutablecells.MutableObject;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.workspace.Workspace;

/**
 * A zone which has been requested for download from a {@link FramebufferObject}
 */
public class Download extends DisposableImpl {
	
	/**
	 * Total size of all downloads which have not yet been disposed
	 */
	public static long memoryUsage = 0L;
	
	
	/**
	 * gl resource manager
	 */
	public final GL3 gl;
	
	/**
	 * The target of this download
	 */
	public final PixelBufferObject pbo;
	
	/**
	 * The offset of the {@link #tex} relative to the origin of the canvas
	 */
	public final Point texOffset;
	
	/**
	 * The texture read from
	 */
	public final Tex tex;
	
	/**
	 * The area read from {@link #tex}
	 */
	public final Rectangle rect;
	
	/**
	 * The size of the downloaded content
	 */
	public final int size;
	
	/**
	 * The fence sync used to check if the download is complete
	 */
	public final long fence;
	
	
	/**
	 * The result of the most recent check for the status of the download
	 */
	public int result;
	
	
	
	/**
	 * Create a new {@link Download} into a {@link PBOType#DOWNLOAD} {@link PixelBufferObject} from the
	 * given {@link FramebufferObject} reading the area described by the rectangle.
	 * 
	 * @param gl
	 * @param texOffset
	 * @param tex
	 * @param rect
	 * @param fbo
	 */
	public Download(GL3 gl, Point texOffset, Tex tex, Rectangle rect, FramebufferObject fbo) {
		this.gl = gl;
		this.texOffset = texOffset;
		this.rect = rect;
		this.tex = tex;
		InternalFormat internalFormat = tex.getInternalFormat();
		DataFormat format = internalFormat.baseFormat();
		DataType type = internalFormat.closestType();
		// Tightly packed bytes, e.g. a 100x50 rect with 4 components of 1 byte gives 20000.
		this.size = rect.width * rect.height * format.componentCount * type.size;
		// A shared static total, changed here and when the download is disposed.
		memoryUsage += size;
		addDisposeTask(() -> memoryUsage -= size);
		this.pbo = new PixelBufferObject(gl, PBOType.DOWNLOAD, size, null, BufferUsage.STREAM_READ);
		this.bindDisposal(pbo);
		pbo.bind();
		fbo.setAttachments(AttachmentPoint.COLOR0.attachment(tex));
		fbo.bind(FramebufferUsage.READ);
		gl.glReadBuffer(GL3.GL_COLOR_ATTACHMENT0);
		// Alignment 1 packs rows with no padding, matching size. With the default of 4, odd-width
		// 3-byte rows would be padded.
		gl.glPixelStorei(GL3.GL_PACK_ALIGNMENT, 1);
		// rect is in canvas coordinates. Subtracting texOffset gives texture coordinates.
		int x0 = rect.x - texOffset.x;
		int y0 = rect.y - texOffset.y;
		assert x0 >= 0 && y0 >= 0 && (x0 + rect.width) <= tex.width && (y0 + rect.height) <= tex.height : "rect out of bounds: " + x0 + ", " + y0 + " " + rect.width + " " + rect.height + " / " + tex.width + ", " + tex.height;
		// Offset 0 into the bound pack buffer, so the pixels go into the PBO and are not returned
		// here.
		gl.glReadPixels(x0, y0, rect.width, rect.height, format.value, type.value, 0L);
		fbo.unbind(FramebufferUsage.READ);
		pbo.unbind();
		this.fence = gl.glFenceSync(GL3.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		addDisposeTask(() -> gl.glDeleteSync(fence));
		// A zero timeout only polls. The flush bit makes sure the fence is submitted so it can
		// eventually signal.
		this.result = gl.glClientWaitSync(fence, GL3.GL_SYNC_FLUSH_COMMANDS_BIT, 0L);
	}
	
	
	/**
	 * Wait for the downloaded data to complete, and then return it to the caller.
	 * @param workspace For invoking operations from the GL thread
	 * @return A direct bytebuffer containing the data of this download
	 * @throws InterruptedException If the thread is interrupted while waiting for the download
	 * @throws GLException If GL reports a failure to wait on the download
	 */
	public ByteBuffer get(Workspace workspace) throws InterruptedException, GLException {
		MutableObject<ByteBuffer> data = new MutableObject<>(null);
		// Polls on the GL thread until the fence is no longer pending.
		while (result == GL3.GL_TIMEOUT_EXPIRED) workspace.invoke(true, () -> {
			assert !isDisposed();
			// Above the global download size limit, stop polling and map the buffer right away
			if (memoryUsage > 256000000L) {
				System.out.println("Forced wait for PBO transfer (" + (memoryUsage/1000000L) + "/" + 256L + ")");
				result = GL3.GL_CONDITION_SATISFIED;
			} else {
				result = gl.glClientWaitSync(fence, 0, 0L);
			}
		});
		if (result == GL3.GL_WAIT_FAILED) throw new GLException("GL_WAIT_FAILED");
		workspace.invoke(true,  () -> {
			// After disposal the buffer is not mapped, and data.value stays null.
			if (isDisposed()) return;
			pbo.bind();
			data.value = pbo.mapBuffer();
			pbo.unbind();
		});
		if (Thread.interrupted()) throw new InterruptedException();
		assert data != null : "Download was disposed but writer thread was not interrupted";
		return data.value;
	}
	
	
}
