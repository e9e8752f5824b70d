package owg.gl.shader;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Compiles shaders and links programs. Every failure raises a GLException carrying the info log;
 * the failed shader or program handle is deleted first (except a relinked program, which the
 * caller owns).
 */
public final class Shaders
{
	private Shaders() {}

	/** Compiles a file read as UTF-8. A non-null header is placed before its contents. */
	public static int compile(GL2GL3 gl, int type, File file, String header) throws GLException
	{
		final String source;
		try
		{
			source = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new GLException("Failed to read shader: " + file, e);
		}
		try
		{
			return header == null ? compile(gl, type, source) : compile(gl, type, header, "\n", source);
		}
		catch (GLException e)
		{
			throw new GLException(file + ": " + e.getMessage(), e);
		}
	}

	public static int compile(GL2GL3 gl, int type, File file) throws GLException
	{
		return compile(gl, type, file, null);
	}

	/** Reads the source to its end. The reader is not closed. */
	public static int compile(GL2GL3 gl, int type, Reader source) throws GLException
	{
		final StringWriter w = new StringWriter();
		try
		{
			source.transferTo(w);
		}
		catch (IOException e)
		{
			throw new GLException("Failed to read shader", e);
		}
		return compile(gl, type, w.toString());
	}

	/** The parts are concatenated as they are, with no separators added. */
	public static int compile(GL2GL3 gl, int type, String... sourceParts) throws GLException
	{
		final int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, sourceParts.length, sourceParts, null, 0);
		gl.glCompileShader(shader);
		final int[] status = new int[1];
		gl.glGetShaderiv(shader, GL2GL3.GL_COMPILE_STATUS, status, 0);
		if(status[0] == GL2GL3.GL_FALSE)
		{
			gl.glGetShaderiv(shader, GL2GL3.GL_INFO_LOG_LENGTH, status, 0);
			final byte[] log = new byte[Math.max(status[0], 1)];
			gl.glGetShaderInfoLog(shader, log.length, status, 0, log, 0);
			gl.glDeleteShader(shader);
			throw new GLException("Failed to compile " + ShaderType.of(type) + " shader:\n" + new String(log, 0, status[0], StandardCharsets.UTF_8));
		}
		return shader;
	}

	/** Creates a program and links the shaders into it. The caller owns the returned program. */
	public static int link(GL2GL3 gl, int... shaders) throws GLException
	{
		final int program = gl.glCreateProgram();
		try
		{
			link(gl, program, shaders);
		}
		catch (GLException e)
		{
			gl.glDeleteProgram(program);
			throw e;
		}
		return program;
	}

	/**
	 * (Re)links the shaders into the existing program. Every {@link VertexAttribute} name is bound
	 * to its location first. The shaders are detached again after linking, so the caller may delete
	 * them, and a relink starts with no old shaders attached.
	 */
	public static void link(GL2GL3 gl, int program, int[] shaders) throws GLException
	{
		for(final int s: shaders)
			gl.glAttachShader(program, s);
		for(final VertexAttribute a: VertexAttribute.values())
			gl.glBindAttribLocation(program, a.index, a.attributeName);
		gl.glLinkProgram(program);
		for(final int s: shaders)
			gl.glDetachShader(program, s);

		final int[] status = new int[1];
		gl.glGetProgramiv(program, GL2GL3.GL_LINK_STATUS, status, 0);
		if(status[0] == GL2GL3.GL_FALSE)
		{
			gl.glGetProgramiv(program, GL2GL3.GL_INFO_LOG_LENGTH, status, 0);
			final byte[] log = new byte[Math.max(status[0], 1)];
			gl.glGetProgramInfoLog(program, log.length, status, 0, log, 0);
			throw new GLException("Failed to link shader program " + program + ":\n" + new String(log, 0, status[0], StandardCharsets.UTF_8));
		}
	}
}
