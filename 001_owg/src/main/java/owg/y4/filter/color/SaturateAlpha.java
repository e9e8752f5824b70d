/*
 * Defines the Saturate Alpha color filter, which runs the saturateAlpha fragment shader. RGBASplit
 * also constructs and executes it directly, with selection masking turned off.
 */
package owg.y4.filter.color;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.filter.BasicFilterImpl;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

public class SaturateAlpha extends BasicFilterImpl
{
	/**
	 * Holds the same text as the separate literal in getName, so a rename must update both.
	 */
	public static final String NAME = "Saturate Alpha";
	
	public SaturateAlpha()
	{
		super(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
		      new ShaderFile(Y4.y4.dir, "shaders/filter/saturateAlpha.frag", ShaderType.FRAGMENT));
	}

	@Override
	protected Menu getTargetMenu(RootMenu menu)
	{
		return menu.color;
	}
	
	@Override
	protected String getName()
	{
		return "Saturate Alpha";
	}
	
	@Override
	protected double getOrder()
	{
		return 902;
	}
	
	@Override
	protected Keystroke getDefaultKeystroke()
	{
		return null;
	}
}
