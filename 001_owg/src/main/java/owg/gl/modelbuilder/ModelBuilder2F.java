package owg.gl.modelbuilder;

import com.jogamp.opengl.GL2GL3;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.ShaderParameter;
import owg.util.math.Vector2D;

/**
 * Collects vertices in immediate-mode style: set the current value of each {@link AttribBuilder},
 * then call vertex(x, y) with the 2D POSITION. {@link #slice()} ends a primitive, so strips, loops
 * and fans before and after it do not join. Building or rendering does not consume the vertices.
 */
public class ModelBuilder2F
{
	protected final PrimitiveType	type;
	protected final AttribBuilder[]	attribs;
	/** x, y per vertex. */
	protected float[]				positions;
	protected int					count = 0;
	/** Ended slices, and the first vertex of the open one. */
	protected final ArrayList<DrawCommand.Slice> slices = new ArrayList<>();
	protected int					sliceStart = 0;

	public ModelBuilder2F(PrimitiveType type, AttribBuilder... attribs)
	{
		this(type, 16, attribs);
	}

	public ModelBuilder2F(PrimitiveType type, int initialVertexCapacity, AttribBuilder... attribs)
	{
		this.type = type;
		this.attribs = attribs;
		this.positions = new float[Math.max(initialVertexCapacity, 1) * 2];
	}

	/** Adds a vertex at (x, y) with the current value of every attribute. */
	public void vertex(double x, double y)
	{
		if(positions.length < count*2 + 2)
			positions = Arrays.copyOf(positions, positions.length * 2);
		positions[count*2] = (float) x;
		positions[count*2+1] = (float) y;
		for(final AttribBuilder a: attribs)
			a.put(count);
		count++;
	}

	public void vertex(Vector2D p)
	{
		vertex(p.x(), p.y());
	}

	/** Ends the current primitive. Does nothing if no vertex was added since the last slice. */
	public void slice()
	{
		if(count > sliceStart)
			slices.add(new DrawCommand.Slice(sliceStart, count - sliceStart));
		sliceStart = count;
	}

	/**
	 * Uploads the vertices into a new VAO that owns its buffer; the caller disposes it. The buffer
	 * holds all positions, then all values of each attribute in turn. Without slices this is one
	 * glDrawArrays, otherwise one glMultiDrawArrays with a slice per primitive.
	 */
	public VertexArrayObject build(GL2GL3 gl, BufferUsage usage)
	{
		long size = count * 2L;
		for(final AttribBuilder a: attribs)
			size += (long) count * a.current.length;
		final VertexBufferObject vbo = new VertexBufferObject(gl, size * Float.BYTES, null, usage);

		final AttribArray[] arrays = new AttribArray[attribs.length + 1];
		arrays[0] = new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 0, 0L);
		vbo.bufferSubData(0, FloatBuffer.wrap(positions, 0, count*2));
		int offset = count * 2 * Float.BYTES;
		for(int i = 0; i < attribs.length; i++)
		{
			final AttribBuilder a = attribs[i];
			arrays[i+1] = new AttribArray(vbo, a.attribute, a.current.length, DataType.FLOAT, false, 0, offset);
			vbo.bufferSubData(offset, FloatBuffer.wrap(a.data, 0, count * a.current.length));
			offset += count * a.current.length * Float.BYTES;
		}

		final ArrayList<DrawCommand.Slice> all = new ArrayList<>(slices);
		if(count > sliceStart)
			all.add(new DrawCommand.Slice(sliceStart, count - sliceStart));
		final DrawCommand draw;
		if(all.size() <= 1)
			draw = DrawCommand.drawArrays(type, 0, count);
		else
			draw = DrawCommand.multiDrawArrays(type, all.toArray(new DrawCommand.Slice[all.size()]));

		final VertexArrayObject vao = new VertexArrayObject(gl, draw, arrays);
		vao.bindDisposal(vbo);
		return vao;
	}

	/**
	 * Builds a temporary VAO with STREAM_DRAW, renders it like {@link VertexArrayObject#render} and
	 * disposes it. Can be called any number of times.
	 */
	public void render(ShaderProgram program, ShaderParameter... params)
	{
		final VertexArrayObject vao = build(program.gl, BufferUsage.STREAM_DRAW);
		vao.render(program, params);
		vao.dispose();
	}
}
