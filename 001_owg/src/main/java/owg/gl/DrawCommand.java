package owg.gl;

import com.jogamp.opengl.GL2GL3;

/**
 * The draw call of a {@link VertexArrayObject}. It is invoked with the program and the VAO bound,
 * after all shader parameters are applied, and leaves both bound.
 */
public interface DrawCommand
{
	/** A range of vertices: count vertices from index first. */
	public static class Slice
	{
		public final int first;
		public final int count;

		public Slice(int first, int count)
		{
			this.first = first;
			this.count = count;
		}
	}

	void invoke(GL2GL3 gl);

	public static DrawCommand drawArrays(PrimitiveType mode, int first, int count)
	{
		return gl -> gl.glDrawArrays(mode.value, first, count);
	}

	/**
	 * Binds the index buffer while the VAO is bound, so it becomes part of the VAO, then draws
	 * count indices of the given type from byteOffset.
	 */
	public static DrawCommand drawElements(IndexBufferObject ibo, PrimitiveType mode, int count, DataType type, long byteOffset)
	{
		return gl -> {
			gl.glBindBuffer(GL2GL3.GL_ELEMENT_ARRAY_BUFFER, ibo.handle);
			gl.glDrawElements(mode.value, count, type.value, byteOffset);
		};
	}

	/**
	 * Draws each slice as a separate primitive of the given mode, so strips, loops and fans do not
	 * join, in one glMultiDrawArrays call.
	 */
	public static DrawCommand multiDrawArrays(PrimitiveType mode, Slice... slices)
	{
		final int[] first = new int[slices.length];
		final int[] count = new int[slices.length];
		for(int i = 0; i < slices.length; i++)
		{
			first[i] = slices[i].first;
			count[i] = slices[i].count;
		}
		return gl -> gl.glMultiDrawArrays(mode.value, first, 0, count, 0, slices.length);
	}
}
