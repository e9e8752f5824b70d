/*
 * Exposes one mutable Settings object through getSettings, builds an options panel whose editors
 * read and write its fields directly, and lets adjustParameter nudge three of those fields by step
 * counts. The panel is built in two parts: the shared overload adds the feather, antialias and
 * opacity rows, then the tool adds snap radius, edge training and path cooling rows. Editors clamp
 * each value to the constant ranges declared at the top, and the training and cooling editors are
 * enabled only while their checkbox is on. doEdit commits a MagneticLassoEdit that receives this
 * tool, so the edit can reach the same settings.
 */
package owg.y4.tool.select;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.undo.CanvasUndoManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

/** Lasso selection tool that snaps the selection path to nearby edges. */
public class MagneticLasso extends SelectionToolImpl {

    /**
     * Snap radius is clamped to 0..MAX_SNAP_RADIUS both by its editor and by adjustParameter.
     */
    public static final int DEFAULT_SNAP_RADIUS = 3;
    public static final int MAX_SNAP_RADIUS = 9;

    /**
     * The sample count editor clamps to 4..256. It steps by 5 from a default of 32.
     */
    public static final int MIN_TRAINING_SAMPLE_COUNT = 4;
    public static final int DEFAULT_TRAINING_SAMPLE_COUNT = 32;
    public static final int MAX_TRAINING_SAMPLE_COUNT = 256;

    /**
     * The edge offset editor clamps to 0..MAX_EDGE_OFFSET, so an offset of zero is allowed.
     */
    public static final int DEFAULT_EDGE_OFFSET = 3;
    public static final int MAX_EDGE_OFFSET = 8;

    /**
     * The edge size editor clamps to 1..MAX_EDGE_SIZE, so unlike the offset the size can never be
     * zero.
     */
    public static final int DEFAULT_EDGE_SIZE = 4;
    public static final int MAX_EDGE_SIZE = 8;

    /**
     * The threshold and delay limits are applied with the double clamp, so fractional values
     * survive. The DEFAULT_ values are passed only as the editors' default argument.
     */
    public static final double MIN_COOLING_THRESHOLD = 0;
    public static final double DEFAULT_COOLING_THRESHOLD = 4.5;
    public static final double MAX_COOLING_THRESHOLD = 9;

    /**
     * Delay has a lower bound of 1, so the delay editor cannot set a delay below 1.
     */
    public static final double MIN_COOLING_DELAY = 1;
    public static final double DEFAULT_COOLING_DELAY = 4.5;
    public static final double MAX_COOLING_DELAY = 9;

    /**
     * Fields are plain public values mutated in place. The ranges hold only for writes that go
     * through the editors or adjustParameter.
     */
    public static class Settings extends EditSettingsImpl {

        /** the maximum distance to search for a good target point away from the cursor */
        public int snapRadius = DEFAULT_SNAP_RADIUS;

        /** the feathering amount */
        public int feather = 0;

        /**
         * Opacity is kept within 0..1 by both of its write paths.
         */
        public boolean antialias = true;
        public float opacity = 1;

        /** adaptive edge detection based on the existing path */
        public boolean edgeTraining = false;

        /** the number of previous point samples along the path to use for edge training */
        public int trainingSampleCount = DEFAULT_TRAINING_SAMPLE_COUNT;

        /** the minimum sampling offset sideways from an edge */
        public int edgeOffset = DEFAULT_EDGE_OFFSET;

        /** the size of the sampling area around an edge */
        public int edgeSize = DEFAULT_EDGE_SIZE;

        /** automatically freeze stable path segments */
        public boolean pathCooling = true;

        /** the minimum stability required for a path point to be included when freezing a segment */
        public double coolingThreshold = 3.0;

        /** the delay between a point reaching the threshold and triggering a freeze */
        public double coolingDelay = 3.0;

    }

    /**
     * Final and shared. The anonymous editors capture this exact instance, and getSettings returns
     * it, so every change is immediately visible to anything holding the settings.
     */
    public final Settings settings = new Settings();

    @Override
    public EditSettings getSettings() {
        return settings;
    }

    @Override
    public HComponent createOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // Three columns: label, value and an extra cell. Rows are the 8 tool rows added below plus
        // the rows from the shared overload.
        HSizedGrid grid = new HSizedGrid(root, 3, 8 + getOptionsHeight());
        // Only the value column takes extra width.
        grid.xWeights[1] = 1;

        int y = 0;
        // toolOptions is true so the antialias toggle is included. The edit action is empty
        // because these editors already write the live settings.
        y = createOptions(gui, settings, grid, y, true, () -> {
            // no-op
        });

