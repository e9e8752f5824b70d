/*
 * Edits that can draw a live preview for each layer into a destination texture and can preview the
 * selection separately, with appliesTo and appliesToSelection reporting which preview path
 * concerns a target.
 */
package owg.y4.undo;

import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.y4.canvas.CanvasCompositor;

public interface PreviewEdit extends CanvasEdit
{
	public boolean appliesTo(int layerIndex);
	public void preview(CanvasCompositor compositor, Transform2D transform, Tex destFBO, float offsetX, float offsetY, int layerIndex);
	public boolean appliesToSelection();
	public void previewSelection(Transform2D transform, double scale, int targetIndex);
}
