/*
 * Color-menu filter that runs the hsvAsRGB fragment shader together with a shared HSV helper file.
 * It exposes a single gamma-corrected flag, which is false by default.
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

public class HSVAsRGB extends BasicFilterImpl {

	@PName("Gamma Corrected")
	public boolean gammaCorrected = false;

	public HSVAsRGB() {
		super(
			new ShaderFile(Y4.y4.dir, "shaders/transform2DTex2D.vert", ShaderType.VERTEX),
			new ShaderFile(Y4.y4.dir, "shaders/hsvUtil.glsl",          ShaderType.FRAGMENT),
			new ShaderFile(Y4.y4.dir, "shaders/filter/hsvAsRGB.frag",  ShaderType.FRAGMENT)
		);
	}

	@Override protected Menu getTargetMenu(RootMenu menu) { return menu.color; }
	@Override protected String getName() { return "HSV as RGB"; }
	/**
	 * Order 911 places the action among the color menu entries.
	 */
	@Override protected double getOrder() { return 911; }
	/**
	 * No default keystroke is assigned, so the action starts unbound.
	 */
	@Override protected Keystroke getDefaultKeystroke() { return null; }

}
