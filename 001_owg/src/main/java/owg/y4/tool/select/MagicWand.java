/*
 * Magic wand selection tool: holds the default fill settings, turns a click into a MagicWandEdit
 * handed to the canvas transaction, outlines the limit square over the canvas while the limit
 * applies, and builds the option controls. One createOptions routine serves both the tool's
 * defaults and a live edit's own settings copy. Two callbacks decide whether a change merely
 * reapplies the edit or recomputes its fill; for the tool's own panel both do nothing.
 * adjustParameter changes four of the settings in fixed steps, chosen by index.
 */
package owg.y4.tool.select;

import com.jogamp.opengl.util.GLBuffers;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.nio.FloatBuffer;

import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.misc.FillComparator;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class MagicWand extends SelectionToolImpl {
    /**
     * Default fill parameters. The option editors keep tolerance and opacity in 0..1, limit at
     * zero or more and feather in 0..255, but the fields themselves are not checked on assignment.
     */
    public static class Settings extends EditSettingsImpl {
        public FillComparator comparator = FillComparator.RGB;
        public float tolerance = 0;
        public int feather = 0;
        public float opacity = 1;
        /**
         * Half the side of the limit square in pixels: the fill area is 2 * limit + 1 pixels
         * across, centred on the clicked pixel, so 100 gives a 201 x 201 square.
         */
        public int limit = 100;
        public boolean limitEnabled = false;
        public boolean globalFill = false;
        public boolean sampleComposite = false;
    }

    /**
     * The tool's defaults; each MagicWandEdit works on a clone made when it is created, so later
     * changes here do not reach an edit already made.
     */
    public final Settings settings = new Settings();

    @Override
    public EditSettings getSettings() {
        return settings;
    }

    @Override
    protected Cursor getCursor(SelectionBlendMode mode) {
        return workspace.skin.cursors.get("wand_" + mode.name().toLowerCase());
    }

    @Override
    protected void doEdit(CanvasUndoManager.CanvasTransaction t, Canvas canvas, Vec2D localMouse, SelectionBlendMode mode) {
        // The wait cursor is shown before the edit is handed to the transaction, since building
        // the fill can take time.
        Y4.y4.canvas.setCursor(workspace.skin.cursors.wait);
        t.commit(new MagicWandEdit(canvas, this, localMouse, mode));
    }

    @Override
    public void render(CanvasGUI gui, Transform2D transform) {
        // The limit square is drawn only while the limit is enabled and the cursor is over the
        // canvas, and then only when nothing is selected or Control or Shift is held.
        if (settings.limitEnabled && gui.localMouse != null && (gui.canvas.selection.isEmpty()
                || workspace.keyboard.down(KeyEvent.VK_CONTROL) || workspace.keyboard.down(KeyEvent.VK_SHIFT))) {
            // Flooring snaps to the pixel under the cursor, and the +1.0 on the far edges makes
            // the outline enclose 2 * limit + 1 whole pixels, matching the edit's limit rectangle.
            // Example: limit 100 and mouse x 10.7 give mx 10, with x edges at -90 and 111.
            double mx = Math.floor(gui.localMouse.x), my = Math.floor(gui.localMouse.y);
            FloatBuffer data = GLBuffers.newDirectFloatBuffer(new float[] {
                    (float) (mx - settings.limit), (float) (my - settings.limit),
                    (float) (mx + settings.limit + 1.0), (float) (my - settings.limit),
                    (float) (mx + settings.limit + 1.0), (float) (my + settings.limit + 1.0),
                    (float) (mx - settings.limit), (float) (my + settings.limit + 1.0)
            });
            // A fresh buffer and vertex array are made on every frame this draws, and both are
            // disposed at the end of this block.
            VertexBufferObject vbo = new VertexBufferObject(workspace.gl, Float.BYTES * 8L,
                    data, BufferUsage.STREAM_DRAW);
            ShaderProgram shader = workspace.shaders.get("transform2DTex2D.vert:white.frag");
            VertexArrayObject vao = new VertexArrayObject(workspace.gl,
                    DrawCommand.drawArrays(PrimitiveType.LINE_LOOP, 0, 4),
                    new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 0, 0));
            // The line width goes back to 1 after drawing so later line rendering keeps its usual
            // width.
            workspace.gl.glLineWidth(2);
            vao.render(shader, transform);
            workspace.gl.glLineWidth(1);
            vao.dispose();
            vbo.dispose();
        }
    }

    @Override
    public HComponent createOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // Three columns (label, editor, toggle) and as many rows as getOptionsHeight; weight on
        // column 1 gives the editors the spare width. Both callbacks are empty because changing
        // the tool's defaults has no edit to reapply.
        HSizedGrid grid = new HSizedGrid(root, 3, getOptionsHeight());
        grid.xWeights[1] = 1;
        createOptions(gui, settings, grid, 0, () -> { }, () -> { });
        return grid;
    }

    /**
     * Must equal the number of rows createOptions adds (five); MagicWandEdit sizes its own options
     * grid from this.
     */
    public int getOptionsHeight() {
        return 5;
    }

    /**
     * Creates the settings controls.
     * @param gui       GUI.
     * @param settings  Magic wand settings. These may be editing settings, or the tool's default settings.
     * @param grid      Grid to add to.
     * @param y         Starting row.
     * @return The next free row, after this function returns.
     */
    public int createOptions(BastardGUI gui, Settings settings, HSizedGrid grid, int y,
                             Runnable opacityApplyFunc, Runnable applyFunc) {
        // opacityApplyFunc runs for opacity and feather, which only change how an existing mask is
        // drawn; applyFunc runs for every setting that changes which pixels get filled, so a live
        // edit can recompute its fill only when needed.
        HRoot root = gui.root;

        grid.add(new HText(root, "Mode"), 0, y);
        grid.add(new HEnumButton<FillComparator>(gui, FillComparator.RGBA.toString()) {
            @Override
            protected void setValue(FillComparator value) {
                settings.comparator = value;
                applyFunc.run();
            }

            @Override
            protected FillComparator getValue() {
                return settings.comparator;
            }
        }, 1, y);

        HIcon[] sampleIcons = new HIcon[] {
                gui.workspace.skin.icon("layerOn"),
                gui.workspace.skin.icon("composite"),
        };

        // Shows the composite icon while sampling the whole image and the layer icon otherwise;
        // setChecked accepts every change and returns true.
        grid.add(new HToggleButton(root, sampleIcons[0], 4, 4) {
            @Override
            public String getDescription() {
                return "Enable composite mode to fill based on the complete image, disable to use the active layer only.";
            }

            @Override
            public boolean setChecked(boolean checked) {
                settings.sampleComposite = checked;
                applyFunc.run();
                return true;
            }

            @Override
            public boolean isChecked() {
                return settings.sampleComposite;
            }

            @Override
            public HIcon getIcon() {
                return sampleIcons[isChecked() ? 1 : 0];
            }
        }, 2, y);

        y++;

        grid.add(new HText(root, "Tolerance"), 0, y);
        grid.add(new HNumberEditor(gui, 0.0, 0.01, "0.00") {
            @Override
            public void setValue(double value) {
                // Typed values outside the range are clamped: 1.4 stores 1.0 and -0.2 stores 0.0.
                settings.tolerance = Clamp.clamp((float) value, 0.0f, 1.0f);
                applyFunc.run();
            }

            @Override
            public double getValue() {
                return settings.tolerance;
            }
        }, 1, y);

        HIcon[] globalIcons = new HIcon[] {
                gui.workspace.skin.icon("globalOff"),
                gui.workspace.skin.icon("globalOn"),
        };

        grid.add(new HToggleButton(root, globalIcons[0], 4, 4) {
            @Override
            public String getDescription() {
                return "Enable global fill mode to fill across discontinuities, disable for contiguous fill mode.";
            }

            @Override
            public boolean setChecked(boolean checked) {
                settings.globalFill = checked;
                applyFunc.run();
                return true;
            }

            @Override
            public boolean isChecked() {
                return settings.globalFill;
            }

            @Override
            public HIcon getIcon() {
                return globalIcons[isChecked() ? 1 : 0];
            }
        }, 2, y);

        y++;

        grid.add(new HText(root, "Opacity"), 0, y);
        // Spans two columns because this row has no toggle.
        grid.add(new HNumberEditor(gui, 1.0, 0.01, "0.00") {
            @Override
            public void setValue(double value) {
                settings.opacity = Clamp.clamp((float) value, 0.0f, 1.0f);
                opacityApplyFunc.run();
            }

            @Override
            public double getValue() {
                return settings.opacity;
            }
        }, 1, y, 2, 1);

        y++;

        grid.add(new HText(root, "Limit"), 0, y);
        grid.add(new HNumberEditor(gui, 100.0, 5.0, "####0") {
            @Override
            public boolean isEnabled() {
                return settings.limitEnabled;
            }

            @Override
            public void setValue(double value) {
                // Negative input becomes 0, a single-pixel area. The callback is skipped while the
                // limit is disabled, since the limit has no effect then.
                settings.limit = Math.max(0, (int) value);
                if (settings.limitEnabled)
                    applyFunc.run();
            }

            @Override
            public double getValue() {
                return settings.limit;
            }
        }, 1, y);

        HIcon[] limitIcons = new HIcon[] {
                gui.workspace.skin.icon("limitOff"),
                gui.workspace.skin.icon("limitOn"),
        };

        grid.add(new HToggleButton(root, sampleIcons[0], 4, 4) {
            @Override
            public String getDescription() {
                return "Enable to only fill within the limit distance.";
            }

            @Override
            public boolean setChecked(boolean checked) {
                settings.limitEnabled = checked;
                applyFunc.run();
                return true;
            }

            @Override
            public boolean isChecked() {
                return settings.limitEnabled;
            }

            @Override
            public HIcon getIcon() {
                return limitIcons[isChecked() ? 1 : 0];
            }
        }, 2, y);

        y++;

        grid.add(new HText(root, "Feather"), 0, y);
        grid.add(new HNumberEditor(gui, 0.0, 1.0, "##0") {
            @Override
            public void setValue(double value) {
                // The cast truncates, so 3.7 becomes 3, and the result is then clamped to 0..255.
                settings.feather = Clamp.clampC((int) value, 0, 255);
                opacityApplyFunc.run();
            }

            @Override
            public double getValue() {
                return settings.feather;
            }
        }, 1, y, 2, 1);

        // Five rows were added, so the next free row is the starting y plus 5.
        y++;
        return y;
    }

    @Override
    public boolean adjustParameter(int parameter, int steps) {
        // Indices 0 to 3 select tolerance, opacity, limit and feather; any other index changes
        // nothing and returns false.
        switch (parameter) {
            case 0: // Tolerance.
                // Tolerance and opacity move in tenths and snap to the nearest tenth, then clamp
                // to 0..1. Example: 0.23 with steps 1 gives round(2.3 + 1) = 3, so 0.3.
                settings.tolerance = Clamp.clamp(Math.round(settings.tolerance * 10 + steps) / 10.0f, 0.0f, 1.0f);
                break;
            case 1: // Opacity.
                settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10.0f, 0.0f, 1.0f);
                break;
            case 2: // Limit.
                settings.limit = Math.max(0, settings.limit + steps);
                break;
            case 3: // Feather.
                settings.feather = Clamp.clampC(settings.feather + steps, 0, 255);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Magic Wand Select";
    }

    @Override
    public double getToolOrder() {
        return 8;
    }
}
