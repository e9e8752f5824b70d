package owg.y4.canvas;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.VK_E;

import java.io.IOException;

import owg.y4.filter.FilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

/**
 * Paste data into the selected portion of the canvas.
 */
public class PasteIntoSelection extends FilterImpl{
	public static enum Mode{
		/**
		 * Fits the clipboard into the selection,
		 * stretching it in both dimensions
		 */
		STRETCHED,
		/**
		 * Paste the clipboard image as many times as will fit,
		 * positioned according to the alignment settings
		 */
		TILED,
		/**
		 * Pastes the clipboard image once at a 1:1 scale,
		 * positioned according to the alignment settings
		 */
		CONGRUENT;
		}
	/**
	 * These settings live on the filter. Each edit holds this instance and its option editors
	 * write back here, so the next paste starts from the last choice.
	 */
	public Mode mode=Mode.STRETCHED;
	/** X-alignment of the image. 0 is left, 0.5 is center, 1 is right. */
	public float xAlign=.5f;
	/** Y-alignment of the image. 0 is top, 0.5 is center, 1 is bottom. */
	public float yAlign=.5f;
	
	@Override public void getActions(CanvasManager canvasManager, RootMenu menu){
		new Action(menu.edit, "Paste Into Selection")
			.description("Paste an image from the clipboard, fitting it into the selection")
			// Ctrl+Shift+E
			.defaultKeystroke(SHIFT_MASK|CTRL_MASK, VK_E)
			.order(321)
			.enablement(() -> {
				// Null means the action is enabled. Otherwise this is the reason it is not.
				String err=canvasManager.ensureCanvasEditable();
				if(err==null){
					if(canvasManager.clipboard.image.isEmpty())err="No clipboard image available";
					}
				return err;
				})
			.action(() -> {
				try(CanvasUndoManager.CanvasTransaction token=canvasManager.openTransaction()){
					PasteIntoEdit edit=new PasteIntoEdit(token.getCanvas(), this);
					token.commit(edit);
					}
				catch(IOException e){
					System.out.println("Paste failed: "+e.getMessage());
					}
				});
		}
	}
