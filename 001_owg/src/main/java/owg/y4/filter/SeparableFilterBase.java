/*
 * Per-axis kernel radii, a link flag, and which axis was edited last, for separable filters.
 */
package owg.y4.filter;

/** A separable filter. */
public abstract class SeparableFilterBase extends MultiLayerFilterImpl {
  public int xSize = 1;
  public int ySize = 1;
  public boolean dominantX = true;
  public boolean linked = true;

  public abstract String getName();
}
