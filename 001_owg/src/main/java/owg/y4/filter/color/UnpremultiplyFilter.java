/*
 * Defines the Unpremultiply Alpha color filter, which runs the unpremultiply fragment shader over
 * the shared textured-quad vertex shader.
 */
package owg.y4.filter.color;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.filter.BasicFilterImpl;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

public class UnpremultiplyFilter extends BasicFilterImpl
{
	public UnpremultiplyFilter()
	{
		super(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
		      new ShaderFile(Y4.y4.dir, "shaders/filter/unpremultiply.frag", ShaderType.FRAGMENT));
	}

	@Override
	protected Menu getTargetMenu(RootMenu menu)
	{
		return menu.color;
	}
	
	@Override
	protected String getName()
	{
		return "Unpremultiply Alpha";
	}
	
	@Override
	protected double getOrder()
	{
		// Sits between Premultiply Alpha at 900 and Saturate Alpha at 902, keeping the alpha
		// filters together.
		return 901;
	}
	
	@Override
	protected Keystroke getDefaultKeystroke()
	{
		return new Keystroke(1, 85);
	}
}
