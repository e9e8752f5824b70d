package owg.gl.modelbuilder;

import java.util.Arrays;

import owg.gl.shader.VertexAttribute;

/**
 * Holds the current value of one vertex attribute for a {@link ModelBuilder2F}, which appends it
 * once per vertex. The value carries over until it is set again.
 */
public abstract class AttribBuilder
{
	protected final VertexAttribute	attribute;
	/** The current value, one float per component. */
	protected final float[]			current;
	/** The values appended so far, current.length floats per vertex. */
	protected float[]				data;

	protected AttribBuilder(VertexAttribute attribute, int components, int initialCapacity)
	{
		this.attribute = attribute;
		this.current = new float[components];
		this.data = new float[Math.max(initialCapacity, 1) * components];
	}

	/** Stores the current value as the value of the given vertex. */
	protected void put(int vertex)
	{
		final int n = current.length;
		if(data.length < (vertex + 1) * n)
			data = Arrays.copyOf(data, Math.max(data.length * 2, (vertex + 1) * n));
		System.arraycopy(current, 0, data, vertex * n, n);
	}
}
