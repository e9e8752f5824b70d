package owg.gl;

import com.jogamp.opengl.GL2GL3;

import java.nio.Buffer;

/**
 * A buffer object for vertex indices, on GL_ELEMENT_ARRAY_BUFFER. It is usually created before the
 * VAO that uses it, so the binding made here is not VAO state: {@link DrawCommand#drawElements}
 * binds it again when drawing.
 */
public class IndexBufferObject extends BufferObject
{
	public IndexBufferObject(GL2GL3 gl, long byteSize, Buffer data, BufferUsage usage)
	{
		super(gl, GL2GL3.GL_ELEMENT_ARRAY_BUFFER, byteSize, data, usage.value);
	}
}
