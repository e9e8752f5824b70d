package owg.gl;

import com.jogamp.opengl.GL2GL3;

/**
 * Captures parts of the GL state on construction and puts them back on restore(). Combine the parts as
 * arguments, e.g. new GLState(gl, GLState.VIEWPORT, GLState.SCISSOR, GLState.BLEND). Restore once, in LIFO
 * order with other GLStates.
 */
public class GLState
{
	/** The viewport rectangle. */
	public static final int VIEWPORT = 1;
	/** Whether the scissor test is enabled, and the scissor box. */
	public static final int SCISSOR = 2;
	/** Whether blending is enabled, the blend functions and the blend equations. */
	public static final int BLEND = 4;
	/** The draw and read framebuffer bindings. */
	public static final int FRAMEBUFFER = 8;
	/** The vertex array object binding. */
	public static final int VAO_BINDING = 16;


	public final GL2GL3 gl;
	protected final int parts;
	protected final int[] viewport = new int[4], scissorBox = new int[4], blend = new int[6], framebuffers = new int[2], vao = new int[1];
	protected boolean scissorTest, blendEnabled;


	public GLState(GL2GL3 gl, int... what)
	{
		this.gl = gl;
		int p = 0;
		for(final int w: what)
			p |= w;
		parts = p;

		if((p & VIEWPORT) != 0)
			gl.glGetIntegerv(GL2GL3.GL_VIEWPORT, viewport, 0);
		if((p & SCISSOR) != 0)
		{
			scissorTest = gl.glIsEnabled(GL2GL3.GL_SCISSOR_TEST);
			gl.glGetIntegerv(GL2GL3.GL_SCISSOR_BOX, scissorBox, 0);
		}
		if((p & BLEND) != 0)
		{
			blendEnabled = gl.glIsEnabled(GL2GL3.GL_BLEND);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_SRC_RGB, blend, 0);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_DST_RGB, blend, 1);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_SRC_ALPHA, blend, 2);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_DST_ALPHA, blend, 3);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_EQUATION_RGB, blend, 4);
			gl.glGetIntegerv(GL2GL3.GL_BLEND_EQUATION_ALPHA, blend, 5);
		}
		if((p & FRAMEBUFFER) != 0)
		{
			gl.glGetIntegerv(GL2GL3.GL_DRAW_FRAMEBUFFER_BINDING, framebuffers, 0);
			gl.glGetIntegerv(GL2GL3.GL_READ_FRAMEBUFFER_BINDING, framebuffers, 1);
		}
		if((p & VAO_BINDING) != 0)
			gl.glGetIntegerv(GL2GL3.GL_VERTEX_ARRAY_BINDING, vao, 0);
	}

	public void restore()
	{
		if((parts & VIEWPORT) != 0)
			gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		if((parts & SCISSOR) != 0)
		{
			if(scissorTest)
				gl.glEnable(GL2GL3.GL_SCISSOR_TEST);
			else
				gl.glDisable(GL2GL3.GL_SCISSOR_TEST);
			gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
		}
		if((parts & BLEND) != 0)
		{
			if(blendEnabled)
				gl.glEnable(GL2GL3.GL_BLEND);
			else
				gl.glDisable(GL2GL3.GL_BLEND);
			gl.glBlendFuncSeparate(blend[0], blend[1], blend[2], blend[3]);
			gl.glBlendEquationSeparate(blend[4], blend[5]);
		}
		if((parts & FRAMEBUFFER) != 0)
		{
			gl.glBindFramebuffer(GL2GL3.GL_DRAW_FRAMEBUFFER, framebuffers[0]);
			gl.glBindFramebuffer(GL2GL3.GL_READ_FRAMEBUFFER, framebuffers[1]);
		}
		if((parts & VAO_BINDING) != 0)
			gl.glBindVertexArray(vao[0]);
	}
}
