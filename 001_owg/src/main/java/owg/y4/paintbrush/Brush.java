/*
 * Contract for a paint brush: stamp spacing, a name, a GL texture per stamp, a GUI icon and
 * release of held resources. It also provides a shared integer hash for randomness driven by a
 * seed.
 */
package owg.y4.paintbrush;

import com.jogamp.opengl.GL3;

import owg.bastardgui.HRoot;
import owg.gl.texture.Tex;
import owg.util.math.Vector3D;

public interface Brush {
  public float getStep(int seed);
  public String getName();
  public Tex getTexture(GL3 gl, Vector3D point, float[] timeTilt, double velocity, double angle, int number, int seed);
  public HBrushIcon getIcon(HRoot root);
  public void unload();

  /**
   * Scrambles n with shifts and multiplications into a non-negative int, then maps that to roughly
   * 0 to 1; the same n always gives the same value.
   */
  public static float intNoise(int n) {
    n = (n>> 13) ^ n;
    int nn = (n*(n*n*60493+19990303)+1376312589)&0x7fffffff;
    return 1f - nn/(float)(0x7fffffff);

  }
}
