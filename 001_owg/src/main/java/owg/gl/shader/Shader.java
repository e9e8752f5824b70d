package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;

import owg.util.observables.DisposableImpl;

/** A cached {@link ShaderSource} that uses an existing shader source. This class keeps a hard reference to the {@link ShaderSource}, keeping
 * it from the dreaded disposal. This should ensure the source remains valid until the shader is not used anymore.
 */
public class Shader extends DisposableImpl implements ShaderSource
{
	public final GL2GL3 gl;
	protected final ShaderSource source;
	protected int shader;

	/**Number of {@link ShaderProgram}s that use this {@link #shader}*/
	protected int users = 0;

	/**
	 * Acquires the source's shader once here and releases it only on disposal. Programs acquiring
	 * from this Shader share that one handle.
	 */
	public Shader(GL2GL3 gl, ShaderSource source)
	{
		this.gl = gl;
		this.source = source;
		shader = source.acquireShader(gl);
		addDisposeTask(() -> source.releaseShader(gl, shader));
	}

	/** Releases and reacquires the shader at the ShaderSource. The shader handle will likely remain the same, therefore all ShaderPrograms
	 * using this shader will NOT be properly linked with the new code!
	 * This method exists for debugging purposes only! */
	public void reload()
	{
		if(isDisposed())
			throw new IllegalStateException(this + " is already disposed");

		// Release comes before acquire. Programs already linked still run the old code until they
		// are relinked.
		source.releaseShader(gl, shader);
		shader = source.acquireShader(gl);
	}

	@Override
	public int acquireShader(GL2GL3 gl)
	{
		if(isDisposed())
			throw new IllegalStateException(this + " is already disposed");

		// Never compiles. Every caller gets the same handle and is only counted.
		users++;
		return shader;
	}

	@Override
	public void releaseShader(GL2GL3 gl, int shader)
	{
		// Only decrements the count; the handle stays alive until this Shader is disposed.
		users--;
	}

	@Override
	public int hashCode()
	{
		// Hash and equality come from the source, so two Shaders over equal sources are
		// interchangeable as keys.
		return source.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Shader))
			return false;
		Shader other = (Shader) obj;
		return other.source.equals(source);
	}

	@Override
	public String toString()
	{
		return "Cached: " + source.toString();
	}
}
