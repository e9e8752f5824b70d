package owg.gl.text;

import com.jogamp.opengl.GL2GL3;

import java.nio.FloatBuffer;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.VertexAttribute;

/**
 * Text as a VAO of two triangles per glyph: POSITION (x, y) and TEXTURE_COORDINATE_0 (s, t, layer).
 * It owns its buffer. Render it with a TEXTURE_2D_ARRAY program, e.g. colorTex2DArray.
 */
public class TextImpl extends VertexArrayObject implements Text
{
	/** Floats per vertex, vertices per glyph. */
	protected static final int	STRIDE = 5, VERTICES = 6;

	protected final VertexBufferObject	vbo;
	protected final BufferUsage			usage;
	protected FloatBuffer				data;

	/** Reserves room for charCapacity glyphs; a larger text grows the buffer when finished. */
	public TextImpl(GL2GL3 gl, int charCapacity, BufferUsage usage)
	{
		this(gl, new VertexBufferObject(gl, (long) charCapacity * VERTICES * STRIDE * Float.BYTES, null, usage), usage);
	}

	protected TextImpl(GL2GL3 gl, VertexBufferObject vbo, BufferUsage usage)
	{
		super(gl, DrawCommand.drawArrays(PrimitiveType.TRIANGLES, 0, 0),
			new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, STRIDE * Float.BYTES, 0L),
			new AttribArray(vbo, VertexAttribute.TEXTURE_COORDINATE_0, 3, DataType.FLOAT, false, STRIDE * Float.BYTES, 2L * Float.BYTES));
		this.vbo = vbo;
		this.usage = usage;
		bindDisposal(vbo);
	}

	@Override
	public void prepare(int charCount)
	{
		if(data == null || data.capacity() < charCount * VERTICES * STRIDE)
			data = FloatBuffer.allocate(charCount * VERTICES * STRIDE);
		data.clear();
	}

	@Override
	public void putChar(CharSequence str, int index, float layer, int x0, int y0, float s0, float t0, int x1, int y1, float s1, float t1)
	{
		vertex(x0, y0, s0, t0, layer);
		vertex(x1, y0, s1, t0, layer);
		vertex(x0, y1, s0, t1, layer);
		vertex(x1, y0, s1, t0, layer);
		vertex(x1, y1, s1, t1, layer);
		vertex(x0, y1, s0, t1, layer);
	}

	protected void vertex(float x, float y, float s, float t, float layer)
	{
		data.put(x).put(y).put(s).put(t).put(layer);
	}

	@Override
	public void finish()
	{
		data.flip();
		// Respecifies the whole store, so any glyph count fits.
		gl.glBindBuffer(vbo.target, vbo.handle);
		gl.glBufferData(vbo.target, (long) data.remaining() * Float.BYTES, data, usage.value);
		drawCommand = DrawCommand.drawArrays(PrimitiveType.TRIANGLES, 0, data.remaining() / STRIDE);
	}
}
