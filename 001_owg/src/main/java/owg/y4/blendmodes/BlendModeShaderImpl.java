package owg.y4.blendmodes;

import com.jogamp.opengl.GLException;

import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSource;
import owg.y4.resource.ShaderPlugin;

/** Generic implementation of {@link BlendModeShader}. */
public class BlendModeShaderImpl implements BlendModeShader
{
	protected final BlendModeCategory category;
	protected final boolean degenerate;
	public final ShaderSource[] fragShaders;
	public final String friendlyName;
	protected final BlendModeID id;
	
	/** Creates a new blend mode shader implementation, named after its fragment shader.
	 * @param category The category for this shader.
	 * @param degenerate Set to true if this shader doesn't depend on Dst.
	 * @param pluginClass The origin plugin class. See {@link BlendModeID#originClassName}.
	 * @param idName The id for this blend mode. See {@link BlendModeID#idName}.
	 * @param fragShader The code used for this blend mode shader.  */
	public BlendModeShaderImpl(BlendModeCategory category, boolean degenerate, Class<? extends BlendModePlugin> pluginClass, String idName, ShaderSource fragShader)
	{
		// The friendly name is taken from the fragment shader's toString.
		this(category, degenerate, pluginClass, idName, fragShader.toString(), fragShader);
	}
	
	/** Creates a new blend mode shader implementation.
	 * @param category The category for this shader.
	 * @param degenerate Set to true if this shader doesn't depend on Dst.
	 * @param pluginClass The origin plugin class. See {@link BlendModeID#originClassName}.
	 * @param idName The id for this blend mode. See {@link BlendModeID#idName}.
	 * @param friendlyName The human-readable name for this blend mode.
	 * @param fragShaders The code used for this blend mode shader.  */
	public BlendModeShaderImpl(BlendModeCategory category, boolean degenerate, Class<? extends BlendModePlugin> pluginClass, String idName, String friendlyName, ShaderSource... fragShaders)
	{
		this.category = category;
		this.degenerate = degenerate;
		// friendlyName is still unset here, so the id caches no name and computes it on the first
		// getFriendlyName call; it never needs a plugin lookup since this shader is attached.
		this.id = new BlendModeID(pluginClass, idName, this);
		this.friendlyName = friendlyName;
		this.fragShaders = fragShaders;
	}
	
	/** @see owg.y4.blendmodes.BlendModeShader#getProgram(owg.y4.resource.ShaderPlugin, owg.gl.shader.ShaderSource, owg.gl.shader.ShaderSource) */
	@Override
	public ShaderProgram getProgram(ShaderPlugin shaders, ShaderSource srcFunction, ShaderSource dstFunction) throws GLException
	{
		// The program is laid out as vertex shader, src fetch, dst fetch, then the blend
		// fragments; one fragment shader gives an array of 4.
		ShaderSource[] sources = new ShaderSource[3 + fragShaders.length];
		sources[0] = VERTEX_SHADER;
		sources[1] = srcFunction;
		sources[2] = dstFunction;
		System.arraycopy(fragShaders, 0, sources, 3, fragShaders.length);
		return shaders.get(sources);
	}
	
	/** @see owg.y4.blendmodes.BlendModeShader#category() */
	@Override
	public BlendModeCategory category()
	{
		return category;
	}
	
	/** @see owg.y4.blendmodes.BlendModeShader#isDegenerate() */
	@Override
	public boolean isDegenerate()
	{
		return degenerate;
	}
	
	/** @see owg.y4.blendmodes.BlendModeShader#id() */
	@Override
	public BlendModeID id()
	{
		return id;
	}
	
	/** Returns the human-readable name of this blend mode. */
	@Override
	public String toString()
	{
		return friendlyName;
	}
}
