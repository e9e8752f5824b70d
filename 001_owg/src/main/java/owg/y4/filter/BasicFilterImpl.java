package owg.y4.filter;

import owg.gl.shader.ShaderFile;
import owg.y4.canvas.CanvasManager;
import owg.y4.input.Keystroke;
import owg.y4.menu.Action;
import owg.y4.menu.Menu;
import owg.y4.menu.RootMenu;
import owg.y4.undo.CanvasUndoManager;

/**
 * A filter that is just one shader program run over each targeted layer by a
 * {@link BasicFilterEditImpl}. The settings fields of the subclass become the shader's uniforms.
 */
public abstract class BasicFilterImpl extends MultiLayerFilterImpl {
  /** The shader files of the program: the vertex shader, then the fragment sources. Not a setting. */
  protected final ShaderFile[] shaders;

  public BasicFilterImpl(final ShaderFile... shaders) {
    this.shaders = shaders;
  }

  /** The menu the filter's action goes in. */
  protected abstract Menu getTargetMenu(RootMenu menu);

  /** The name of the action and of the edit. */
  protected abstract String getName();

  /** The order of the action in its menu. */
  protected abstract double getOrder();

  /** The default shortcut, or null for none. */
  protected abstract Keystroke getDefaultKeystroke();

  /** Commits the filter's edit to the transaction; it is applied at once. */
  public void execute(final CanvasUndoManager.CanvasTransaction transaction) {
    transaction.commit(new BasicFilterEditImpl(transaction.getCanvas(), this));
  }

  @Override
  public void getActions(final CanvasManager canvasManager, final RootMenu menu) {
    final Action action = new Action(getTargetMenu(menu), getName())
    .order(getOrder())
    .enablement(canvasManager::ensureCanvasEditable)
    .action(() -> {
      try (CanvasUndoManager.CanvasTransaction t = canvasManager.openTransaction()) {
        execute(t);
      }
    });
    // Null leaves the action without a shortcut.
    action.mDefaultKeystroke = getDefaultKeystroke();
  }
}