        grid.add(new HText(root, "Snap Radius"), 0, y);
        grid.add(new HNumberEditor(gui, 0D, 1, "0") {
            @Override
            public String getDescription() {
                return "The maximum distance to search for a good target point away from the cursor";
            }

            @Override
            public void setValue(double value) {
                // The cast truncates before clamping, e.g. 12.7 becomes 12, then clamps to 9.
                settings.snapRadius = Clamp.clampC((int) value, 0, MAX_SNAP_RADIUS);
            }

            @Override
            public double getValue() {
                return settings.snapRadius;
            }
        }, 1, y, 2, 1);
        y++;


        // Spans all three columns, since a checkbox needs no separate label cell.
        grid.add(new HCheckButton(root, "Edge Training") {
            @Override
            public String getDescription() {
                return "Adaptive edge detection based on the existing path";
            }

            @Override
            public boolean setChecked(boolean checked) {
                settings.edgeTraining = checked;
                return true;
            }

            @Override
            public boolean isChecked() {
                return settings.edgeTraining;
            }
        }, 0, y, 3, 1);
        y++;

        grid.add(new HText(root, "Sample Count"), 0, y);
        grid.add(new HNumberEditor(gui, (double) DEFAULT_TRAINING_SAMPLE_COUNT, 5, "##0") {
            @Override
            public boolean isEnabled() {
                return settings.edgeTraining;
            }

            @Override
            public String getDescription() {
                return "The number of previous point samples along the path to use for edge training";
            }

            @Override
            public void setValue(double value) {
                // Values below the minimum are raised, e.g. 2 becomes 4 and 300 becomes 256.
                settings.trainingSampleCount = Clamp.clampC((int) value, MIN_TRAINING_SAMPLE_COUNT, MAX_TRAINING_SAMPLE_COUNT);
            }

            @Override
            public double getValue() {
                return settings.trainingSampleCount;
            }
        }, 1, y, 2, 1);
        y++;

        grid.add(new HText(root, "Edge Offset"), 0, y);
        grid.add(new HNumberEditor(gui, (double) DEFAULT_EDGE_OFFSET, 1, "0") {
            @Override
            public boolean isEnabled() {
                return settings.edgeTraining;
            }

            @Override
            public String getDescription() {
                return "The minimum sampling offset sideways from an edge";
            }

            @Override
            public void setValue(double value) {
                settings.edgeOffset = Clamp.clampC((int) value, 0, MAX_EDGE_OFFSET);
            }

            @Override
            public double getValue() {
                return settings.edgeOffset;
            }
        }, 1, y, 2, 1);
        y++;

        grid.add(new HText(root, "Edge Size"), 0, y);
        grid.add(new HNumberEditor(gui, (double) DEFAULT_EDGE_SIZE, 1, "0") {
            @Override
            public boolean isEnabled() {
                return settings.edgeTraining;
            }

            @Override
            public String getDescription() {
                return "The size of the sampling area around an edge";
            }

            @Override
            public void setValue(double value) {
                // The lower bound is 1, not 0 as for the offset.
                settings.edgeSize = Clamp.clampC((int) value, 1, MAX_EDGE_SIZE);
            }

            @Override
            public double getValue() {
                return settings.edgeSize;
            }
        }, 1, y, 2, 1);
        y++;


        grid.add(new HCheckButton(root, "Path Cooling") {
            @Override
            public String getDescription() {
                return "Automatically freeze stable path segments";
            }

            @Override
            public boolean setChecked(boolean checked) {
                settings.pathCooling = checked;
                return true;
            }

            @Override
            public boolean isChecked() {
                return settings.pathCooling;
            }
        }, 0, y, 3, 1);
        y++;

        grid.add(new HText(root, "Threshold"), 0, y);
        grid.add(new HNumberEditor(gui, DEFAULT_COOLING_THRESHOLD, 1, "#0.0") {
            @Override
            public boolean isEnabled() {
                return settings.pathCooling;
            }

            @Override
            public String getDescription() {
                return "The minimum stability required for a path point to be included when freezing a segment";
            }

            @Override
            public void setValue(double value) {
                // No integer cast here, e.g. 9.5 clamps to 9.0 and 3.7 stays 3.7.
                settings.coolingThreshold = Clamp.clamp(value, MIN_COOLING_THRESHOLD, MAX_COOLING_THRESHOLD);
            }

            @Override
            public double getValue() {
                return settings.coolingThreshold;
            }
        }, 1, y, 2, 1);
        y++;

