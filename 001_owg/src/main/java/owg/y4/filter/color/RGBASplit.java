/*
 * Adds a color-menu action that, inside one undo transaction, turns the active layer into four
 * layers with red, green, blue and replace-alpha blend modes and matching name suffixes. It copies
 * the layer, saturates alpha, copies twice more, then edits the active index and the three below
 * it.
 */
package owg.y4.filter.color;

import owg.y4.bc.yiffyaff.BlendingMode;
import owg.y4.bc.yy.YYBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.CopyLayerEdit;
import owg.y4.canvas.LayerBlendModeEdit;
import owg.y4.canvas.LayerNameEdit;
import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

public class RGBASplit extends FilterImpl
{
	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu)
	{
		new Action(menu.color, toString())
		.order(920)
		.enablement(canvasManager::ensureCanvasEditable)
		.action(() ->
		{
			try(CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction())
			{
				final Canvas c = t.getCanvas();
				final String baseName = c.getActiveLayer().getName();
				t.commit(new CopyLayerEdit(c));
				{
					// Masking is off, so the saturation ignores the selection. It runs between the
					// first copy and the other two.
					SaturateAlpha saturator = new SaturateAlpha();
					saturator.setSelectionMasking(false);
					saturator.execute(t);
				}
				t.commit(new CopyLayerEdit(c));
				t.commit(new CopyLayerEdit(c));
				// Read only after all copies are made, so the edits below address this index and
				// the three below it.
				final int s = c.getActiveLayerIndex();
				t.commit(new LayerBlendModeEdit(c, s,     BlendingMode.RED.id()));
				t.commit(new LayerBlendModeEdit(c, s - 1, BlendingMode.GREEN.id()));
				t.commit(new LayerBlendModeEdit(c, s - 2, BlendingMode.BLUE.id()));
				t.commit(new LayerBlendModeEdit(c, s - 3, canvasManager.require(YYBlendModes.class).REPLACE_ALPHA.id()));
				t.commit(new LayerNameEdit(c, s,     baseName + ".R"));
				t.commit(new LayerNameEdit(c, s - 1, baseName + ".G"));
				t.commit(new LayerNameEdit(c, s - 2, baseName + ".B"));
				t.commit(new LayerNameEdit(c, s - 3, baseName + ".A")
				{
					@Override
					public String toString()
					{
						return RGBASplit.this.toString();
					}
				});
			}
			catch(Throwable e)
			{
				// Any failure, checked or not, propagates unchanged, including one raised while
				// the transaction closes.
				throw sneakyThrow(e);
			}
		});
	}
	
	@Override
	public String toString()
	{
		return "RGBA Split";
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased and unchecked, so the original object is thrown as is. The
		// RuntimeException return type only lets callers write throw.
		throw (T)thrown;
	}
}
