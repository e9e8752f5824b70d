package owg.gl.shaderparam;

/**
 * Hands out texture units in order to the parameters of one render, starting at unit 0.
 */
public class BindingPoints
{
	protected int textureUnits = 0;

	/** Makes every unit free again. */
	public void clear()
	{
		textureUnits = 0;
	}

	/** The next free texture unit, as an index (0 for GL_TEXTURE0). */
	public int nextTextureUnit()
	{
		return textureUnits++;
	}
}
