/*
 * Defines the Premultiply Alpha color filter, which runs the premultiply fragment shader over the
 * shared textured-quad vertex shader.
 */
package owg.y4.filter.color;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.filter.BasicFilterImpl;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

public class PremultiplyFilter extends BasicFilterImpl
{
	public PremultiplyFilter()
	{
		super(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
		      new ShaderFile(Y4.y4.dir, "shaders/filter/premultiply.frag", ShaderType.FRAGMENT));
	}

	@Override
	protected Menu getTargetMenu(RootMenu menu)
	{
		return menu.color;
	}
	
	@Override
	protected String getName()
	{
		return "Premultiply Alpha";
	}
	
	@Override
	protected double getOrder()
	{
		// Places it directly before Unpremultiply Alpha at 901 and Saturate Alpha at 902.
		return 900;
	}
	
	@Override
	protected Keystroke getDefaultKeystroke()
	{
		return new Keystroke(1, 80);
	}
}
