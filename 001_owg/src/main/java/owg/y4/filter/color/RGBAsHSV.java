/*
 * Defines the RGB as HSV color filter. It links the shared vertex shader with two fragment
 * sources, the hsvUtil helper file and the rgbAsHSV shader, and adds a Gamma Corrected option.
 */
package owg.y4.filter.color;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.filter.BasicFilterImpl;
import owg.y4.gui.bastard.form.PName;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

public class RGBAsHSV extends BasicFilterImpl
{
	@PName("Gamma Corrected")
	public boolean gammaCorrected = false;
	
	public RGBAsHSV()
	{
		super(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
		      new ShaderFile(Y4.y4.dir, "shaders/hsvUtil.glsl", ShaderType.FRAGMENT),
		      new ShaderFile(Y4.y4.dir, "shaders/filter/rgbAsHSV.frag", ShaderType.FRAGMENT));
	}

	@Override
	protected Menu getTargetMenu(RootMenu menu)
	{
		return menu.color;
	}
	
	@Override
	protected String getName()
	{
		return "RGB as HSV";
	}
	
	@Override
	protected double getOrder()
	{
		return 910;
	}
	
	@Override
	protected Keystroke getDefaultKeystroke()
	{
		// Returns null here, as SaturateAlpha does, instead of a keystroke like Negative and the
		// two alpha filters.
		return null;
	}
}
