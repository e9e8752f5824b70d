package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;

/** Shader source and type for {@link ShaderManager}*/
public interface ShaderSource
{
	/** Create and compile a shader from this source. */
	int acquireShader(GL2GL3 gl);
	/** This call implies that the shader is no longer used by the caller. Default implementation delete's the given shader*/
	default void releaseShader(GL2GL3 gl, int shader) { gl.glDeleteShader(shader); }
}
