package owg.y4.filter;

import owg.y4.canvas.CanvasManager;
import owg.y4.menu.RootMenu;
import owg.y4.undo.EditSettingsImpl;

/**
 * Base of every filter. The filter's public fields are its settings: FilterManager keeps one
 * instance of each filter for the session and persists it, and the filter's edits work on clones
 * that they copy back into it.
 */
public abstract class FilterImpl extends EditSettingsImpl {
  /** Adds this filter's actions to the given menu. FilterManager calls this once. */
  public abstract void getActions(CanvasManager canvasManager, RootMenu menu);
}
