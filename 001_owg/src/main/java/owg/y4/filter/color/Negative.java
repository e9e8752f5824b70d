/*
 * Defines the Negative color filter as a shader filter that pairs the shared textured-quad vertex
 * shader with the negative fragment shader and adds a Gamma Corrected option.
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

public class Negative extends BasicFilterImpl
{
	@PName("Gamma Corrected")
	public boolean gammaCorrected = false;
	
	public Negative()
	{
		super(new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
		      new ShaderFile(Y4.y4.dir, "shaders/filter/negative.frag", ShaderType.FRAGMENT));
	}

	@Override
	protected Menu getTargetMenu(RootMenu menu)
	{
		return menu.color;
	}
	
	@Override
	protected String getName()
	{
		return "Negative";
	}
	
	@Override
	protected double getOrder()
	{
		// Lowest sort position among the color filters here; the others use 900 to 920.
		return 30;
	}
	
	@Override
	protected Keystroke getDefaultKeystroke()
	{
		return new Keystroke(1, 78);
	}
}
