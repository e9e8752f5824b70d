package owg.gl.shaderparam;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.ShaderProgram;

/**
 * A value passed to a shader program for one render: a uniform, a texture binding or a constant
 * vertex attribute.
 */
public interface ShaderParameter
{
	/** The kinds of program inputs a parameter can cover, for coverage checks. */
	enum Type
	{
		UNIFORM,
		UNIFORM_BLOCK,
		VERTEX_ATTRIBUTE
	}

	/**
	 * Called with the program in use. Implementations skip inputs the program does not have.
	 */
	void apply(GL2GL3 gl, ShaderProgram program, BindingPoints bindingPoints);

	/** True if this parameter sets the program input of the given type and name. */
	boolean covers(Type type, String name);
}
