/*
 * Describes a shader whose code lives in a file, together with a raw GL shader type and an
 * optional header. It compiles anew on every acquireShader call by passing all three to
 * Shaders.compile. It inherits the interface's releaseShader, which deletes the handle. Equality
 * and hashing cover type, file and header, so equal instances can share one cache entry, such as a
 * key in ShaderManager's shaderCache.
 */
package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import java.io.File;
import java.util.Objects;

/** A {@link ShaderSource} that reads the source from a file */
public class ShaderFile implements ShaderSource
{
	public final File file;
	public final int type;
	/** An optional string that is placed before the actual shader code  */
	public final String header;

	public ShaderFile(File parent, String child, ShaderType type) { this(new File(parent, child), type.value, null); }
	public ShaderFile(File parent, String child, ShaderType type, String header){ this(new File(parent, child), type.value, header);}

	public ShaderFile(File file, ShaderType type) { this(file, type.value, null); }
	public ShaderFile(File file, ShaderType type, String header){ this(file, type.value, header);}

	public ShaderFile(File file, int type) { this(file, type, null); }
	public ShaderFile(File file, int type, String header)
	{
		this.file = file;
		this.type = type;
		this.header = header;
	}

	/** The {@link ShaderType} that corresponds to {@link #type}*/
	public ShaderType getType()
	{
		// ShaderType.of throws IllegalArgumentException for any type other than the three known
		// ones, so a value passed through the int constructor may have no ShaderType.
		return ShaderType.of(type);
	}

	@Override
	public int acquireShader(GL2GL3 gl) throws GLException
	{
		// No caching here: each call yields a fresh shader handle, so callers must pair it with
		// releaseShader.
		return Shaders.compile(gl, type, file, header);
	}

	@Override
	public int hashCode()
	{
		// Objects.hashCode maps a null header to 0, so a header-less source hashes to type plus
		// the file's hash.
		return type + file.hashCode() + Objects.hashCode(header) * 31;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof ShaderFile))
			return false;
		ShaderFile other = (ShaderFile) obj;
		// Objects.equals counts two null headers as equal, matching the null handling in hashCode.
		if(other.type==type && other.file.equals(file) && Objects.equals(header, other.header))
			return true;
		else
			return false;
	}

	@Override
	public String toString()
	{
		// getClass() prints as "class " plus the full class name, and a null header prints as
		// "null".
		return getClass() + "(" + file.getPath() + ", " + header + ")";
	}
}
