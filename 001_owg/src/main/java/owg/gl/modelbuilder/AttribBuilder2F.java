package owg.gl.modelbuilder;

import owg.gl.shader.VertexAttribute;
import owg.util.math.Vector2D;

/** A 2-component float attribute, e.g. a texture coordinate. */
public class AttribBuilder2F extends AttribBuilder
{
	public AttribBuilder2F(VertexAttribute attribute) { this(attribute, 16); }
	/** @param initialCapacity vertices to reserve room for */
	public AttribBuilder2F(VertexAttribute attribute, int initialCapacity) { super(attribute, 2, initialCapacity); }

	public void set(double x, double y)
	{
		current[0] = (float) x;
		current[1] = (float) y;
	}

	public void set(Vector2D v)
	{
		set(v.x(), v.y());
	}
}
