/*
 * Names a blend mode by its plugin class name and id, and resolves that name to a shader and
 * compiled program only when first needed. An instance is either built from a live shader (already
 * resolved) or parsed from a "classname.idname" string, in which case validateShader looks the
 * plugin up through Y4.y4.plugins. A lookup or compile failure falls back to
 * CoreBlendModes.SRC_OVER and is kept in err, which getFriendlyName later reads. Identity depends
 * on the two name fields alone.
 */
package owg.y4.blendmodes;

import com.jogamp.opengl.GLException;

import owg.gl.shader.ShaderProgram;
import owg.y4.Y4;
import owg.y4.resource.ShaderPlugin;

/** A unique identifier for a blend mode shader, in the form classname.idname */
public class BlendModeID
{
	public final String originClassName;
	public final String idName;
	/**
	 * The transient fields are caches and error state; equals and hashCode ignore them.
	 */
	protected transient BlendModeShader shader;
	protected transient ShaderProgram program;
	protected transient String friendlyName;
	protected transient Exception err;
	
	public BlendModeID(Class<? extends BlendModePlugin> originClass, String idName, BlendModeShader shader)
	{
		this.originClassName = originClass.getName();
		this.idName = idName;
		this.shader = shader;
		this.friendlyName = shader.toString();
	}
	
	public BlendModeID(String spec)
	{
		spec = spec.trim();
		// The last period splits the name so that a package-qualified class keeps its dots, e.g.
		// "owg.y4.blendmodes.CoreBlendModes.SRC_OVER" gives class
		// "owg.y4.blendmodes.CoreBlendModes" and id "SRC_OVER".
		int sep = spec.lastIndexOf('.');
		if(sep == -1) throw new IllegalArgumentException("Missing period in blend mode ID: " + spec);
		originClassName = spec.substring(0, sep);
		idName = spec.substring(sep + 1);
		shader = null;
		friendlyName = null;
	}
	
	/** Returns the shader program, compiling it on first use. Falls back to the SRC_OVER program if compilation fails. */
	public ShaderProgram getProgram(ShaderPlugin shaders)
	{
		if(program == null)
		{
			// The shader must be resolved before compiling; the resulting program is cached, so
			// compilation is attempted once per instance.
			validateShader();
			try
			{
				program = shader.getProgram(shaders);
			}
			catch(GLException err)
			{
				System.err.println("Error compiling blend mode shader " + this);
				err.printStackTrace();
				this.err = err;
				program = CoreBlendModes.SRC_OVER.getProgram(shaders);
			}
		}
		return program;
	}
	
	public BlendModeShader getShader()
	{
		validateShader();
		return shader;
	}
	
	private void validateShader()
	{
		if(shader == null)
		{
			try
			{
				// A missing plugin throws IllegalStateException, which is not caught here and
				// reaches the caller; only an unknown id, raised as IllegalArgumentException by
				// getBlendMode, falls back to SRC_OVER.
				BlendModePlugin plugin = Y4.y4.plugins.getInstance(BlendModePlugin.class, originClassName);
				if(plugin == null) throw new IllegalStateException("No such blend mode plugin class: " + originClassName);
				shader = plugin.getBlendMode(idName);
			}
			catch(IllegalArgumentException err)
			{
				System.err.println("Error locating blend mode shader for " + this);
				err.printStackTrace();
				this.err = err;
				shader = CoreBlendModes.SRC_OVER;
			}
		}
	}
	
	public String getFriendlyName()
	{
		if(friendlyName == null)
		{
			validateShader();
			// err is set by either a lookup or a compile failure, but only if it happened before
			// this first call, since the name is cached afterwards.
			if(err == null)
			{
				friendlyName = shader.toString();
			}
			else
			{
				friendlyName = '<' + idName + '>';
			}
		}
		return friendlyName;
	}
	
	@Override
	public String toString()
	{
		return originClassName + "." + idName;
	}
	
	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal IDs hash alike.
		return originClassName.hashCode() + idName.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof BlendModeID)) return false;
		BlendModeID other = (BlendModeID) obj;
		if(originClassName.equals(other.originClassName) && idName.equals(other.idName))
		{
			return true;
		}
		return false;
	}
}
