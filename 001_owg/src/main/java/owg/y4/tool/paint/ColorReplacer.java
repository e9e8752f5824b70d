/*
 * A tool that starts colour-replacement edits and builds their option controls. While Ctrl is held
 * it hands input to the dropper. Otherwise a press of button 1 or 3 commits a ColorReplacerEdit
 * inside an undo transaction, passing the pressed button and the opposite one. Its settings carry
 * the brush stroke fields plus tolerance and composite sampling, and it reuses CircleBrush's brush
 * preview on the canvas and in the panel. createOptions(grid, y, settings, applyFunc) adds rows
 * starting at y and returns the next free row; each editor writes the given settings and then runs
 * applyFunc, so the same rows can serve other settings owners.
 */
package owg.y4.tool.paint;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import lombok.SneakyThrows;
import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class ColorReplacer extends ToolImpl
{
  /**
   * Stroke fields match those read by the brush preview; tolerance is clamped to 0..1 by its
   * editor.
   */
  public static class Settings extends EditSettingsImpl
  {
    public boolean antialiasing = false;
    public float softness = 0.0f;
    public float opacity = 1.0f;
    public boolean varyOpacity = false;
    public float size = 1.0f;
    public boolean varySize = true;
    public float step = 0.15f;
    public float tolerance = 0.0f;
    public boolean sampleComposite = false;
  }

  /**
   * Dependencies are looked up once when the tool is constructed.
   */
  public final Workspace workspace = require(Workspace.class);
  public final Palette palette = require(Palette.class);
  public final Dropper dropper = require(Dropper.class);

  public final Settings settings = new Settings();

  protected boolean hasCtrlDropper()
  {
    return true;
  }

  public EditSettings getSettings()
  {
    return settings;
  }

  @SneakyThrows
  public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse)
  {
    // Ctrl takes priority: the dropper handles the frame and no edit starts.
    if (workspace.keyboard.down(KeyEvent.VK_CONTROL))
    {
      dropper.update(canvasGUI, localMouse);
      return;
    }

    workspace.statusBar.cursor(canvasGUI, localMouse);
    workspace.cursor = workspace.skin.cursors.get("pencil");

    // Left button replaces with the right-button colour, and vice versa
    if (workspace.mouse.pressed(1))
    {
      // try-with-resources closes the transaction even if building the edit throws; @SneakyThrows
      // lets checked exceptions through without a throws clause.
      try (CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction())
      {
        t.commit(new ColorReplacerEdit(canvas, this, localMouse, 1, 3));
      }
    }
    else if (workspace.mouse.pressed(3))
    {
      try (CanvasUndoManager.CanvasTransaction t = canvas.undoMan.openTransaction())
      {
        t.commit(new ColorReplacerEdit(canvas, this, localMouse, 3, 1));
      }
    }
  }

  public void render(CanvasGUI gui, Transform2D transform)
  {
    // The brush preview is hidden while Ctrl hands control to the dropper, matching update.
    if (!workspace.keyboard.down(KeyEvent.VK_CONTROL))
      CircleBrush.renderPreview(gui, transform, settings.size, settings.antialiasing);
  }

  public HComponent createOptions(BastardGUI gui)
  {
    HRoot root = gui.root;
    HSizedGrid grid = new HSizedGrid(root, 3, getOptionsHeight() + 1);

    HComponent preview = new HComponent(root) {
      public void paint(HGraphics g)
      {
        // Reads the current settings on every paint, so edits show up without rebuilding the
        // panel.
        CircleBrush.renderPreview(g, bounds, ColorReplacer.this.settings.size, ColorReplacer.this.settings.opacity, ColorReplacer.this.settings.antialiasing, ColorReplacer.this.settings.softness, ColorReplacer.this.settings.step);
      }

      public Dimension getPreferredSize()
      {
        return ColorReplacer.this.workspace.skin.dimension(1, 64);
      }
    };

    grid.xWeights[1] = 1;

    // The tool's own panel passes a no-op, so changing a value only stores it.
    int y = createOptions(grid, 0, settings, () -> {});
    grid.add(preview, 0, y, 3, 1);
    y++;

    return grid;
  }

  public int getOptionsHeight()
  {
    // Five rows: size, opacity, softness with antialiasing, step, and tolerance with composite;
    // createOptions(gui) adds one more row for the preview.
    return 5;
  }

  public int createOptions(HSizedGrid grid, int y, Settings settings, Runnable applyFunc)
  {
    HRoot root = grid.root;

    grid.add(new HText(root, "Size"), 0, y, 1, 1);
    grid.add(new HNumberEditor(root, workspace, Double.valueOf(1.0), 1.0, "##0") {
      public void setValue(double value)
      {
        // Rounded to whole pixels and clamped to 1..256, e.g. 3.6 becomes 4.
        settings.size = Clamp.clamp(Math.round(value), 1.0f, 256.0f);
        applyFunc.run();
      }

      public double getValue()
      {
        return settings.size;
      }
    }, 1, y, 1, 1);
    grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
      public String getDescription()
      {
        return "Vary size with tablet pressure";
      }

      public boolean setChecked(boolean checked)
      {
        settings.varySize = checked;
        applyFunc.run();
        return true;
      }

      public boolean isChecked()
      {
        return settings.varySize;
      }
    }, 2, y, 1, 1);
    y++;

    grid.add(new HText(root, "Opacity"), 0, y, 1, 1);
    grid.add(new HNumberEditor(root, workspace, Double.valueOf(1.0), 0.01, "0.00") {
      public void setValue(double value)
      {
        settings.opacity = Clamp.clamp((float)value, 0.0f, 1.0f);
        applyFunc.run();
      }

      public double getValue()
      {
        return settings.opacity;
      }
    }, 1, y, 1, 1);
    grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
      public String getDescription()
      {
        return "Vary opacity with tablet pressure";
      }

      public boolean setChecked(boolean checked)
      {
        settings.varyOpacity = checked;
        applyFunc.run();
        return true;
      }

      public boolean isChecked()
      {
        return settings.varyOpacity;
      }
    }, 2, y, 1, 1);
    y++;

    grid.add(new HText(root, "Softness"), 0, y, 1, 1);
    grid.add(new HNumberEditor(root, workspace, Double.valueOf(0.0), 0.01, "0.00") {
      public void setValue(double value)
      {
        settings.softness = Clamp.clamp((float)value, 0.0f, 1.0f);
        applyFunc.run();
      }

      public double getValue()
      {
        return settings.softness;
      }
    }, 1, y, 1, 1);

    // getIcon picks between these by the current antialiasing flag.
    HIcon[] antialiasIcons = {
        workspace.skin.icon("pixellated"),
        workspace.skin.icon("antialiased")
    };
    grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
      public String getDescription()
      {
        return "Use antialiasing and subpixel coordinates";
      }

      public boolean setChecked(boolean checked)
      {
        settings.antialiasing = checked;
        applyFunc.run();
        return true;
      }

      public boolean isChecked()
      {
        return settings.antialiasing;
      }

      public HIcon getIcon()
      {
        return antialiasIcons[settings.antialiasing ? 1 : 0];
      }
    }, 2, y, 1, 1);
    y++;

    grid.add(new HText(root, "Step"), 0, y, 1, 1);
    grid.add(new HNumberEditor(root, workspace, Double.valueOf(0.15f), 0.01, "0.00") {
      public void setValue(double value)
      {
        settings.step = Clamp.clamp((float)value, 0.0f, 1.0f);
        applyFunc.run();
      }

      public double getValue()
      {
        return settings.step;
      }
    }, 1, y, 1, 1);
    y++;

    grid.add(new HText(root, "Tolerance"), 0, y);
    grid.add(new HNumberEditor(root, workspace, Double.valueOf(0.0), 0.01, "0.00") {
      public void setValue(double value)
      {
        settings.tolerance = Clamp.clamp((float)value, 0.0f, 1.0f);
        applyFunc.run();
      }

      public double getValue()
      {
        return settings.tolerance;
      }
    }, 1, y);

    // Index 1 shows composite sampling and index 0 the active layer only.
    HIcon[] sampleIcons = {
        workspace.skin.icon("layerOn"),
        workspace.skin.icon("composite")
    };
    grid.add(new HToggleButton(root, sampleIcons[0], 4, 4) {
      public String getDescription()
      {
        return "Enable composite mode to compare against the complete image, disable to use the active layer only.";
      }

      public boolean setChecked(boolean checked)
      {
        settings.sampleComposite = checked;
        applyFunc.run();
        return true;
      }

      public boolean isChecked()
      {
        return settings.sampleComposite;
      }

      public HIcon getIcon()
      {
        return sampleIcons[isChecked() ? 1 : 0];
      }
    }, 2, y);
    y++;

    return y;
  }

  public boolean adjustParameter(int parameter, int steps)
  {
    // Parameter 0 moves size in whole pixels; 1 to 3 move in tenths, e.g. opacity 0.55 with steps
    // 1 gives round(6.5) = 7, so 0.7. Any other index, tolerance included, returns false. No
    // applyFunc runs here.
    switch (parameter)
    {
      case 0:
        settings.size = Clamp.clamp(Math.round(settings.size + steps), 1.0f, 256.0f);
        return true;
      case 1:
        settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10.0f, 0.0f, 1.0f);
        return true;
      case 2:
        settings.softness = Clamp.clamp(Math.round(settings.softness * 10 + steps) / 10.0f, 0.0f, 1.0f);
        return true;
      case 3:
        settings.step = Clamp.clamp(Math.round(settings.step * 10 + steps) / 10.0f, 0.0f, 1.0f);
        return true;
      default:
        return false;
    }
  }

  public String toString()
  {
    return "Colour Replacer";
  }

  public double getToolOrder()
  {
    return 13;
  }
}
