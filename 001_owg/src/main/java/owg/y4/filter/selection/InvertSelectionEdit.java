/*
 * An undoable selection-texture edit that redraws the selection through the filter/invertSelection
 * shader, sampling the prior selection texture across the selection's bounds. commit draws once
 * and then deactivates the edit. clipRect leaves the rectangle unchanged, so the edit area stays
 * the full selection bounds.
 */
package owg.y4.filter.selection;

import com.jogamp.opengl.GL;

import java.awt.Rectangle;

import owg.gl.BufferUsage;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.y4.canvas.Canvas;
import owg.y4.undo.SelectionTexEdit;

public class InvertSelectionEdit extends SelectionTexEdit {

    public InvertSelectionEdit(Canvas canvas) {
        super(canvas);
    }

    @Override
    protected Rectangle getEditRect() {
        return canvas.selection.getBounds();
    }

    @Override
    protected void clipRect(Rectangle rect) {
    }


    @Override
    public void commit() {
        apply();
        deactivate();
    }
    
    @Override
    protected void apply() {
        canvas.selection.draw(tf -> {

            // A null selectedBounds skips the shader and fills the selection with 1 on every
            // channel.
            if (selectedBounds == null) {
                
                // special optimized case for entire canvas
                gl.glClearColor(1, 1, 1, 1);
                gl.glClear(GL.GL_COLOR_BUFFER_BIT);
                
            } else {

                final var shader = workspace.shaders
                        .get("transform2DTex2D.vert:filter/invertSelection.frag");

                // The quad covers the current selection bounds, offset by selectionDataBounds'
                // location against the texture size; it is built for this draw and disposed right
                // after rendering.
                var vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, canvas.selection.getBounds(), 
                        selectionDataBounds.getLocation(),
                        selectionTex.size);

                vao.render(shader, tf,
                        ShaderSampler.SELECTION.binding(selectionTex)
                        );

                vao.dispose();
            }

        } , null);
    }

    @Override
    public String getName() {
        return "Invert";
    }

}
