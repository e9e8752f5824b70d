/*
 * Turns a set of shader sources into a linked GL program. It takes one handle from each source,
 * links them through Shaders.link, and hands every handle back whether linking works or fails.
 * Once the program exists, disposal deletes it. When a finalizer executor is set, a finalizer is
 * also registered. replace relinks the same program id with new sources. The uniform, attribute
 * and block location lookups are cached per name, and replace clears those caches.
 */
package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import java.util.HashMap;

import owg.gl.ResourceImpl;
import owg.util.observables.Disposable;
import owg.util.observables.DisposableFinalizer;

/** A compiled and linked shader program. The program ID has a finalizer that deletes the program with the given OpenGL handle, if the
 * finalizer-executor has been set.
 */
public class ShaderProgram extends ResourceImpl
{
	/**
	 * Holds only the GL and the program handle, so the program can still be deleted after the
	 * owning object is gone.
	 */
	public static class Finalizer extends ResourceImpl.FinalizerBase
	{
		public final int handle;
		public Finalizer(Disposable d, GL2GL3 gl, String name, int handle)
		{
			super(d, gl, name);
			this.handle = handle;
		}

		@Override
		protected void delete()
		{
			gl.glDeleteProgram(handle);
		}
	}

	/**
	 * Acquires in array order, so handle i belongs to source i; for a Shader source this also
	 * raises its user count.
	 */
	protected static int[] handles(GL2GL3 gl, ShaderSource[] shaders)
	{
		int[] s = new int[shaders.length];
		for (int i = 0; i < shaders.length; i++)
			s[i] = shaders[i].acquireShader(gl);
		return s;
	}

	/**
	 * Only the failure path releases here, and it then rethrows the same exception; on success the
	 * constructor releases afterwards.
	 */
	private static int linkOrRelease(GL2GL3 gl, ShaderSource[] shaders, int[] handles)
	{
		try
		{
			return Shaders.link(gl, handles);
		}
		catch (RuntimeException | Error e)
		{
			for (int i = 0; i < shaders.length; i++)
				shaders[i].releaseShader(gl, handles[i]);
			throw e;
		}
	}

	/**
	 * For sources A and B this yields "A, B"; an empty array yields an empty string.
	 */
	protected static String autoName(ShaderSource[] shaders)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shaders.length; i++)
		{
			if(i>0)sb.append(", ");
			ShaderSource s = shaders[i];
			sb.append(s.toString());
		}
		return sb.toString();
	}

	public final GL2GL3 gl;
	public final int program;

	protected final HashMap<String, Integer> uniforms = new HashMap<>();
	protected final HashMap<String, Integer> attribs = new HashMap<>();
	protected final HashMap<String, Integer> uniformBlocks = new HashMap<>();

	public ShaderProgram(GL2GL3 gl, ShaderSource... shaders) throws GLException
	{
		// The handles argument is evaluated before delegating, so every source is acquired before
		// linking starts.
		this(gl, shaders, handles(gl, shaders));
	}

	protected ShaderProgram(GL2GL3 gl, ShaderSource[] shaders, int[] handles) throws GLException
	{
		// The program handle exists only once linking succeeds, so the dispose task is never
		// registered for a failed link.
		this(gl, linkOrRelease(gl, shaders, handles));

		// Each handle is released once linked, which balances the acquire made by handles().
		for (int i = 0; i < shaders.length; i++)
			shaders[i].releaseShader(gl, handles[i]);
		// If a name is already present, it is kept after the source list, e.g. "A, B: old".
		if(name==null)
			setName(autoName(shaders));
		else
			setName(autoName(shaders) + ": " + name);
	}

	public ShaderProgram(GL2GL3 gl, int program)
	{
		this.gl = gl;
		this.program = program;
		addDisposeTask(() -> gl.glDeleteProgram(program));
		// A finalizer is registered only when finalizerExecutor is non-null; the dispose task
		// above is always added.
		if(finalizerExecutor != null)
			DisposableFinalizer.add(this, new Finalizer(this, gl, name, program));
	}

	/** Replace the shaders of this program. The program name will not be changed. */
	public void replace(ShaderSource... shaders)
	{
		// The program id stays the same, so holders of this object keep a valid handle across a
		// reload.
		int[] handles = handles(gl, shaders);
		try
		{
			Shaders.link(gl, program, handles);
		}
		finally
		{
			// Runs whether or not linking throws, so the user counts of Shader sources stay
			// balanced.
			for (int i = 0; i < shaders.length; i++)
				shaders[i].releaseShader(gl, handles[i]);
		}

		// Locations from the previous link may no longer apply; clearing forces fresh queries. If
		// linking throws, this is skipped.
		uniforms.clear();
		attribs.clear();
		uniformBlocks.clear();
	}

	/** Check if this program is currently active (via glUseProgram)
	 */
	public boolean isEnabled()
	{
		int[] r = new int[1];
		gl.glGetIntegerv(GL2GL3.GL_CURRENT_PROGRAM, r, 0);
		// Compares against GL_CURRENT_PROGRAM of the current context.
		if(r[0]==program)
			return true;
		else
			return false;
	}

	/** Query the uniform location with caching. */
	public int getUniformLocation(String name)
	{
		Integer r = uniforms.get(name);
		if(r==null)
		{
			// An unknown or inactive name returns -1, which is cached as well, so each missing
			// name is queried only once.
			r = gl.glGetUniformLocation(program, name);
			uniforms.put(name, r);
		}
		return r;
	}

	/** Query the attribute location with caching. */
	public int getAttribLocation(String name)
	{
		Integer r = attribs.get(name);
		if(r==null)
		{
			// As with uniforms, -1 for an unknown attribute is cached.
			r = gl.glGetAttribLocation(program, name);
			attribs.put(name, r);
		}
		return r;
	}

	/** Query the uniform block location with caching. */
	public int getUniformBlockIndex(String name)
	{
		Integer r = uniformBlocks.get(name);
		if(r==null)
		{
			// GL_INVALID_INDEX for an unknown block is cached like any other result.
			r = gl.glGetUniformBlockIndex(program, name);
			uniformBlocks.put(name, r);
		}
		return r;
	}

	@Override
	public String toString()
	{
		// Unnamed programs print their handle, e.g. "ShaderProgram3".
		if(name==null)
			return "ShaderProgram" + program;
		else
			return name;
	}
}