        grid.add(new HText(root, "Delay"), 0, y);
        grid.add(new HNumberEditor(gui, DEFAULT_COOLING_DELAY, 1, "#0.0") {
            @Override
            public boolean isEnabled() {
                return settings.pathCooling;
            }

            @Override
            public String getDescription() {
                return "The delay between a point reaching the threshold and triggering a freeze";
            }

            @Override
            public void setValue(double value) {
                settings.coolingDelay = Clamp.clamp(value, MIN_COOLING_DELAY, MAX_COOLING_DELAY);
            }

            @Override
            public double getValue() {
                return settings.coolingDelay;
            }
        }, 1, y, 2, 1);
        y++;
        return grid;
    }

    /** Number of grid rows added by the shared options. */
    public int getOptionsHeight() {
        // This must equal the rows the shared overload adds (feather and opacity), or the grid
        // sized in createOptions(gui) would be off.
        return 2;
    }

    /** Adds the feather, antialias and opacity options to the grid and returns the next free row. */
    public int createOptions(BastardGUI gui, Settings settings, HSizedGrid grid, int y, boolean toolOptions,
            Runnable editAction) {
        // The root comes from the grid rather than the gui, so the grid passed in decides the
        // component tree.
        HRoot root = grid.root;
        grid.add(new HText(root, "Feather"), 0, y);
        // The value spans one column when toolOptions is set, leaving column 2 free for the
        // antialias toggle, and two columns otherwise.
        grid.add(new HNumberEditor(gui, 0D, 1, "##0") {
            @Override
            public void setValue(double value) {
                // editAction runs after every write so a caller can react to the change. The
                // tool's own panel passes a no-op.
                settings.feather = Clamp.clampC((int) value, 0, 255);
                editAction.run();
            }

            @Override
            public double getValue() {
                return settings.feather;
            }
        }, 1, y, toolOptions ? 1 : 2, 1);
        if (toolOptions) {
            // The icon at index 0 is shown when antialias is off and index 1 when it is on, as
            // chosen by getIcon. workspace comes from the superclass.
            HIcon[] antialiasIcons = {workspace.skin.icon("pixellated"), workspace.skin.icon("antialiased")};
            grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
                @Override
                public String getDescription() {
                    return "Toggle smooth diagonals. Disable for pixel art.";
                }

                @Override
                public boolean setChecked(boolean checked) {
                    settings.antialias = checked;
                    editAction.run();
                    return true;
                }

                @Override
                public boolean isChecked() {
                    return settings.antialias;
                }

                @Override
                public HIcon getIcon() {
                    return antialiasIcons[settings.antialias ? 1 : 0];
                }
            }, 2, y, 1, 1);
        }
        // The feather row ends here whether or not the toggle was added.
        y++;

        grid.add(new HText(root, "Opacity"), 0, y);
        grid.add(new HNumberEditor(gui, 1D, 0.01, "0.00") {
            @Override
            public void setValue(double value) {
                // The editor's double is narrowed to float before clamping into 0..1.
                settings.opacity = Clamp.clamp((float) value, 0f, 1f);
                editAction.run();
            }

            @Override
            public double getValue() {
                return settings.opacity;
            }
        }, 1, y, 2, 1);
        y++;
        // Returns the next free row, always two past the input, e.g. 0 becomes 2.
        return y;
    }

    @Override
    protected void doEdit(CanvasUndoManager.CanvasTransaction t, Canvas canvas, Vec2D localMouse, SelectionBlendMode mode) {
        // The edit gets the tool itself, the canvas, the local mouse position and the blend mode,
        // and is committed to the given transaction.
        t.commit(new MagneticLassoEdit(canvas, this, localMouse, mode));
    }


    @Override
    public boolean adjustParameter(int parameter, int steps) {
        // Index 0 is feather, 1 is opacity and 2 is snap radius. Each case reuses the clamp ranges
        // of the matching editor.
        switch(parameter) {
            case 0: // Feather
                settings.feather = Clamp.clampC(settings.feather + steps, 0, 255);
                return true;
            case 1: // Opacity
                // Opacity moves in tenths and snaps to the nearest tenth, e.g. 0.47 with +1 step
                // gives round(5.7)=6, which is 0.6, and 0.95 with +1 step gives 1.05, which clamps
                // to 1.
                settings.opacity = Clamp.clamp (Math.round(settings.opacity * 10f + steps) / 10f, 0f, 1f);
                return true;
            case 2: // Snap Radius
                settings.snapRadius = Clamp.clampC(settings.snapRadius + steps, 0, MAX_SNAP_RADIUS);
                return true;
            default:
                // ignore
                break;
        }
        // Any other index is not handled and reports false.
        return false;
    }

    @Override
    public double getToolOrder() {
        // A fixed sort key the superclass uses to order this tool among others.
        return 12;
    }

    @Override
    public String toString() {
        return "Magnetic Lasso";
    }

}
