package owg.gl.shaderparam;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderUniform;

/**
 * 3D Transform Shader Uniform: a 4x4 matrix, column-major as GLSL mat4 expects. The operations
 * multiply on the right, like the old fixed-function matrix calls: the last one applied acts on the
 * vertex first.
 */
public class Transform3D implements ShaderParameter
{
	protected final String	uniformName;
	/** 16 floats, column-major. Kept by reference and changed in place. */
	protected final float[]	m;
	/** Scratch for rotate. */
	protected final float[]	temp = new float[12];

	/** Starts as identity. */
	public Transform3D(final ShaderUniform uniform)
	{
		this(uniform.uniformName, new float[] {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1});
	}

	/** Keeps transform by reference. */
	public Transform3D(final String uniformName, final float[] transform)
	{
		this.uniformName = uniformName;
		this.m = transform;
	}

	@Override
	public boolean covers(final Type type, final String name)
	{
		return type == Type.UNIFORM && name.equals(uniformName);
	}

	@Override
	public void apply(final GL2GL3 gl, final ShaderProgram program, final BindingPoints bindingPoints)
	{
		final int location = program.getUniformLocation(uniformName);
		if(location > -1)
			gl.glUniformMatrix4fv(location, 1, false, m, 0);
	}

	/** m = m * T(x, y, z) */
	public Transform3D translate(final double x, final double y, final double z)
	{
		for(int i = 0; i < 4; i++)
			m[12+i] += (float) (m[i]*x + m[4+i]*y + m[8+i]*z);
		return this;
	}

	/** m = m * S(x, y, z) */
	public Transform3D scale(final double x, final double y, final double z)
	{
		for(int i = 0; i < 4; i++)
		{
			m[i] *= (float) x;
			m[4+i] *= (float) y;
			m[8+i] *= (float) z;
		}
		return this;
	}

	/**
	 * m = m * R, R a right-handed rotation by angle degrees about the axis (ax, ay, az), which need
	 * not be unit length. For example rotate(90, 0, 0, 1) maps the x axis onto the y axis.
	 */
	public Transform3D rotate(final double angle, final double ax, final double ay, final double az)
	{
		final double len = Math.sqrt(ax*ax + ay*ay + az*az);
		final double x = ax/len, y = ay/len, z = az/len;
		final double rad = Math.toRadians(angle), c = Math.cos(rad), s = Math.sin(rad), t = 1-c;
		// r[col*3+row]
		final double[] r = {
			x*x*t + c,   y*x*t + z*s, x*z*t - y*s,
			x*y*t - z*s, y*y*t + c,   y*z*t + x*s,
			x*z*t + y*s, y*z*t - x*s, z*z*t + c };
		for(int col = 0; col < 3; col++)
			for(int i = 0; i < 4; i++)
				temp[col*4+i] = (float) (m[i]*r[col*3] + m[4+i]*r[col*3+1] + m[8+i]*r[col*3+2]);
		System.arraycopy(temp, 0, m, 0, 12);
		return this;
	}
}
