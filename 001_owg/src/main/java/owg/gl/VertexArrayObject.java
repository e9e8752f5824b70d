/*
 * Builds a vertex array object by binding it and applying each AttribArray while its vertex buffer
 * is bound to GL_ARRAY_BUFFER. It then unbinds the VAO so that later buffer binds leave it
 * untouched. render makes the program current, binds the VAO, applies each shader parameter
 * against a BindingPoints object that is cleared on every call, and then invokes the draw command.
 * When the coverage property is set, render also reports active uniforms, uniform blocks and
 * vertex attributes that nothing supplies. Disposal follows the same dispose-task and finalizer
 * pattern as the other resources.
 */
package owg.gl;

import com.jogamp.opengl.GL2GL3;

import java.nio.charset.StandardCharsets;

import owg.gl.shader.ShaderProgram;
import owg.gl.shaderparam.BindingPoints;
import owg.gl.shaderparam.ShaderParameter;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;

public class VertexArrayObject extends ResourceImpl
{
	public static class Finalizer extends ResourceImpl.FinalizerBase
	{
		public final int[] handle;

		public Finalizer(Disposable d, GL2GL3 gl, String name, int[] handle) { super(d, gl, name); this.handle = handle; }

		@Override
		protected void delete() { gl.glDeleteVertexArrays(1, handle, 0); }
	}


	/**
	 * Read once when the class loads; because the field is public and non-final, code can still
	 * toggle it afterwards.
	 */
	public static boolean TEST_COVERAGE =System.getProperty("owg.gl.shadercoverage") != null;


	public final GL2GL3		gl;
	public final AttribArray[] vertexAttributes;
	public DrawCommand drawCommand;
	public final int		vao;


	public VertexArrayObject(GL2GL3 gl, final DrawCommand drawCommand, AttribArray... vertexAttributes)
	{
		this.gl = gl;
		this.drawCommand = drawCommand;
		this.vertexAttributes = vertexAttributes;
		final int[] handle = new int[1];
		gl.glGenVertexArrays(1, handle, 0);
		vao = handle[0];
		addDisposeTask(() -> gl.glDeleteVertexArrays(1, handle, 0));
		if(finalizerExecutor != null)
			DisposableFinalizer.add(this, new Finalizer(this, gl, name, handle));

		gl.glBindVertexArray(vao);
		// Starts at -1 so that the first attribute binds its buffer; later attributes that share a
		// buffer skip the rebind, so buffers 3, 3, 5 take two binds.
		int vbo = -1;
		for(final AttribArray attrib: vertexAttributes)
		{
			if(vbo != attrib.vertexBufferObject)
			{
				gl.glBindBuffer(GL2GL3.GL_ARRAY_BUFFER, attrib.vertexBufferObject); //bind VBO before applying
				vbo = attrib.vertexBufferObject;
			}
			attrib.apply(gl);
		}
		// Unbinding keeps later vertex-array state changes out of this VAO.
		gl.glBindVertexArray(0);
	}


	/**
	 * Reused across render calls and cleared at the start of each one, so every call assigns
	 * binding points from a fresh state.
	 */
	protected BindingPoints bindingPoints=new BindingPoints();
	public void render(ShaderProgram shaderProgram, ShaderParameter... parameters)
	{
		gl.glUseProgram(shaderProgram.program);
		// Runs after glUseProgram, so it checks the program that will draw.
		if(TEST_COVERAGE)
			coverage(shaderProgram.program, parameters);
		gl.glBindVertexArray(vao);

		bindingPoints.clear();
		for(final ShaderParameter param: parameters)
			param.apply(gl, shaderProgram, bindingPoints);

		drawCommand.invoke(gl);
	}

	/** Only runs if system property owg.gl.shadercoverage is set. */
	protected void coverage(int program, ShaderParameter[] parameters)
	{
		// count[0] receives the number of active items; count[1] to count[3] receive name length,
		// size and type, so the loop bound in count[0] is never overwritten. Names are read into a
		// 256-byte buffer.
		final int[] count=new int[4];
		final byte[] buf=new byte[256];

		gl.glGetProgramiv(program, GL2GL3.GL_ACTIVE_UNIFORMS, count,0);
		for(int i=0;i<count[0];i++)
		{
			gl.glGetActiveUniform(program, i, buf.length, count, 1, count, 2, count, 3, buf, 0);
			final String name=new String(buf, 0, count[1], StandardCharsets.US_ASCII);
			boolean covered=false;
			for(final ShaderParameter p: parameters)
				if(p.covers(ShaderParameter.Type.UNIFORM, name))
				{	covered=true;
					break;
				}
			// Printed rather than thrown, so rendering continues and every uncovered item is
			// reported.
			if(!covered)
				new AssertionError("Uniform \""+name+"\" is not covered").printStackTrace();
		}

		gl.glGetProgramiv(program, GL2GL3.GL_ACTIVE_UNIFORM_BLOCKS, count,0);
		for(int i=0;i<count[0];i++)
		{
			gl.glGetActiveUniformBlockName(program, i, buf.length, count, 1, buf, 0);
			final String name=new String(buf, 0, count[1], StandardCharsets.US_ASCII);
			boolean covered=false;
			for(final ShaderParameter p: parameters)
				if(p.covers(ShaderParameter.Type.UNIFORM_BLOCK, name))
				{	covered=true;
					break;
				}
			if(!covered)
				new AssertionError("Uniform block \""+name+"\" is not covered").printStackTrace();
		}

		gl.glGetProgramiv(program, GL2GL3.GL_ACTIVE_ATTRIBUTES, count,0);
		for(int i=0;i<count[0];i++)
		{
			gl.glGetActiveAttrib(program, i, buf.length, count, 1, count, 2, count, 3, buf, 0);
			final String name=new String(buf, 0, count[1], StandardCharsets.US_ASCII);
			// Attributes count as covered first by a matching location in vertexAttributes, and
			// only then by a parameter that covers the name.
			final int j=gl.glGetAttribLocation(program, name);
			boolean covered=false;
			for(final AttribArray a: vertexAttributes)
				if(a.attributeIndex == j)
				{	covered=true;
					break;
				}
			if(!covered)
			{	for(final ShaderParameter p: parameters)
					if(p.covers(ShaderParameter.Type.VERTEX_ATTRIBUTE, name))
					{	covered=true;
						break;
					}
			}
			if(!covered)
				new AssertionError("Vertex Attribute \""+name+"\" is not covered").printStackTrace();
		}
	}
}
