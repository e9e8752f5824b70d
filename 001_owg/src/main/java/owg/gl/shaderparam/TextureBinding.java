package owg.gl.shaderparam;

import com.jogamp.opengl.GL2GL3;

import owg.gl.shader.ShaderProgram;
import owg.gl.texture.Tex;

/**
 * Binds a texture to the sampler uniform of the given name. Each binding the program has takes the
 * next free texture unit in parameter order, so the first sampler of a render gets unit 0.
 */
public class TextureBinding implements ShaderParameter
{
	protected final String	samplerName;
	protected Tex			tex;

	public TextureBinding(String samplerName)
	{
		this.samplerName = samplerName;
	}

	/** Only stores the reference; the texture is bound when the binding is applied. */
	public TextureBinding set(Tex tex)
	{
		this.tex = tex;
		return this;
	}

	@Override
	public boolean covers(Type type, String name)
	{
		return type == Type.UNIFORM && name.equals(samplerName);
	}

	@Override
	public void apply(GL2GL3 gl, ShaderProgram program, BindingPoints bindingPoints)
	{
		// A sampler the program lacks takes no unit. The chosen unit stays active afterwards.
		final int location = program.getUniformLocation(samplerName);
		if(location > -1)
		{
			final int unit = bindingPoints.nextTextureUnit();
			gl.glActiveTexture(GL2GL3.GL_TEXTURE0 + unit);
			gl.glBindTexture(tex.target, tex.texture);
			gl.glUniform1i(location, unit);
		}
	}
}
