/*
 * Turns every layer of the canvas into one sprite sheet, placing each layer in its own
 * canvas-sized cell of a grid with a chosen number of rows. The constructor records each layer's
 * pixels, bounds, settings and pixel size, and also the floating selection if there is one. commit
 * then draws the layers into a new sheet layer and disposes the originals. internalUndo disposes
 * whatever layers exist and rebuilds the originals from that record. Changing the row count runs
 * internalUndo and then commit, so each new layout is built from the original layers rather than
 * from the previous sheet.
 */
package owg.y4.sheetify;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.util.math.IntDiv;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CannotUndoException;
import owg.y4.undo.DataEdit;

public class LayersToSheet extends DataEdit<LayersToSheet.Data>
  implements FilterEdit {
  public static final String NAME = "From Layers";

  protected Sheetify originalSettings;
  final Dimension canvasSize;
  final Dimension selectionSize;
  final Point floatOffset;
  final Rectangle selectedBounds;
  final int restoreActiveIndex;
  final Rectangle[] layerBounds;
  final Layer.Settings[] layerSettings;
  final int[] pixelSizes;

  protected int rows;

  /**
   * Holds the recorded pixel buffers; write emits layers in index order and then the selection,
   * and read must consume them in that same order, sizing each buffer from the bounds and pixel
   * sizes kept on the outer edit.
   */
  protected class Data implements DataEdit.Data {
    ByteBuffer[] layerData;
    ByteBuffer selection;

    @Override
    public void write(
      DeflaterOutputStream out,
      final byte[] buf
    ) throws IOException, InterruptedException {
      for (int i = 0; i < layerData.length; i++) {
        write(out, buf, layerData[i]);
      }
      // The selection is written only when it was recorded, which happens exactly when
      // selectedBounds is non-null, so read's check on selectedBounds stays in step with this.
      if (selection != null)
        write(out, buf, selection);
    }

    @Override
    public void read(
      InflaterInputStream in,
      final byte[] buf
    ) throws IOException {
      layerData = new ByteBuffer[layerBounds.length];
      for (int i = 0; i < layerData.length; i++) {
        // One buffer per layer of width times height times pixel size bytes; for example, a 32x16
        // layer with 4-byte pixels needs 2048 bytes.
        layerData[i] = ByteBuffer.allocateDirect(
          layerBounds[i].width * layerBounds[i].height * pixelSizes[i]
        );
        read(in, buf, layerData[i]);
      }

      if (selectedBounds != null) {
        // The selection mask uses one byte per pixel of its bounds.
        selection = ByteBuffer.allocateDirect(
          selectedBounds.width * selectedBounds.height
        );
        read(in, buf, selection);
        assert selection.position() == 0;
      }
    }
  }

  public LayersToSheet(Canvas canvas, Sheetify filter) {
    super(canvas);
    originalSettings = filter;
    this.rows = filter.rows;
    canvasSize = canvas.getSize();
    restoreActiveIndex = canvas.settings.activeLayer;
    selectionSize = canvas.selection.getSize();
    floatOffset = canvas.getFloatOffset();
    // Selection pixels are recorded only when a floating layer exists; otherwise selectedBounds
    // stays null and undo restores only the selection size.
    if (floatOffset != null) {
      selectedBounds = canvas.selection.getSelectedBounds();
      if (selectedBounds != null) {
        data.selection = ByteBuffer
          .allocate(selectedBounds.width * selectedBounds.height);
        canvas.selection.getPixels(selectedBounds, data.selection);
      }
    } else {
      selectedBounds = null;
    }

    int layerCount = canvas.layers.size();
    layerBounds = new Rectangle[layerCount];
    layerSettings = new Layer.Settings[layerCount];
    pixelSizes = new int[layerCount];
    data.layerData = new ByteBuffer[canvas.layers.size()];
    for (int i = 0; i < layerCount; i++) {
      Layer layer = canvas.layers.get(i);
      layerBounds[i] = layer.getBounds();
      layerSettings[i] = new Layer.Settings(layer.getName());
      layerSettings[i].set(layer.settings);
      pixelSizes[i] = layer.pixelSize;
      data.layerData[i] = ByteBuffer
        .allocate(layer.getWidth() * layer.getHeight() * layer.pixelSize);
      layer.getPixels(layerBounds[i], data.layerData[i]);
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void settingsChanged() {
    // Copies the row count back to the filter, so its settings match the current layout.
    originalSettings.rows = rows;
    // Restores the original layers first, because commit reads canvas.layers as the source layers.
    internalUndo();
    commit();
  }

  @Override
  protected Data newData() {
    return new Data();
  }

  @Override
  public void commit() {
    // The column count is rounded up so every layer gets a cell; 5 layers in 2 rows gives 3
    // columns, and layer 4 lands at column 1, row 1.
    int cols = IntDiv.ceilDiv(canvas.layers.size(), rows);

    // Each side is capped at the largest texture size, so any cells beyond that limit fall outside
    // the sheet.
    int width = Math.min(canvas.man.maxTextureSize, cols * canvasSize.width);
    int height = Math.min(canvas.man.maxTextureSize, rows * canvasSize.height);

    Layer sheet = new Layer(canvas, -1, "Sprite Sheet", width, height);

    // Goes in descending order so that disposing each drawn layer does not shift the indices of
    // layers still waiting to be drawn; afterwards the assert expects the sheet to be the only
    // layer left.
    for (int i = layerBounds.length - 1; i >= 0; i--) {
      final int x = i % cols;
      final int y = i / cols;
      Layer layer = canvas.layers.get(i);

      Rectangle bounds = new Rectangle(
        x * canvasSize.width, y * canvasSize.height,
        canvasSize.width, canvasSize.height
      );
      sheet.draw(transform -> {
        ShaderProgram shader = workspace.shaders
          .get("transform2DTex2D.vert:tex2D.frag");
        // Moves the drawing origin to the cell's corner, and the layer's own location is then
        // applied inside the cell.
        transform.translate(x * canvasSize.width, y * canvasSize.height);
        VertexArrayObject vbo = Rectangles.build(
          gl, BufferUsage.STREAM_DRAW,
          layer.getBounds(), layer.getLocation(), layer.getTexture().size
        );
        vbo.render(shader, transform, ShaderSampler.COLOR.binding(layer.getTexture()));
        // The vertex array is built for each layer's draw, so it is released right after
        // rendering.
        vbo.dispose();
      }, bounds);

      layer.dispose();
    }
    assert canvas.layers.size() == 1 : canvas.layers;
    canvas.setSize(width, height);

    // The offset is the negative of the active layer's cell origin; for example, active index 4
    // with 3 columns and a 64x64 canvas gives (-64, -64).
    int shiftX = -canvasSize.width * (canvas.getActiveLayerIndex() % cols);
    int shiftY = -canvasSize.height * (canvas.getActiveLayerIndex() / cols);
    canvas.selection.resize(shiftX, shiftY, width, height);

    canvas.settings.floatOffset = null;
    canvas.setActiveLayerIndex(0);
    assert canvas.integrity();
  }

  @Override
  public void undo() throws CannotUndoException {
    // Undo requires that there is no floating layer; restoring the recorded float offset is left
    // to internalUndo.
    assert !canvas.hasFloatingLayer();
    validateData();

    internalUndo();
  }

  protected void internalUndo() {
    for (int i = canvas.layers.size() - 1; i >= 0; i--) {
      canvas.layers.get(i).dispose();
    }
    canvas.setSize(canvasSize.width, canvasSize.height);
    if (floatOffset != null)
      canvas.settings.floatOffset = new Point(floatOffset);
    // The unchecked setter is used because no layers exist at this point; once the layers are
    // rebuilt, the checked setter below applies the same index again.
    canvas.setActiveLayerIndexUnchecked(restoreActiveIndex);

    for (int i = 0; i < layerBounds.length; i++) {
      Layer layer = new Layer(
        canvas, i, layerSettings[i].name, layerBounds[i].width,
        layerBounds[i].height
      );
      layer.settings.set(layerSettings[i]);

      assert data != null;
      assert data.layerData != null;
      layer.setPixels(layerBounds[i], data.layerData[i]);
    }
    // Resizes the selection back to its recorded size with no shift, which resets the offset
    // commit applied, and then restores the recorded mask if one exists.
    canvas.selection.resize(0, 0, selectionSize.width, selectionSize.height);
    if (selectedBounds != null)
      canvas.selection.setPixels(selectedBounds, data.selection);

    canvas.setActiveLayerIndex(restoreActiveIndex);
    assert canvas.integrity();
  }

  @Override
  public void redo() {
    commit();
  }

  ////////////////////////////////////////////////////////////////////////////
  // Settings GUI                                                           //
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public boolean showEditOptions() {
    return true;
  }

  @Override
  public HComponent createEditOptions(BastardGUI gui) {
    HRoot root = gui.root;
    HSizedGrid grid = new HSizedGrid(root, 2, 1);

    grid.add(new HText(root, "Row Count"), 0, 0);
    grid.add(new HNumberEditor(
      gui, 1.0, 1.0, "####0"
    ) {
      @Override
      public void setValue(double value) {
        // Values below 1 are raised to 1 before truncation, so 0.5 becomes 1 and the column
        // division in commit never divides by zero.
        rows = (int) Math.max(1, value);
        settingsChanged();
      }

      @Override
      public double getValue() {
        return rows;
      }
    }, 1, 0);

    return grid;
  }

  @Override
  public boolean alwaysShowCloseButton() {
    return true;
  }
}
