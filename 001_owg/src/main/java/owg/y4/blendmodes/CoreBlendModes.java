/*
 * Auto-loaded plugin that supplies the four built-in compositing blend modes from shader files.
 * SRC_OVER also acts as the fallback whenever a BlendModeID cannot be resolved or compiled.
 */
package owg.y4.blendmodes;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

/** The blend modes built into Y4.*/
@AutoLoad
public class CoreBlendModes extends PluginImpl implements BlendModePlugin
{
	public static final BlendModeShaderImpl
		SRC_OVER = new BlendModeShaderImpl(BlendModeCategory.COMPOSITING, false, CoreBlendModes.class, "SRC_OVER",
				"Normal", new ShaderFile(Y4.y4.dir, "shaders/blend/srcOver.frag", ShaderType.FRAGMENT));
	
	public static final BlendModeShaderImpl
		DST_OVER = new BlendModeShaderImpl(BlendModeCategory.COMPOSITING, false, CoreBlendModes.class, "DST_OVER",
				"Behind", new ShaderFile(Y4.y4.dir, "shaders/blend/dstOver.frag", ShaderType.FRAGMENT));
	
	public static final BlendModeShaderImpl
		ERASE = new BlendModeShaderImpl(BlendModeCategory.COMPOSITING, false, CoreBlendModes.class, "ERASE",
				"Erase", new ShaderFile(Y4.y4.dir, "shaders/blend/erase.frag", ShaderType.FRAGMENT));
	
	/**
	 * REPLACE is the only built-in mode marked degenerate, since its result ignores dst.
	 */
	public static final BlendModeShaderImpl
		REPLACE = new BlendModeShaderImpl(BlendModeCategory.COMPOSITING, true, CoreBlendModes.class, "REPLACE",
				"Replace", new ShaderFile(Y4.y4.dir, "shaders/blend/replace.frag", ShaderType.FRAGMENT));
	
	/**
	 * This order is the order getBlendModes reports; the array itself is returned, not a copy.
	 */
	public static final BlendModeShader[] BLEND_MODES =
	{SRC_OVER, DST_OVER, ERASE, REPLACE};
	
	@Override
	public BlendModeShader[] getBlendModes()
	{
		return BLEND_MODES;
	}
	
	@Override
	public double getBlendModeOrder()
	{
		// Order 0 places these modes ahead of plugins with larger orders under
		// BlendModePlugin.COMPARATOR, with equal orders broken by getID.
		return 0;
	}
}
