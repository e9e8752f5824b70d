package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shaderparam.BindingPoints;
import owg.gl.shaderparam.ShaderParameter;

/**
 * Fixed generic vertex attribute locations and their GLSL names. {@link Shaders#link} binds every
 * name to its location with glBindAttribLocation before linking, so a shader only declares
 * {@code in} variables with these names:
 * <pre>
 * constant             location  GLSL name
 * POSITION             0         position
 * NORMAL               1         normal
 * COLOR                2         color
 * TEXTURE_COORDINATE_0 3         texCoord0
 * TEXTURE_COORDINATE_1 4         texCoord1
 * TEXTURE_COORDINATE_2 5         texCoord2
 * AUX0                 6         aux0
 * AUX1                 7         aux1
 * </pre>
 * Components an array lacks read as (0,0,0,1). An attribute that the VAO has no array for reads
 * the constant value last set, e.g. by {@link #float4(float, float, float, float)}.
 */
public enum VertexAttribute
{
	POSITION(0, "position"),
	NORMAL(1, "normal"),
	COLOR(2, "color"),
	TEXTURE_COORDINATE_0(3, "texCoord0"),
	TEXTURE_COORDINATE_1(4, "texCoord1"),
	TEXTURE_COORDINATE_2(5, "texCoord2"),
	AUX0(6, "aux0"),
	AUX1(7, "aux1");

	/** A constant value for one attribute, set with glVertexAttrib4f when applied. */
	private static final class Constant implements ShaderParameter
	{
		final VertexAttribute attribute;
		float x, y, z, w;

		Constant(VertexAttribute attribute) { this.attribute = attribute; }

		@Override
		public boolean covers(Type type, String name)
		{
			return type == Type.VERTEX_ATTRIBUTE && name.equals(attribute.attributeName);
		}

		@Override
		public void apply(GL2GL3 gl, ShaderProgram program, BindingPoints bindingPoints)
		{
			// The current attribute value is context state, not VAO state. A VAO with an enabled
			// array for this location ignores it.
			gl.glVertexAttrib4f(attribute.index, x, y, z, w);
		}
	}

	public final int index;
	public final String attributeName;
	/**
	 * One constant per enum constant, shared by every caller and overwritten by each float4 call:
	 * use the result immediately.
	 */
	protected final Constant constant;

	private VertexAttribute(int index, String attributeName)
	{
		this.index = index;
		this.attributeName = attributeName;
		constant = new Constant(this);
	}

	/** Returns the shared constant, valid until the next float4 call on this attribute. */
	public ShaderParameter float4(float x, float y, float z, float w)
	{
		constant.x = x;
		constant.y = y;
		constant.z = z;
		constant.w = w;
		return constant;
	}

	/** Reads v[offset..offset+3] into the shared constant. */
	public ShaderParameter float4(float[] v, int offset)
	{
		return float4(v[offset], v[offset+1], v[offset+2], v[offset+3]);
	}
}
