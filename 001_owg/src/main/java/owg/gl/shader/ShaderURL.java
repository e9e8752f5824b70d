/*
 * Describes a shader whose code is read from a URL on every acquireShader call and compiled
 * through Shaders.compile. I/O and compile failures are rethrown as GLException naming the URL.
 * Release falls back to the interface default that deletes the handle. Identity is type plus URL.
 */
package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/** A {@link ShaderSource} that reads the source from an URL */
public class ShaderURL implements ShaderSource
{
	public final URL url;
	public final int type;

	public ShaderURL(URL url, ShaderType type) { this(url, type.value); }
	public ShaderURL(URL url, int type)
	{
		this.url = url;
		this.type = type;
	}

	/** The {@link ShaderType} that corresponds to {@link #type}*/
	public ShaderType getType()
	{
		return ShaderType.of(type);
	}

	@Override
	public int acquireShader(GL2GL3 gl) throws GLException
	{
		// try-with-resources closes the stream on success and failure; the reader uses the
		// platform default charset.
		try(InputStreamReader reader = new InputStreamReader(url.openStream()))
		{
			return Shaders.compile(gl, type, reader);
		}
		catch (IOException | GLException e)
		{
			// Only IOException and GLException are wrapped; other runtime exceptions propagate
			// unchanged.
			throw new GLException("Failed to compile shader: " + url, e);
		}
	}

	@Override
	public int hashCode()
	{
		return type + url.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ShaderURL))
			return false;
		ShaderURL other = (ShaderURL) obj;
		if(other.type==type && other.url.equals(url))
			return true;
		else
			return false;
	}

	@Override
	public String toString()
	{
		// Only the URL path is printed, so URLs that differ in host or query look alike here.
		return getClass() + "(" + url.getPath() + ")";
	}
}
