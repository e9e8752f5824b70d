package owg.y4.filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;
import owg.shallowserializer.ShallowSerializer;
import owg.util.classpathscanner.ClasspathScanner;
import owg.y4.Y4;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.CanvasManager;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

/**
 * Owns one instance of every non-abstract FilterImpl on the classpath for the whole session, so
 * each filter remembers its last settings, and persists them in settingsDir/filters. Its menu holds
 * the actions of all filters.
 */
@AutoLoad
public class FilterManager extends PluginImpl implements ActionPlugin {
  public final CanvasManager canvasManager = require(CanvasManager.class);

  /** Blend modes offered by filters that blend (Fill). Degenerate modes would ignore the selection mask. */
  public final CanvasManager.BlendModeConfig blendModeConfig;

  protected final ArrayList<FilterImpl> filters = new ArrayList<>();
  protected RootMenu menu;

  @SneakyThrows
  public FilterManager() {
    final File blendModeConfigFile = new File(Y4.y4.settingsDir, getClass().getPackage().getName() + ".FilterBlendModes.txt");
    final ShallowSerializer<CanvasManager.BlendModeConfig> blendModeConfigSerializer = new ShallowSerializer<>(CanvasManager.BlendModeConfig.class,
        () -> new CanvasManager.BlendModeConfig(false, CoreBlendModes.SRC_OVER.id(), CoreBlendModes.DST_OVER.id(), CoreBlendModes.ERASE.id()));
    this.blendModeConfig = blendModeConfigSerializer.read(blendModeConfigFile);
    addDisposeTask(() -> blendModeConfigSerializer.write(blendModeConfigFile, this.blendModeConfig));

    final File dir = new File(Y4.y4.settingsDir, "filters");
    if (!dir.isDirectory()) {
      dir.delete();
      dir.mkdirs();
    }
    for (final ClasspathScanner.ClassEntry<? extends FilterImpl> entry : Y4.y4.plugins.scanner.getSubclasses(FilterImpl.class, ClasspathScanner.NOT_ABSTRACT)) {
      final FilterImpl filter = entry.type.getConstructor().newInstance();
      this.filters.add(filter);
      final File file = new File(dir, entry.type.getName() + ".txt");
      try {
        filter.read(file);
      } catch (final FileNotFoundException err) {
        // First run: the filter keeps its defaults.
      } catch (final Exception err) {
        System.err.println("Warning: Failed to read filter settings file \"" + file + "\":");
        err.printStackTrace();
      }
      addDisposeTask(() -> {
        try {
          filter.write(file);
        } catch (final IOException err) {
          System.err.println("Warning: Failed to write filter settings file \"" + file + "\":");
          err.printStackTrace();
        }
      });
    }
  }

  @Override
  public RootMenu getActions() {
    if (this.menu == null) {
      this.menu = new RootMenu();
      for (final FilterImpl filter : this.filters) filter.getActions(this.canvasManager, this.menu);
    }
    return this.menu;
  }
}
