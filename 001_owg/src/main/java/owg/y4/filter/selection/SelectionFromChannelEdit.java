/*
 * An undoable selection edit that redraws the selection from one channel of the active layer, with
 * a live option for which channel. It keeps the filter it came from and a clone. The option button
 * changes the clone, settingsChanged copies the clone back into the filter and redraws, and commit
 * draws once and deactivates. Drawing swaps the layer texture's swizzle and restores it
 * afterwards.
 */
package owg.y4.filter.selection;

import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.shader.ShaderSampler;
import owg.gl.shapes.Rectangles;
import owg.gl.texture.TexSwizzle;
import owg.y4.canvas.Canvas;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.undo.SelectionEdit;

public class SelectionFromChannelEdit extends SelectionEdit implements FilterEdit {

    /**
     * Receives copies of currentSettings, so the menu filter keeps the last chosen channel.
     */
    protected SelectionFromChannel originalSettings;
    /**
     * The clone that apply() and the option button read and write.
     */
    protected SelectionFromChannel currentSettings;
    
    public SelectionFromChannelEdit(Canvas canvas, SelectionFromChannel filter) {
        super(canvas);
        this.originalSettings = filter;
        this.currentSettings = filter.clone(SelectionFromChannel.class);
    }

    @Override
    protected Rectangle getEditRect() {
        return canvas.selection.getBounds();
    }

    @Override
    protected void clipRect(Rectangle rect) { }
    
    
    @Override
    public void commit() {
        apply();
        deactivate();
    }
    
    @Override
    protected void apply() {
        canvas.selection.draw(tf -> {
            final var layer = canvas.getActiveLayer();
            final var layerTex = layer.getTexture();
            final var swizzle = layerTex.getSwizzle();
            
            final var c = currentSettings.channel.mask;
            // All four outputs take the chosen channel, so tex2D.frag writes that single value
            // into every channel of the selection; the old swizzle was saved just above.
            layerTex.setSwizzle(new TexSwizzle(c, c, c, c)); 

            final var shader = workspace.shaders
                    .get("transform2DTex2D.vert:tex2D.frag");
            
            // The quad spans the layer's bounds at its location against the layer texture size.
            var vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW, 
                    layer.getBounds(), 
                    layer.getLocation(),
                    layerTex.size);
            
            vao.render(shader, tf,
                    ShaderSampler.COLOR.binding(layerTex)
                    );
            
            vao.dispose();
            
            // Without this restore the layer texture would keep showing one channel on every
            // output.
            layerTex.setSwizzle(swizzle);
            
        } , null);
    }

    @Override
    public String getName() {
        return SelectionFromChannel.NAME;
    }

    @Override
    public void settingsChanged() {
        // The copy happens before redrawing, so the filter holds the new choice even if the edit
        // is later dropped.
        originalSettings.copyFrom(currentSettings);
        apply();
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        final HRoot root = gui.root;
        HSizedGrid grid = new HSizedGrid(root, 2, 1);
        grid.add(new HText(root, "Channel"), 0, 0);
        // Setting the value updates the clone and redraws through settingsChanged; the shown value
        // is always read back from currentSettings.
        grid.add(new HEnumButton<SelectionFromChannel.Channel>(gui, SelectionFromChannel.Channel.ALPHA.toString()) {
            @Override protected void setValue(SelectionFromChannel.Channel value) {
                currentSettings.channel = value;
                settingsChanged();
            }
            @Override protected SelectionFromChannel.Channel getValue() { return currentSettings.channel; }
        }, 1, 0);
        return grid;
    }

}
