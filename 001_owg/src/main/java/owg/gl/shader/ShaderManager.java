package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import owg.util.arraymerge.ArrayMerge;
import owg.util.observables.DisposableImpl;

/** Compiling and linking shaders can be an expensive operation. This class caches shader programs and shaders.
 * Cached programs and shaders should not be disposed until this class's disposal. Upon disposal, all compiled programs and shaders are
 * also disposed.
 * For debugging and development purposes, {@link #reload()} can recompile shaders, while keeping all program handles valid.
 * This however comes at the cost of having to explicitly manage dynamically allocated shaders.
 */
public class ShaderManager extends DisposableImpl
{
	public final GL2GL3 gl;
	public final File shaderDir;

	/**
	 * Compares the sources element by element, in order. The same shaders listed in a different
	 * order give a different program.
	 */
	public static class ShaderProgramID
	{
		public final ShaderSource[] sources;

		public ShaderProgramID(ShaderSource[] sources)
		{
			// The array is stored as given. Changing it after it is used as a key breaks lookup.
			this.sources = sources;
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(sources);
		}

		@Override
		public boolean equals(Object obj)
		{
			if(!(obj instanceof ShaderProgramID))
				return false;
			return Arrays.equals(sources, ((ShaderProgramID) obj).sources);
		}
	}

	protected final HashMap<ShaderSource, Shader> shaderCache = new HashMap<>();
	protected final HashMap<ShaderProgramID, ShaderProgram> programCache = new HashMap<>();
	/**
	 * Keyed by the raw string, so parsing happens once per string. Different strings naming the
	 * same files still reach one program through programCache.
	 */
	protected final HashMap<String, ShaderProgram> programCacheStr = new HashMap<>();

	public ShaderManager(GL2GL3 gl, File shaderDir)
	{
		this.gl = gl;
		this.shaderDir = shaderDir;
	}

	/** Load a shader program based on a file-name. Multiple shader-files may be chained with colons.
	 * Valid file extensions are: ".vert", ".frag", ".geom".
	 * <br>
	 * Valid examples: ("vao.vert:instanced.geom:colored.frag", "post.vert:vignette.geom")
	 */
	public ShaderProgram get(/**file name of one or multiple shaders*/ String shaderFiles) throws GLException
	{
		ShaderProgram p = programCacheStr.get(shaderFiles);
		if(p==null)
		{
			// One slot per colon-separated segment, so sources() fills the array exactly.
			int count = count(shaderFiles);
			ShaderSource[] sources = new ShaderSource[count];
			sources(sources, 0, shaderFiles, null);
			p = get(sources);
			programCacheStr.put(shaderFiles, p);
		}
		return p;
	}

	/** Split the input code as input for {@link ShaderFile}. Takes the file extension to generate {@link ShaderType}s */
	protected void sources(ShaderSource[] output, int offset, String shaderFiles, String header)
	{
		int start = 0;
		// The bound is inclusive, so the last segment is emitted at end == length. For
		// "a.vert:b.frag", the colon at 6 emits "a.vert" (0..6) and end 13 emits "b.frag" (7..13).
		for (int end = 0; end <= shaderFiles.length(); end++)
		{
			if (end == shaderFiles.length() || shaderFiles.charAt(end) == ':')
			{
				ShaderType type = typeBefore(shaderFiles, end);
				// An empty segment, such as after a trailing colon, has no extension and throws.
				if (type==null)
					throw new IllegalArgumentException("Unknown shader type for file: " + shaderFiles.substring(start, end));
				output[offset] = new ShaderFile(
						shaderDir,
						shaderFiles.substring(start, end),
						type,
						header);
				offset++;
				start = end + 1;
			}
		}
	}

	/** Guesses the shader type that corresponds to the extension before {@code d}*/
	public static ShaderType typeBefore(String shaderFiles, int d)
	{
		// Fewer than 5 characters before d cannot hold an extension.
		if(d<5)
			return null;

		// Matching ignores case, so ".VERT" is also accepted.
		if(shaderFiles.regionMatches(true, d - 5, ".vert", 0, 5)) return ShaderType.VERTEX;
		if(shaderFiles.regionMatches(true, d - 5, ".frag", 0, 5)) return ShaderType.FRAGMENT;
		if(shaderFiles.regionMatches(true, d - 5, ".geom", 0, 5)) return ShaderType.GEOMETRY;

		return null;
	}

	/** Count the number of colons +1 */
	public static int count(String shaderFiles)
	{
		// Starts at 1: an empty string counts as one segment, and a colon-free name is one file.
		int count = 1;
		for (int i = 0; i < shaderFiles.length(); i++)
			if (shaderFiles.charAt(i) == ':')
				count++;
		return count;
	}

	/** Get or create a shader-program and it's cached {@link Shader}s. Subsequent calls with the same set of sources will return the
	 * same {@link ShaderProgram}. */
	public ShaderProgram get(ShaderSource[]... sources) throws GLException
	{
		// Flattens the groups into one array, so the grouping does not affect the cache key.
		return get(ArrayMerge.arrayMerge(ShaderSource.class, sources));
	}

	/** Get or create a shader-program and it's cached {@link Shader}s. Subsequent calls with the same set of sources will return the
	 * same {@link ShaderProgram}. */
	public ShaderProgram get(ShaderSource... sources) throws GLException
	{
		ShaderProgramID key = new ShaderProgramID(sources);
		ShaderProgram p = programCache.get(key);
		if(p!=null)
			return p;

		// Built from cached Shaders rather than raw sources, so compiled shaders are shared across
		// programs and reload() can recompile them in place.
		p = new ShaderProgram(gl, getShaders(sources));
		bindDisposal(p);
		programCache.put(key, p);
		return p;
	}

	/** Create cached {@link Shader}s from a {@link ShaderSource}. Subsequent calls with the same input will return the same handle.*/
	public Shader[] getShaders(ShaderSource... sources)
	{
		Shader[] cachedSources = new Shader[sources.length];
		for (int i = 0; i < sources.length; i++)
		{
			cachedSources[i] = shaderCache.get(sources[i]);
			if(cachedSources[i]==null)
			{
				cachedSources[i] = new Shader(gl, sources[i]);
				bindDisposal(cachedSources[i]);
				shaderCache.put(sources[i], cachedSources[i]);
			}
		}
		return cachedSources;
	}

	/** Reload all shaders and program from the cached sources. This will replace all cached shaders and the shaders of
	 * all cached {@link ShaderProgram}s
	 */
	public void reload()
	{
		// Shaders are reloaded first. getShaders below then returns the same cached Shaders, now
		// holding the new handles, and each program is relinked with them.
		for (Shader shader : shaderCache.values())
			shader.reload();
		for (Map.Entry<ShaderProgramID, ShaderProgram> e : programCache.entrySet())
			e.getValue().replace(getShaders(e.getKey().sources));
	}
}
