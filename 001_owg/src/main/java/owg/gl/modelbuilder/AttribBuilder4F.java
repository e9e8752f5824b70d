package owg.gl.modelbuilder;

import owg.gl.shader.VertexAttribute;

/** A 4-component float attribute, e.g. an RGBA colour. */
public class AttribBuilder4F extends AttribBuilder
{
	public AttribBuilder4F(VertexAttribute attribute) { this(attribute, 16); }
	/** @param initialCapacity vertices to reserve room for */
	public AttribBuilder4F(VertexAttribute attribute, int initialCapacity) { super(attribute, 4, initialCapacity); }

	public void set(double x, double y, double z, double w)
	{
		current[0] = (float) x;
		current[1] = (float) y;
		current[2] = (float) z;
		current[3] = (float) w;
	}

	/** Copies v[offset..offset+3]. */
	public void set(float[] v, int offset)
	{
		System.arraycopy(v, offset, current, 0, 4);
	}
}
