package owg.y4.blendmodes;

import com.jogamp.opengl.GLException;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSource;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.resource.ShaderPlugin;

/** Represents an individual blend mode shader. */
public interface BlendModeShader
{
	/**
	 * These are created when the interface is initialized and read Y4.y4.dir, so Y4.y4 must exist
	 * before any blend mode class is first used.
	 */
	public static final ShaderSource VERTEX_SHADER = new ShaderFile(Y4.y4.dir, "shaders/blend/blend.vert", ShaderType.VERTEX);
	public static final ShaderSource MASKED_SRC = new ShaderFile(Y4.y4.dir, "shaders/blend/getSrcMasked.glsl", ShaderType.FRAGMENT);
	public static final ShaderSource UNPREMULTIPLY_SRC = new ShaderFile(Y4.y4.dir, "shaders/blend/getSrcUnpremultiply.glsl", ShaderType.FRAGMENT);
	public static final ShaderSource UNPREMULTIPLY_MASKED_SRC = new ShaderFile(Y4.y4.dir, "shaders/blend/getSrcUnpremultiplyMasked.glsl", ShaderType.FRAGMENT);
	public static final ShaderSource DEFAULT_SRC = new ShaderFile(Y4.y4.dir, "shaders/blend/getSrc.glsl", ShaderType.FRAGMENT);
	public static final ShaderSource DEFAULT_DST = new ShaderFile(Y4.y4.dir, "shaders/blend/getDst.glsl", ShaderType.FRAGMENT);
	
	/** @param shaders The shader registry that will be used to create this program.
	 * @param srcFunction The source fetch shader to be used.
	 * @param dstFunction The destination fetch shader to be used.
	 * @throws GLException If a shader compilation error occurs. */
	public ShaderProgram getProgram(ShaderPlugin shaders, ShaderSource srcFunction, ShaderSource dstFunction) throws GLException;
	
	/** @see #getProgram(ShaderPlugin, ShaderSource, ShaderSource) */
	public default ShaderProgram getProgram(ShaderPlugin shaders) throws GLException
	{
		// Uses the plain fetch shaders; the masked and unpremultiply variants above must be passed
		// through the three-argument form.
		return getProgram(shaders, DEFAULT_SRC, DEFAULT_DST);
	}
	
	/** @return The category for this specific blend mode. */
	public BlendModeCategory category();
	
	/** @return True if this is a degenerate blend mode. Degenerate blend modes are those
	 * that only depend on the src color and alpha. Replace is a degenerate blend mode, as
	 * the dst color is entirely irrelevant. */
	public boolean isDegenerate();
	
	/** @return The unique identifier for this blend mode. */
	public BlendModeID id();
}
