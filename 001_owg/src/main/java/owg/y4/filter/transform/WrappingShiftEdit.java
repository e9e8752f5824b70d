/*
 * Edits one or more canvas layers by shifting their content by an offset, entered either in pixels
 * or as a fraction of the edited area. The options grid writes into currentSettings, records which
 * unit drove the change, and calls settingsChanged. That method derives the other unit, copies the
 * result into the settings object passed in, then calls restore and apply. Each per-layer apply
 * renders the layer's base texture through a shader that receives the edit bounds and the pixel
 * shift, masked by the selection when masking is on.
 */
package owg.y4.filter.transform;

import java.awt.Dimension;
import java.awt.Rectangle;

import owg.bastardgui.HComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.gl.BufferUsage;
import owg.gl.VertexArrayObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shapes.Rectangles;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;
import owg.y4.filter.FilterEdit;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.GPUMultiLayerEdit;
import owg.y4.undo.MultiLayerEdit;

public class WrappingShiftEdit extends GPUMultiLayerEdit implements FilterEdit {
    /**
     * Working copy changed by the editors; originalSettings is the caller's object and receives
     * each change through copyFrom in settingsChanged.
     */
    protected WrappingShift currentSettings;
    protected WrappingShift originalSettings;

    public WrappingShiftEdit(Canvas canvas, WrappingShift settings) {
        super(canvas);
        originalSettings = settings;
        // Cloning keeps the editors from writing into the caller's settings except through the
        // copy in settingsChanged.
        currentSettings = settings.clone(WrappingShift.class);
    }

    @Override
    public HComponent createEditOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // Three columns (row label, X, Y) and four rows: headers, pixel shift, fractional shift,
        // and the apply-to controls spanning all three columns.
        HSizedGrid grid = new HSizedGrid(root, 3, 4);

        grid.xSpacing = gui.skin().scale(2);
        // Only the two value columns take extra width; the label column keeps its natural size.
        grid.xWeights[1] = 1;
        grid.xWeights[2] = 1;

