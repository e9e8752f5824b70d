/*
 * Filter that registers a "Channel Swizzle" action in the color menu. It holds one source channel
 * for each output channel, initially each output reading its own channel. Running the action opens
 * a canvas transaction and commits a ChannelSwizzleEdit built from this filter.
 */
package owg.y4.filter.color;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.filter.selection.SelectionFromChannel;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class ChannelSwizzle extends MultiLayerFilterImpl {

	public static final String NAME = "Channel Swizzle";

	/**
	 * Each field picks which source channel feeds the named output channel; its mask is passed to
	 * the texture swizzle.
	 */
	public SelectionFromChannel.Channel redSrc   = SelectionFromChannel.Channel.RED;
	public SelectionFromChannel.Channel greenSrc = SelectionFromChannel.Channel.GREEN;
	public SelectionFromChannel.Channel blueSrc  = SelectionFromChannel.Channel.BLUE;
	public SelectionFromChannel.Channel alphaSrc = SelectionFromChannel.Channel.ALPHA;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		// Order 925 places the action within the color menu. Enablement returns the canvas
		// editability result, and the try-with-resources block closes the transaction even if
		// commit throws.
		new Action(menu.color, NAME).order(925).enablement(
			() -> canvasManager.ensureCanvasEditable()
		).action(() -> { try (
			CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction();
		) {
			t.commit(new ChannelSwizzleEdit(t.getCanvas(), this));
		}});
	}

}
