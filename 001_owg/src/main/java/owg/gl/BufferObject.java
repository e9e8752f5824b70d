/*
 * Creates an OpenGL buffer object, binds it to its target and allocates its storage with optional
 * initial data, or wraps an existing handle without owning it. The generated handle array is
 * shared by the dispose task and, when a finalizer executor is configured, by a Finalizer that
 * deletes the buffer on that executor. bufferSubData rebinds before uploading because the target's
 * binding may have changed since construction.
 */
package owg.gl;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.util.GLBuffers;

import java.nio.Buffer;

import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;

public class BufferObject extends ResourceImpl
{
	public static class Finalizer extends ResourceImpl.FinalizerBase
	{
		public final int[] handle;

		public Finalizer(Disposable d, GL2GL3 gl, String name, int[] handle) { super(d, gl, name); this.handle = handle; }

		@Override
		protected void delete() { gl.glDeleteBuffers(1, handle, 0); }
	}


	public final GL2GL3	gl;
	public final int	target;
	public final int	handle;


	public BufferObject(final GL2GL3 gl, int target, long byteSize, Buffer data, int usage)
	{
		this.gl = gl;
		this.target = target;
		final int[] handles = new int[1];

		gl.glGenBuffers(1, handles, 0);
		handle = handles[0];
		gl.glBindBuffer(target, handle);

		// Data must hold at least byteSize remaining bytes; null data allocates storage without
		// initial contents.
		assert data == null || GLBuffers.remainingBytes(data) >= byteSize : "Insufficient data: " + GLBuffers.remainingBytes(data) + " / " + byteSize;

		gl.glBufferData(target, byteSize, data, usage);

		// Captures the local handle array rather than the field, so the Finalizer can share the
		// same array.
		addDisposeTask(() -> gl.glDeleteBuffers(1, handles, 0));

		if(finalizerExecutor != null)
			DisposableFinalizer.add(this, new Finalizer(this, gl, name, handles));
	}

	/**
	 * Wrap an existing buffer object. (Do not take responsibility for deletion.)
	 */
	public BufferObject(final GL2GL3 gl, int target, int handle)
	{
		this.gl = gl;
		this.target = target;
		this.handle = handle;
	}


	/**
	 * The upload size is the remaining bytes of data: a FloatBuffer with 4 floats remaining writes
	 * 16 bytes starting at byteOffset.
	 */
	public void bufferSubData(final int byteOffset, final Buffer data)
	{
		gl.glBindBuffer(target, handle);
		gl.glBufferSubData(target, byteOffset, GLBuffers.remainingBytes(data), data);
	}
}
