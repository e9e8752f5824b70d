package owg.y4.sheetify;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.AbstractLayer;
import owg.y4.canvas.Canvas;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CanvasEditImpl;
import owg.y4.undo.UndoDirection;

/**
 * An edit that repeats the canvas contents over a grid of cols by rows. Undo re-applies with a 1
 * by 1 grid, so every result is worked out again from the sizes captured at construction.
 */
public class TileImage extends CanvasEditImpl implements FilterEdit {

    public static final String NAME = "Tile Image";


    protected Sheetify originalSettings;



    /// actual effect parameters
    protected int cols, rows;

    /// convenience cached stuff
    final int maxSize;
    /**
     * Captured once so that re-applying, and undoing back to 1 by 1, always starts from the
     * original sizes and not from the current tiled ones.
     */
    final Dimension oldCanvasSize;
    final Dimension oldSelectionSize;


    /**
     * Creates the Tile Image edit.
     * @param cv the canvas containing the images
     * @param settings the settings to set up the edit with
     **/
    public TileImage( Canvas cv, Sheetify settings ) {
        super(cv);

        maxSize = cv.man.maxTextureSize;

        originalSettings = settings;
        cols = settings.tileCols;
        rows = settings.tileRows;
        oldCanvasSize = cv.getSize();
        oldSelectionSize = cv.selection.getSize();
    }



    @Override public String getName() {  return NAME;  }

    @Override
    public void settingsChanged() {
        // Writes the values back to the shared settings and re-applies at once, so each editor
        // change shows up immediately.
        originalSettings.tileCols = cols;
        originalSettings.tileRows = rows;
        commit();
    }



    /**
     * Draws the contents over several rows and columns.
     * @param cols the number of columns to draw over
     * @param rows the number of rows to draw over
     **/
    protected void apply( int cols, int rows ) {
        // resize selection
        resize( canvas.selection, oldSelectionSize, cols, rows );


        // resize layers
        for( int i=0; i < canvas.layers.size(); ++i ) {
            // The active layer's tile uses the selection size, and every other layer uses the
            // canvas size. Tiles are still spaced by the old canvas size in both cases.
            final Dimension baseSize =
                i == canvas.getActiveLayerIndex() ? oldSelectionSize : oldCanvasSize;

            resize( canvas.layers.get( i ), baseSize, cols, rows );
        }


        // resize canvas
        canvas.setSize(
            Math.min( maxSize, oldCanvasSize.width * cols ),
            Math.min( maxSize, oldCanvasSize.height * rows ) );

        assert canvas.integrity();
    }

    /**
     * Resizes the contents over several rows and columns.
     * @param layer the layer to resize contents for
     * @param baseSize the base size of the content
     * @param cols the number of columns to draw over
     * @param rows the number of rows to draw over
     **/
    protected void resize( AbstractLayer layer, Dimension baseSize, int cols, int rows ) {
        // layer location
        final Point loc = layer.getLocation();

        // new size, clamped to the maximum texture size
        final int w = baseSize.width + oldCanvasSize.width * (cols - 1);
        // Example: base 100x50, old canvas 200x100, 3 columns and 2 rows gives 100 + 200*2 = 500
        // by 50 + 100*1 = 150, then each side is clamped to maxSize.
        final int h = baseSize.height + oldCanvasSize.height * (rows - 1);
        final Dimension size = new Dimension(
            Math.min( maxSize, w ),
            Math.min( maxSize, h )
        );
        // old contents, swapped out of the layer
        final Tex contents = layer.resizeSwap( size.width, size.height );
        // The old contents are the source for every tile and are disposed once all tiles are
        // drawn.
        contents.setSampler( TexSampler.NEAREST_REPEAT );


        layer.draw( tf -> {
            final ShaderProgram shader = CoreBlendModes.REPLACE.getProgram( workspace.shaders );

            // contents copied with this
            final VertexArrayObject vao = Rectangles.build(
                gl, BufferUsage.STREAM_DRAW,
                new Rectangle( loc, baseSize ),
                loc,
                contents.size
            );


            for( int y=0; y < rows; ++y ) {
                // Each row starts from a fresh clone of the layer transform, so column offsets
                // from the previous row do not carry over.
                Transform2D rtf = tf.clone();
                rtf.translate( 0.0, oldCanvasSize.height * y );

                for( int x=0; x < cols; ++x ) {
                    vao.render(
                        shader, rtf, // blend mode, transform
                        ShaderSampler.SRC.binding( contents ), // texture binding
                        VertexAttribute.COLOR.float4( 1, 1, 1, 1 ) // tint
                    );

                    // Columns advance by the old canvas width, not the base width, so a
                    // selection-sized tile keeps its position within each canvas-sized cell.
                    rtf.translate( oldCanvasSize.width, 0.0 );
                }
            }


            vao.dispose();
        }, null );

        contents.dispose();
    }



    @Override
    public void commit() {
        apply( cols, rows );
    }

    @Override
    public void redo() {
        commit();
    }

    @Override
    public void undo() {
        // With 1 by 1 the new size equals the base size, which restores the captured dimensions.
        apply( 1, 1 );
    }

    @Override
    public boolean showEditOptions() {  return true;  }



    @Override
    public HComponent createEditOptions( BastardGUI gui ) {
        final HRoot root = gui.root;
        final HSizedGrid grid = new HSizedGrid( root, 2, 2 );

        grid.add( new HText( root, "Columns" ), 0, 0 );
        grid.add( new HNumberEditor( gui, 1.0, 1.0, "####0" ) {
            @Override
            public void setValue( double value ) {
                // Clamped to at least 1. Zero would make the size formula subtract a canvas width.
                TileImage.this.cols = (int) Math.max( 1,  value );
                TileImage.this.settingsChanged();
            }
            @Override
            public double getValue() {  return TileImage.this.cols;  }
        }, 1, 0 );

        grid.add( new HText( root, "Rows" ), 0, 1 );
        grid.add( new HNumberEditor( gui, 1.0, 1.0, "####0" ) {
            @Override
            public void setValue( double value ) {
                TileImage.this.rows = (int) Math.max( 1,  value );
                TileImage.this.settingsChanged();
            }
            @Override
            public double getValue() {  return TileImage.this.rows;  }
        }, 1, 1 );

        return grid;
    }

    @Override
    public boolean alwaysShowCloseButton() {  return true;  }
    /**
     * This edit ignores flush.
     */
    @Override public void flush( UndoDirection cause ) { /* do nothing */ }
}
