package owg.gl;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;

/** GL error checks on the current context. */
public final class GLError
{
	private GLError() {}

	/**
	 * Drains the error flags of the current context, printing each pending error to stderr, so that later
	 * checks (such as DebugGL's) see only their own errors.
	 */
	public static void check()
	{
		final GL gl = GLContext.getCurrentGL();
		// GL keeps at most one flag per error kind; the bound only guards against a lost context.
		for(int i = 0, e; i < 16 && (e = gl.glGetError()) != GL.GL_NO_ERROR; i++)
			System.err.println("GL error: 0x" + Integer.toHexString(e));
	}
}
