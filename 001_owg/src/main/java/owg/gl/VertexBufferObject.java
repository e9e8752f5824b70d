package owg.gl;

import com.jogamp.opengl.GL2GL3;

import java.nio.Buffer;

/** A buffer object for vertex data, on GL_ARRAY_BUFFER. */
public class VertexBufferObject extends BufferObject
{
	/**
	 * Leaves the buffer bound to GL_ARRAY_BUFFER. Null data only allocates byteSize bytes.
	 */
	public VertexBufferObject(GL2GL3 gl, long byteSize, Buffer data, BufferUsage usage)
	{
		super(gl, GL2GL3.GL_ARRAY_BUFFER, byteSize, data, usage.value);
	}
}
