/*
 * Color-menu filter that pairs the shared 2D transform vertex shader with the grayscale fragment
 * shader. It exposes one boolean setting, which defaults to off. Menu placement, order 20 and a
 * default keystroke come from the overrides.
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

/** Glue to ensure discoverability and provide settings */
public class Grayscale extends BasicFilterImpl {

	/**
	 * PName supplies the label shown for this field.
	 */
	@PName("Gamma Corrected")
	public boolean gammaCorrected = false;

	public Grayscale() {
		// Shader files are resolved relative to the application directory held by Y4.y4.
		super(
			new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
			new ShaderFile(Y4.y4.dir, "shaders/filter/grayscale.frag", ShaderType.FRAGMENT)
		);
	}

	@Override protected Menu getTargetMenu(RootMenu menu) { return menu.color; }
	@Override protected String getName() { return "Grayscale"; }
	@Override protected double getOrder() { return 20; }
	@Override protected Keystroke getDefaultKeystroke() { return new Keystroke(1, 71); }

}
