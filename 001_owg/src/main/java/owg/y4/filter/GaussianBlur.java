/*
 * Adds a Gaussian blur to the filter menu, bound to Ctrl+B and enabled only when the selected
 * canvas is editable. Running it opens a two-pass separable edit that uses the masked
 * separable-convolution shader. Each pass takes one half of a symmetric kernel built by
 * makeKernel, using the x radius for the first pass and the y radius for the second.
 */
package owg.y4.filter;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.KeyEvent.VK_B;

import java.util.List;

import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderUniform;
import owg.gl.shaderparam.ShaderParameter;
import owg.util.math.Trig;
import owg.y4.canvas.CanvasManager;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

/** Gaussian blur. */
public class GaussianBlur extends SeparableFilterBase {
  public static final String NAME = "Gaussian Blur";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void getActions(final CanvasManager canvasManager, final RootMenu menu) {
    new Action(menu.filter, NAME).order(10)
    .defaultKeystroke(CTRL_MASK, VK_B)
    .enablement(canvasManager::ensureCanvasEditable)
    .transaction(canvasManager, canvas ->
    new SeparableEditBase(canvasManager.getSelectedCanvas(), this) {
      @Override
      protected void addKernelParams(final List<ShaderParameter> params, final boolean vertical) {
        // The vertical pass uses ySize and the horizontal pass uses xSize, so unlinked radii blur
        // each axis by a different amount.
        final float[] kernel = makeKernel(vertical ? this.currentSettings.ySize : this.currentSettings.xSize);
        // The size is the radius plus one, because index 0 is the center tap.
        params.add(ShaderUniform.int1("halfKernelSize", kernel.length));
        params.add(ShaderUniform.float1("halfKernel", kernel.length, kernel, 0));
      }
      @Override
      protected ShaderProgram getShader() {
        return this.workspace.shaders.get("transform2DTex2D.vert:separateConvolution4Masked.frag");
      }
    });
  }

  public static float[] makeKernel(final int size) {
    // A radius of 0 yields one unit tap, which leaves pixels unchanged; without this check the
    // deviation below would be zero and the weights would divide by zero.
    if(size == 0) return new float[]{1.0f};
    final float[] halfKernel = new float[1 + size]; // add center tap
    // The standard deviation is a third of the radius, so the kernel reaches about three
    // deviations out.
    final double twoSqStddev = 2 * Trig.sq(size / 3.0); // 2*s^2
    final double div = Math.sqrt(Math.PI * twoSqStddev); // sqrt(tau * s^2)
    float sum = 0;
    for(int x = 0; x <= size; x++) {
      halfKernel[x] = (float) (Math.exp(-(x * x) / twoSqStddev) / div);
      // Every tap except the center is counted twice, because it stands for both mirrored sides.
      sum += halfKernel[x] * (x == 0 ? 1 : 2);
    }
    // Normalizing makes the full kernel sum to 1. For size 3 (deviation 1), the raw weights 1,
    // .607, .135, .011 sum to 2.506, giving a center of about .399.
    for(int x = 0; x <= size; x++) halfKernel[x] /= sum;
    return halfKernel;
  }
}
