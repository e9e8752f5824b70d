/*
 * Mirrors (horizontal) or flips (vertical) the layers chosen by the target about the centre from
 * getOldCenter, redrawing each one from its base texture on every commit. Layers that are marked
 * modified but are no longer targeted are restored, so commit can run again each time the target
 * changes. When the active layer is targeted, the selection is redrawn reflected and any floating
 * offset is moved; otherwise a previously modified selection is restored.
 */
package owg.y4.filter.transform;

import java.awt.Point;
import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.Tex;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.undo.MultiLayerEdit;

/**
 * A mirror/flip function. It applies to the targeted layers and, if the active layer is targeted, to the selection
 * and the floating offset.
 */
public abstract class MirrorFlipEdit extends TransformEditBase {

    public final boolean horizontal;
    public final String name;
    /**
     * Which layers the edit touches; changed through setTarget and read by appliesTo.
     */
    protected MultiLayerEdit.Target target;

    public MirrorFlipEdit(Canvas canvas, boolean horizontal, String name, MultiLayerEdit.Target initialTarget) {
        super(canvas);
        this.horizontal = horizontal;
        this.name = name;
        target = initialTarget;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected MultiLayerEdit.Target getTarget() {
        return target;
    }

    @Override
    protected void setTarget(MultiLayerEdit.Target t) {
        target = t;
    }

    @Override
    public void commit() {
        prepareCommit();

        Vec2D center = getOldCenter();

        // If there is a floating selection, it gets mirrored around the center
        if (oldFloatOffset != null && appliesTo(canvas.getActiveLayerIndex())) {
            Vec2D selectionCenter = new Vec2D(oldSelectionBounds.getCenterX(), oldSelectionBounds.getCenterY());
            selectionCenter = selectionCenter.subbed(center);
            if (horizontal) {
                // Mirror horizontally
                selectionCenter = selectionCenter.multd(-1,1);
            } else {
                // Flip vertically
                selectionCenter = selectionCenter.multd(1,-1);
            }
            selectionCenter = selectionCenter.added(center);
            Point floatOffset = new Point(oldFloatOffset);
            floatOffset.x = (int)Math.floor(selectionCenter.x - (double)oldSelectionBounds.width / 2);
            floatOffset.y = (int)Math.floor(selectionCenter.y - (double)oldSelectionBounds.height / 2);
            canvas.setFloatOffset(floatOffset);
        }

        for (int i = 0; i < canvas.layers.size(); i++) {
            // A final copy of i so the draw lambdas can capture it.
            final int index = i;
            Layer layer = canvas.layers.get(i);
            // Each layer is redrawn reflected, restored from its base if it was modified earlier,
            // or left alone.
            boolean modify = appliesTo(i);
            Rectangle baseBounds = getBaseBounds(i);
            if (modify) {
                prepareLayer(i, baseBounds.width, baseBounds.height);
                layer.draw(tf -> render(tf, baseBounds, center, getBaseTex(index)), null);
                setModified(index, true);
            } else if (isModified(index)) {
                layer.draw(tf -> restoreFunc(tf, baseBounds, getBaseTex(index)), null);
                setModified(index, false);
            }
        }

        if (appliesTo(canvas.getActiveLayerIndex())) {
            // The selection is cleared and redrawn reflected from selectionTex; with no selected
            // bounds it stays empty.
            canvas.selection.clear(null);
            if (oldSelectedBounds != null) {
                canvas.selection.draw(tf -> render(tf, oldSelectedBounds, center, selectionTex), null);
            }
            selectionModified = true;
        } else if (selectionModified) {
            restoreSelection();
        }
        assert canvas.integrity();
    }

    /**
     * Draws a quad over bounds with texture coordinates 0 to 1, under tf translated to centre,
     * scaled by -1 on one axis and translated back, which reflects about centre; the VAO is built
     * per call and disposed afterwards.
     */
    protected void render(Transform2D tf, Rectangle bounds, Vec2D center, Tex tex) {
        ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:tex2D.frag");
        VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                bounds, 0, 0, 1.0f, 1.0f);
        tf.translate(center);
        if (horizontal) {
            tf.scale(-1, 1);
        } else {
            tf.scale(1, -1);
        }
        tf.translate(center.reversed());
        vao.render(shader, tf, ShaderSampler.COLOR.binding(tex));
        vao.dispose();
    }

    @Override
    public boolean showEditOptions() {
        return true;
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        // The only option offered is the grid that picks which layers the edit applies to.
        return createApplyToGrid(gui);
    }
}
