/*
 * Split component wrapping a GUI, reporting that content GUI's plugin as its own.
 */
package owg.y4.gui.workspace;

import owg.y4.gui.GUI;
import owg.y4.plugins.GUIPlugin;

public interface DockedFrame extends SplitComponent {


  @Override
  default GUIPlugin getPlugin() {
    return this.getContent().getPlugin();
  }

  public abstract GUI getContent();
}
