package owg.gl.pbo;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.GLBuffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import owg.gl.BufferUsage;
import owg.util.observables.DisposableImpl;

public class PixelBufferObject extends DisposableImpl
{
	public final GL2GL3 gl;
	/** the OpenGL target, either glInt.PIXEL_PACK_BUFFER or glInt.PIXEL_UNPACK_BUFFER  */
	public final int target;
	public final int pbo;

	protected ByteBuffer mappedBuffer = null;

	/**
	 * Wraps an existing buffer handle and takes ownership of it: disposal deletes pbo.
	 */
	public PixelBufferObject(GL2GL3 gl, int target, int pbo) throws GLException
	{
		this.gl = gl;
		this.target = target;
		this.pbo = pbo;
		addDisposeTask(() -> gl.glDeleteBuffers(1, new int[] {pbo}, 0));
	}

	/** Creates a new pixel-buffer-object, using the given buffer. The given buffer must hold at least byteSize bytes. */
	public PixelBufferObject(GL2GL3 gl,
			/**PIXEL_PACK_BUFFER, PIXEL_UNPACK_BUFFER, etc*/ PBOType type,
			/**size of the buffer to create*/ int byteSize,
			/** initial contents of the buffer.*/ Buffer initialContents,
			/** the intended use of this buffer*/ BufferUsage usage
			) throws GLException
	{
		this.gl = gl;
		target = type.value;

		int[] t = new int[1];
		gl.glGenBuffers(1, t, 0);
		pbo = t[0];

		gl.glBindBuffer(target, pbo);
		// Checked only when assertions are enabled. A null initialContents allocates byteSize
		// bytes of uninitialized storage.
		assert initialContents==null || GLBuffers.remainingBytes(initialContents)>=byteSize:
			"Insufficient data: "+GLBuffers.remainingBytes(initialContents)+" / "+byteSize;
		gl.glBufferData(target, byteSize, initialContents, usage.value);
		// Leaves the target unbound; any binding that was there before this call is not restored.
		gl.glBindBuffer(target, 0);

		addDisposeTask(() -> gl.glDeleteBuffers(1, new int[] {pbo}, 0));
	}


	@Override
	public void dispose()
	{
		// Unmaps first, so mappedBuffer is cleared before the handle is deleted.
		if(mappedBuffer!=null)
			unmapBuffer();
		super.dispose();
	}

	/** Get the {@link PBOType} of this PBO */
	public PBOType getType()
	{
		return PBOType.of(target);
	}

	public void bind()
	{
		gl.glBindBuffer(target, pbo);
	}

	public void unbind()
	{
		gl.glBindBuffer(target, 0);
	}

	/** Map the buffer. The default access depends on the PBO type: {@link BufferAccess#READ} if the type is {@link PBOType#DOWNLOAD},
	 * {@link BufferAccess#WRITE} otherwise  */
	public ByteBuffer mapBuffer()
	{
		// DOWNLOAD buffers are read by the CPU, so they map for READ. Every other target maps for
		// WRITE.
		return mapBuffer( target == PBOType.DOWNLOAD.value ? BufferAccess.READ : BufferAccess.WRITE );
	}

	/** Map the buffer to an nio Buffer with the specified access */
	public ByteBuffer mapBuffer(BufferAccess access)
	{
		// Only one mapping at a time; a second map call throws until unmapBuffer runs.
		if(mappedBuffer!=null)
			throw new IllegalStateException("PBO already has a mapped buffer");
		bind();
		// The mapping belongs to the buffer, not the binding, so the returned ByteBuffer stays
		// valid after unbind until unmapBuffer.
		mappedBuffer = gl.glMapBuffer(target, access.value);
		unbind();
		return mappedBuffer;
	}

	/** Unmap the currently mapped buffer */
	public boolean unmapBuffer()
	{
		bind();
		// Per OpenGL, false means the data store became corrupt while mapped and its contents are
		// undefined.
		boolean r = gl.glUnmapBuffer(target);
		mappedBuffer = null;
		unbind();
		return r;
	}
}
