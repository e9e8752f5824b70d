/*
 * Adds white noise to a layer through the basic filter framework. The annotations on the public
 * fields give each parameter's label, range, step and the texts shown for false and true. The
 * constructor hands the base class a vertex shader and a noise fragment shader, both located under
 * the shaders folder of the application directory.
 */
package owg.y4.filter;

import java.io.File;

import owg.gl.shader.ShaderFile;
import owg.gl.shader.ShaderType;
import owg.y4.Y4;
import owg.y4.gui.bastard.form.FalseText;
import owg.y4.gui.bastard.form.Increment;
import owg.y4.gui.bastard.form.Max;
import owg.y4.gui.bastard.form.Min;
import owg.y4.gui.bastard.form.PName;
import owg.y4.gui.bastard.form.TrueText;
import owg.y4.input.Keystroke;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;

/** Adds white noise to a layer. */
public class WhiteNoise extends BasicFilterImpl {
  @PName("Amount")
  @Min(0)
  @Max(1)
  @Increment(0.01)
  public float amount;

  /**
   * The range is the whole float span with a step of 1, so any seed value can be entered.
   */
  @PName("RNG Seed")
  @Min(-Float.MAX_VALUE)
  @Max(Float.MAX_VALUE)
  @Increment(1)
  public float seed = 0.0f;

  @PName("Type")
  @FalseText("Linear")
  @TrueText("Binary")
  public boolean type;

  @PName("Grayscale")
  @FalseText("No")
  @TrueText("Yes")
  public boolean grayscale;

  /** Instantiates a WhiteNoise filter. */
  public WhiteNoise() {
    // Both shader paths resolve against Y4.y4.dir, so that application instance must be set before
    // this filter is constructed.
    super(
        new ShaderFile(new File(Y4.y4.dir, "shaders/transform2DTex2D.vert"), ShaderType.VERTEX),
        new ShaderFile(new File(Y4.y4.dir, "shaders/filter/whiteNoise.frag"), ShaderType.FRAGMENT)
        );
  }

  @Override
  protected Menu getTargetMenu(final RootMenu menu) {
    return menu.filter;
  }

  @Override
  protected String getName() {
    return "White Noise";
  }

  @Override
  protected double getOrder() {
    // Order 0 within the filter menu.
    return 0;
  }

  @Override
  protected Keystroke getDefaultKeystroke() {
    return new Keystroke(8, 78);
  }
}
