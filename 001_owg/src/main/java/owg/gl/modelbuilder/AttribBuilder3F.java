package owg.gl.modelbuilder;

import owg.gl.shader.VertexAttribute;

/** A 3-component float attribute, e.g. an RGB colour. */
public class AttribBuilder3F extends AttribBuilder
{
	public AttribBuilder3F(VertexAttribute attribute) { super(attribute, 3, 16); }

	public void set(double x, double y, double z)
	{
		current[0] = (float) x;
		current[1] = (float) y;
		current[2] = (float) z;
	}

	/** Copies v[offset..offset+2]. */
	public void set(float[] v, int offset)
	{
		System.arraycopy(v, offset, current, 0, 3);
	}
}