        int y = 0;
        {
            grid.add(new HText(root, "X"), 1, 0);
            grid.add(new HText(root, "Y"), 2, 0);
            y += 1;
        }
        {
            grid.add(new HText(root, "Px") {
                @Override
                public int getPresentation() {
                    // The label of whichever unit drives the shift gets presentation 0 and the
                    // other gets 2, so the two rows always show opposite states.
                    return currentSettings.fractDominant ? 0 : 2;
                }
            }, 0, y);
            grid.add(new HNumberEditor(gui, 0.0, 1, "#####") {
                @Override
                public void setValue(double value) {
                    currentSettings.pixelShift = new Vec2D(value, currentSettings.pixelShift.y);
                    // Marks pixels as the source, so settingsChanged recomputes fractShift from
                    // this value instead of overwriting it.
                    currentSettings.fractDominant = false;
                    settingsChanged();
                }

                @Override
                public double getValue() {
                    return currentSettings.pixelShift.x;
                }
            }, 1, y);
            grid.add(new HNumberEditor(gui, 0.0, 1, "#####") {
                @Override
                public void setValue(double value) {
                    currentSettings.pixelShift = new Vec2D(currentSettings.pixelShift.x, value);
                    currentSettings.fractDominant = false;
                    settingsChanged();
                }

                @Override
                public double getValue() {
                    return currentSettings.pixelShift.y;
                }
            }, 2, y);
            y += 1;
        }
        {
            grid.add(new HText(root, "Sz*") {
                @Override
                public int getPresentation() {
                    return currentSettings.fractDominant ? 2 : 0;
                }
            }, 0, y);
            grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.###") {
                @Override
                public void setValue(double value) {
                    currentSettings.fractShift = new Vec2D(value, currentSettings.fractShift.y);
                    // Marks the fraction as the source, so settingsChanged derives pixelShift from
                    // the size of the edit area.
                    currentSettings.fractDominant = true;
                    settingsChanged();
                }

                @Override
                public double getValue() {
                    return currentSettings.fractShift.x;
                }
            }, 1, y);
            grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.###") {
                @Override
                public void setValue(double value) {
                    currentSettings.fractShift = new Vec2D(currentSettings.fractShift.x, value);
                    currentSettings.fractDominant = true;
                    settingsChanged();
                }

                @Override
                public double getValue() {
                    return currentSettings.fractShift.y;
                }
            }, 2, y);
            y += 1;
        }
        {
            // Changing which layers the edit covers reruns the same recompute, restore and apply
            // path.
            HSizedGrid applyToGrid = createApplyToGrid(gui, () -> settingsChanged());
            grid.add(applyToGrid, 0, y, 3, 1);
            y += 1;
        }
        return grid;
    }

    @Override
    public MultiLayerEdit.MultiLayerEditSettings getSettings() {
        return currentSettings;
    }


    @Override
    public void settingsChanged() {
        // The reference size is the selection bounds only when masking is on and selection bounds
        // exist; otherwise it is the whole canvas.
        Dimension size = currentSettings.selectionMasking && selectedBounds != null ? selectedBounds.getSize() : canvas.getSize();
        if (currentSettings.fractDominant) {
            // Example: a 200x100 area with fractShift (0.25, 0.5) gives pixelShift (50, 50); going
            // the other way, pixelShift (50, 50) gives fractShift (0.25, 0.5).
            currentSettings.pixelShift = new Vec2D(
                    size.width * currentSettings.fractShift.x,
                    size.height * currentSettings.fractShift.y
            );
        } else {
            currentSettings.fractShift = new Vec2D(
                    currentSettings.pixelShift.x / size.width,
                    currentSettings.pixelShift.y / size.height
            );
        }
        // The caller's settings are updated before the layers are re-rendered, so they match what
        // is shown.
        originalSettings.copyFrom(currentSettings);
        restore();
        apply();
    }

    @Override
    protected void apply(int layerIndex) {
        Layer
                layer = canvas.layers.get(layerIndex);
        layer.draw(transform -> {
            ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:filter/wrappingShift.frag");
            // Edit bounds are the selection rectangle when masking is active for this layer, and
            // the layer's own bounds otherwise.
            Rectangle
                    s = getSelectionMasking(layerIndex) ? selectedBounds : layer.getBounds();
            // A new quad is built for each draw with STREAM_DRAW usage and disposed after one
            // render. It covers the base texture bounds, with coordinates for both the base
            // texture and the selection texture.
            VertexArrayObject vao = Rectangles.build(gl, BufferUsage.STREAM_DRAW,
                    baseTexBounds[layerIndex], baseTexBounds[layerIndex].getLocation(), baseTex[layerIndex].size,
                    canvas.selection.getLocation(), canvas.selection.getTexture().size);
            // Without masking, the empty selection mask texture is bound, so the shader always
            // receives an alpha sampler.
            vao.render(shader, transform,
                    ShaderUniform.float4("editBounds", s.x, s.y, s.width, s.height),
                    ShaderUniform.float2("shift", currentSettings.pixelShift.xf(), currentSettings.pixelShift.yf()),
                    ShaderUniform.float4("colorTexBounds", baseTexBounds[layerIndex].x, baseTexBounds[layerIndex].y, baseTexBounds[layerIndex].width, baseTexBounds[layerIndex].height),
                    ShaderSampler.COLOR.binding(baseTex[layerIndex]),
                    ShaderSampler.ALPHA.binding(getSelectionMasking(layerIndex) ? canvas.selection.getTexture() : canvas.man.emptySelectionMaskTex)
            );
            vao.dispose();
        }, baseTexBounds[layerIndex]);
    }

    @Override
    public String getName() {
        // The display name comes from the settings' toString, so it follows the current values.
        return currentSettings.toString();
    }
}
