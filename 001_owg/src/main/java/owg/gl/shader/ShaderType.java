package owg.gl.shader;

import com.jogamp.common.util.IntObjectHashMap;

import java.io.File;

import owg.util.applicationdirectory.ApplicationDirectoryFinder;

/** Typesafe enums for shader types */
public enum ShaderType
{
	/** GL_VERTEX_SHADER */
	VERTEX(35633),
	/** GL_FRAGMENT_SHADER */
	FRAGMENT(35632),
	/** GL_GEOMETRY_SHADER */
	GEOMETRY(36313),
	;

	/** Directory to load shaders from */
	public static File dir = ApplicationDirectoryFinder.findApplicationDirectory(ShaderType.class);

	protected static final IntObjectHashMap map;

	public final int value;

	/**
	 * Runs after all constants are constructed, so values() is complete here.
	 */
	static
	{
		map = new IntObjectHashMap();
		for (ShaderType v: ShaderType.values())
		{
			map.put(v.value, v);
		}
	}

	ShaderType(int value)
	{
		this.value = value;
	}

	/** Get the enum for the given OpenGL shader-type.
	 * @throws IllegalArgumentException if not a valid shader type.
	 */
	public static ShaderType of(int glShaderType) throws IllegalArgumentException
	{
		// The map is untyped and returns null for unknown keys; null becomes an exception below.
		ShaderType r = (ShaderType) map.get(glShaderType);
		if(r==null)
			throw new IllegalArgumentException("Unrecognized shader type enum: " + glShaderType + " ("+Integer.toHexString(glShaderType) + ")");
		return r;
	}
}
