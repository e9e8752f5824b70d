/*
 * Holds the settings that filters affecting several layers share: which layers to target and
 * whether the selection mask limits the effect. Multi-layer edits read and write them through the
 * settings interface.
 */
package owg.y4.filter;

import owg.y4.undo.MultiLayerEdit;

/** A filter implementation that applies to multiple layers at once. */
public abstract class MultiLayerFilterImpl extends FilterImpl implements MultiLayerEdit.MultiLayerEditSettings {
  /**
   * New filters start out affecting only the active layer, with masking on.
   */
  public MultiLayerEdit.Target target = MultiLayerEdit.Target.ACTIVE_LAYER;
  public boolean selectionMasking = true;

  @Override
  public void setTarget(final MultiLayerEdit.Target target) { this.target = target; }
  @Override
  public MultiLayerEdit.Target getTarget() { return this.target; }

  @Override
  public void setSelectionMasking(final boolean selectionMasking) { this.selectionMasking = selectionMasking; }
  @Override
  public boolean getSelectionMasking() { return this.selectionMasking; }
}
