package owg.gl;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.VertexAttribute;

/**
 * Immutable description of one vertex attribute array: where in a buffer object the values of one
 * {@link VertexAttribute} are, and how they are laid out.
 */
public class AttribArray
{
	/** The handle of the buffer object that holds the values. */
	public final int		vertexBufferObject;
	/** The fixed generic attribute location, {@link VertexAttribute#index}. */
	public final int		attributeIndex;
	protected final int		size;
	protected final DataType type;
	protected final boolean	normalized;
	protected final int		stride;
	protected final long	byteOffset;

	/**
	 * @param size Components per vertex, 1 to 4. Missing components read as (0,0,0,1).
	 * @param stride Bytes from one vertex to the next; 0 means tightly packed.
	 */
	public AttribArray(BufferObject vbo, VertexAttribute attribute, int size, DataType type, boolean normalized, int stride, long byteOffset)
	{
		this.vertexBufferObject = vbo.handle;
		this.attributeIndex = attribute.index;
		this.size = size;
		this.type = type;
		this.normalized = normalized;
		this.stride = stride;
		this.byteOffset = byteOffset;
	}

	/**
	 * Must be called with the VAO bound and the buffer bound to GL_ARRAY_BUFFER, as
	 * {@link VertexArrayObject} does.
	 */
	public void apply(GL2GL3 gl)
	{
		gl.glEnableVertexAttribArray(attributeIndex);
		gl.glVertexAttribPointer(attributeIndex, size, type.value, normalized, stride, byteOffset);
	}
}
