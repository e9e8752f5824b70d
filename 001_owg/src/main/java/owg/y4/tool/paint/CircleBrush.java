/*
 * Implements a round brush tool whose state lives in one Settings object. On each update it either
 * hands control to the dropper while Ctrl (key code 17) is held, or commits a CircleBrushEdit
 * inside an undo transaction when the left or right button is pressed. The same settings drive a
 * circle outline drawn over the canvas at the mouse and a filled-disc sample drawn in the options
 * panel. The panel's editors, blend mode buttons and adjustParameter all write straight into those
 * fields.
 */
package owg.y4.tool.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import lombok.SneakyThrows;
import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HToggleButton;
import owg.gl.PrimitiveType;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderProgram;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Clamp;
import owg.util.math.Trig;
import owg.util.math.Vec2D;
import owg.y4.blendmodes.BlendModeID;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HBlendModeButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.workspace.Workspace;
import owg.y4.tool.ToolImpl;
import owg.y4.tool.ToolManager;
import owg.y4.undo.EditSettings;
import owg.y4.undo.EditSettingsImpl;

public class CircleBrush extends ToolImpl {

    /**
     * Starting value of step, and the default for the Step editor; in the options preview, step
     * times the diameter gives the pixel spacing of the trailing outlines.
     */
    public static final float DEFAULT_STEP = 0.15f;
    /**
     * The size editor and adjustParameter both clamp size to this range.
     */
    public static final float MIN_SIZE = 1, MAX_SIZE = 256;

    /**
     * The options widgets and adjustParameter write to these fields, and CircleBrushEdit receives
     * the tool that owns them; opacity, softness and step are clamped to 0..1 wherever the shown
     * code sets them.
     */
    public static class Settings extends EditSettingsImpl {
        public boolean antialiasing = false;
        public float softness = 0;
        public float opacity = 1;
        public boolean varyOpacity = false;
        public float size = MIN_SIZE;
        public boolean varySize = true;
        public float step = DEFAULT_STEP;
        /**
         * One blend mode per mouse button; each is edited by its own HBlendModeButton in
         * createOptions.
         */
        public BlendModeID lmbBM = CoreBlendModes.SRC_OVER.id(), rmbBM = CoreBlendModes.SRC_OVER.id();
    }

    /**
     * The workspace supplies the keyboard, mouse, cursor, status bar and skin used below; the
     * dropper handles picking while Ctrl is held.
     */
    public final Workspace workspace = require(Workspace.class);
    public final Palette palette = require(Palette.class);
    public final Dropper dropper = require(Dropper.class);

    /**
     * Returned by getSettings and edited in place by the options panel.
     */
    public final Settings settings = new Settings();

    @Override
    public EditSettings getSettings() {
        return settings;
    }

    @Override
    protected boolean hasCtrlDropper() {
        return true;
    }

    @Override
    @SneakyThrows
    public void update(CanvasGUI canvasGUI, Canvas canvas, Vec2D localMouse) {
        // 17 is the Ctrl key code; mouse buttons 1 and 3 are left and right
        if(workspace.keyboard.down(17)) dropper.update(canvasGUI, localMouse);
        else {
            // The status bar and pencil cursor are only set when the dropper is not active, so the
            // dropper keeps control of them while Ctrl is down.
            workspace.statusBar.cursor(canvasGUI, localMouse);
            workspace.cursor = workspace.skin.cursors.get("pencil");

            // Because of the else-if, only button 1 commits when both buttons report a press in
            // the same update.
            if(workspace.mouse.pressed(1)) {
                // The transaction is opened with try-with-resources so it is closed even if
                // building the edit throws; @SneakyThrows lets checked exceptions from here pass
                // without being declared.
                try (var t = canvas.undoMan.openTransaction()) {
                    t.commit(new CircleBrushEdit(canvas, this, localMouse, 1));
                }
            } else if(workspace.mouse.pressed(3)) {
                try (var t = canvas.undoMan.openTransaction()) {
                    t.commit(new CircleBrushEdit(canvas, this, localMouse, 3));
                }
            }
        }
    }

    /**
     * Draws the brush outline in canvas coordinates. It returns early when there is no mouse
     * position or the on-screen diameter is 2 pixels or less.
     */
    public static void renderPreview(CanvasGUI gui, Transform2D transform, double diameter, boolean fractionalMetrics) {
        if (gui.localMouse == null) return;

        // vd is the diameter in screen pixels: size 2 at scale 1 gives 2 and draws nothing, while
        // at scale 2 it gives 4 and draws.
        double mx, my, vd = diameter * gui.getScale();
        if (vd <= 2.0) return;

        if (fractionalMetrics) {
            mx = gui.localMouse.x;
            my = gui.localMouse.y;
        } else {
            // Without fractional metrics the centre snaps to the pixel grid: even diameters sit on
            // pixel corners and odd ones on pixel centres. For mouse x 4.7, diameter 4 gives 5 and
            // diameter 3 gives 4.5.
            if (diameter % 2.0 < 1.0) {
                mx = Math.round(gui.localMouse.x);
                my = Math.round(gui.localMouse.y);
            } else {
                mx = Math.floor(gui.localMouse.x) + 0.5;
                my = Math.floor(gui.localMouse.y) + 0.5;
            }
        }
        // The vertex count grows with screen size and is always a multiple of 4: vd 31 gives 8,
        // and vd 64 gives 16.
        int n = 4 * (int) (vd / 32.0) + 8;

        ModelBuilder2F circle = new ModelBuilder2F(PrimitiveType.LINE_LOOP, n);
        for (int i = 0; i < n; i++) {
            // The angle is in degrees, a full turn split evenly over n vertices; y is subtracted
            // so the points run counterclockwise on screen.
            double a = i * 360.0 / n;
            circle.vertex(mx + diameter * Trig.cos(a) / 2.0, my - diameter * Trig.sin(a) / 2.0);
        }

        ShaderProgram shader = gui.workspace.shaders.get("transform2DTex2D.vert:white.frag");

        // The line width is reset to 1 after rendering so the wider line does not leak into later
        // drawing.
        gui.workspace.gl.glLineWidth(2.0f);
        circle.render(shader, transform);
        gui.workspace.gl.glLineWidth(1.0f);
    }

    @Override
    public void render(CanvasGUI gui, Transform2D transform) {
        // No outline is drawn while Ctrl is held, matching dropper mode in update; the
        // antialiasing setting is passed as fractionalMetrics, so an antialiased brush follows the
        // exact mouse position.
        if (!workspace.keyboard.down(17)) {
            boolean antialiasing = settings.antialiasing;
            renderPreview(gui, transform, settings.size, antialiasing);
        }
    }

    /**
     * Paints the options sample on a white background: up to four trailing outlines spaced by
     * pixelStep, then the filled disc with its softness gradient. It casts g to AWTGraphics, so it
     * needs that implementation.
     */
    public static void renderPreview(HGraphics g, Rectangle bounds, float size, float opacity, boolean antialiasing, float softness, float step) {
        g.setColor(() -> Color.WHITE);
        g.fillRect(0, 0, bounds.width, bounds.height);

        int diameter = (int) size;
        // dd is 0.5 for even diameters and 1 for odd ones; the shifted center is used only by the
        // gradient paints.
        float dd = 0.5f + 0.5f * (diameter % 2);
        var center = new Point2D.Float(bounds.height / 2 - dd, bounds.height / 2 - dd);
        float radius = size / 2.0f, alpha = opacity;

        var ag = (AWTGraphics) g;
        ag.g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

        // pixelStep is at least 1: size 20 with step 0.15 gives 3, and size 4 gives max(1, 0.6) =
        // 1.
        float pixelStep = Math.max(1, diameter * step);

        for (int i = 0, x = (int) (bounds.height / 2 - radius + pixelStep); i < 4 && x < bounds.width; i++) {
            // Earlier (left) outlines are darker. With opacity 1 and pixelStep 3, i=0 gives
            // 1-12/64 = 0.8125 and i=3 gives about 0.953. Capping pixelStep at 8 keeps v at 0.5 or
            // more, inside Color's 0..1 range.
            float v = 1.0f - alpha * (4 - i) * Math.min(pixelStep, 8.0f) / 64.0f;
            ag.g.setColor(new Color(v, v, v));
            ag.g.drawOval(x, (int) (bounds.height / 2 - radius), diameter - 1, diameter - 1);
            x += pixelStep;
        }

        // Opacity is shown as grey on white: opacity 1 is black and opacity 0 is white.
        Color col = new Color(1.0f - alpha, 1.0f - alpha, 1.0f - alpha);

        // Softness sets where the fade starts. With softness 0 the disc is a flat colour; with
        // 0.25 it is solid out to 75% of the radius and then fades to white; with 1 it fades from
        // the centre.
        float min = 1.0f - softness;

        if (min >= 1.0f) ag.g.setColor(col);
        else if (min <= 0.0f) {
            var p = new RadialGradientPaint(center, radius, new float[]{0.0f, 1.0f}, new Color[]{col, Color.WHITE});
            ag.g.setPaint(p);
        } else {
            var p = new RadialGradientPaint(center, radius, new float[]{0.0f, min, 1.0f}, new Color[]{col, col, Color.WHITE});
            ag.g.setPaint(p);
        }

        // Without antialiasing the disc is drawn one scanline at a time from the circle equation.
        // For diameter 4 (radius 2), row 0 gives sliceR 0.82, so 2 pixels, and row 1 gives 1.44,
        // so 4 pixels.
        if (!antialiasing) for (int dy = 0, y = (int) (bounds.height / 2 - radius); dy < diameter; dy++, y++) {
            double sliceR = radius * Math.sqrt(1.0 - Math.pow((dy + 0.5 - radius) / radius, 2.0)) + -0.5 + 0.5 * (diameter % 2);
            g.drawLine(bounds.height / 2 - (int) sliceR - 1, y, bounds.height / 2 + (int) sliceR - (diameter % 2), y);
        }
        else
            ag.g.fillOval((int) (bounds.height / 2 - radius), (int) (bounds.height / 2 - radius), diameter, diameter);
    }

    @Override
    public HComponent createOptions(BastardGUI gui) {
        HRoot root = gui.root;
        // Three columns, and rows for the createOptions block plus the preview and the two blend
        // mode rows.
        var grid = new HSizedGrid(root, 3, getOptionsHeight() + 3);

        var preview = new HComponent(root) {
            public @Override void paint(HGraphics g) {
                renderPreview(g, bounds, settings.size, settings.opacity, settings.antialiasing, settings.softness, settings.step);
            }

            public @Override Dimension getPreferredSize() {
                return workspace.skin.dimension(1, 64);
            }
        };
        // Column 1, which holds the editors, takes all spare width.
        grid.xWeights[1] = 1;

        // The no-op applyFunc is enough here because the editors write straight into this tool's
        // settings.
        int y = createOptions(grid, 0, settings, () -> {});
        grid.add(preview, 0, y, 3, 1);
        y ++;
        grid.add(new HText(root, "LMB BM"), 0, y);
        // Each button reads and writes one button's blend mode through its getValue and setValue
        // overrides.
        grid.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode") {
            public @Override String getDescription() {
                return "The blending mode to use when drawing with the left mouse button";
            }
            protected @Override void setValue(BlendModeID value) {
                settings.lmbBM = value;
            }
            protected @Override BlendModeID getValue() {
                return settings.lmbBM;
            }
        }, 1, y, 2, 1);
        y ++;
        grid.add(new HText(root, "RMB BM"), 0, y);
        grid.add(new HBlendModeButton(gui, require(ToolManager.class).blendModeConfig, "Blend Mode") {
            public @Override String getDescription() {
                return "The blending mode to use when drawing with the right mouse button";
            }
            protected @Override void setValue(BlendModeID value) {
                settings.rmbBM = value;
            }
            protected @Override BlendModeID getValue() {
                return settings.rmbBM;
            }
        }, 1, y, 2, 1);
        y ++;

        return grid;
    }

    /**
     * Must equal the number of rows createOptions adds (size, opacity, softness and step), because
     * the grid height in createOptions(BastardGUI) is computed from it.
     */
    public int getOptionsHeight() {
        return 4;
    }

    /**
     * Adds the four setting rows starting at row y and returns the next free row. The settings
     * parameter shadows the field, so these widgets may edit a different Settings object, and
     * applyFunc runs after every change.
     */
    public int createOptions(HSizedGrid grid, int y, Settings settings, Runnable applyFunc) {
        HRoot root = grid.root;
        grid.add(new HText(root, "Size"), 0, y, 1, 1);
        grid.add(new HNumberEditor(root, workspace, 1.0, 1.0, "##0") {
            public @Override void setValue(double value) {
                // Size is rounded to whole pixels and then clamped, so 300.4 becomes 256.
                settings.size = Clamp.clamp(Math.round(value), MIN_SIZE, MAX_SIZE);
                applyFunc.run();
            }
            public @Override double getValue() {
                return settings.size;
            }
        }, 1, y, 1, 1);
        grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
            public @Override String getDescription() {
                return "Vary size with tablet pressure";
            }
            // Returning true accepts the new state every time.
            public @Override boolean setChecked(boolean checked) {
                settings.varySize = checked;
                applyFunc.run();
                return true;
            }
            public @Override boolean isChecked() {
                return settings.varySize;
            }
        }, 2, y, 1, 1);
        y ++;
        grid.add(new HText(root, "Opacity"), 0, y, 1, 1);
        grid.add(new HNumberEditor(root, workspace, 1.0, 0.01, "0.00") {
            public @Override void setValue(double value) {
                settings.opacity = Clamp.clamp((float) value, 0.0f, 1.0f);
                applyFunc.run();
            }
            public @Override double getValue() {
                return settings.opacity;
            }
        }, 1, y, 1, 1);
        grid.add(new HToggleButton(root, workspace.skin.icon("tablet"), 4, 4) {
            public @Override String getDescription() {
                return "Vary opacity with tablet pressure";
            }
            public @Override boolean setChecked(boolean checked) {
                settings.varyOpacity = checked;
                applyFunc.run();
                return true;
            }
            public @Override boolean isChecked() {
                return settings.varyOpacity;
            }
        }, 2, y, 1, 1);
        y ++;

        grid.add(new HText(root, "Softness"), 0, y, 1, 1);
        grid.add(new HNumberEditor(root, workspace, 0.0, 0.01, "0.00") {
            public @Override void setValue(double value) {
                settings.softness = Clamp.clamp((float) value, 0.0f, 1.0f);
                applyFunc.run();
            }
            public @Override double getValue() {
                return settings.softness;
            }
        }, 1, y, 1, 1);
        HIcon[] antialiasIcons = new HIcon[]{workspace.skin.icon("pixellated"), workspace.skin.icon("antialiased")};
        grid.add(new HToggleButton(root, antialiasIcons[0], 4, 4) {
            public @Override String getDescription() {
                return "Use antialiasing and subpixel coordinates";
            }
            public @Override boolean setChecked(boolean checked) {
                settings.antialiasing = checked;
                applyFunc.run();
                return true;
            }
            public @Override boolean isChecked() {
                return settings.antialiasing;
            }
            // The icon follows the current setting rather than the one passed to the constructor.
            public @Override HIcon getIcon() {
                return antialiasIcons[settings.antialiasing ? 1 : 0];
            }
        }, 2, y, 1, 1);
        y ++;

        grid.add(new HText(root, "Step"), 0, y, 1, 1);
        grid.add(new HNumberEditor(root, workspace, (double) DEFAULT_STEP, 0.01, "0.00") {
            public @Override void setValue(double value) {
                settings.step = Clamp.clamp((float) value, 0.0f, 1.0f);
                applyFunc.run();
            }
            public @Override double getValue() {
                return settings.step;
            }
        }, 1, y, 1, 1);
        y ++;

        return y;
    }

    /**
     * Parameter 0 moves size by whole pixels, and parameters 1 to 3 move by tenths after rounding.
     * For example, opacity 0.37 plus one step gives round(4.7)/10 = 0.5. Any other parameter
     * returns false and changes nothing.
     */
    @Override
    public boolean adjustParameter(int parameter, int steps) {
        switch(parameter) {
            case 0: settings.size = Clamp.clamp(Math.round(settings.size + steps), MIN_SIZE, MAX_SIZE); return true;
            case 1: settings.opacity = Clamp.clamp(Math.round(settings.opacity * 10 + steps) / 10.0f, 0.0f, 1.0f); return true;
            case 2: settings.softness = Clamp.clamp(Math.round(settings.softness * 10 + steps) / 10.0f, 0.0f, 1.0f); return true;
            case 3: settings.step = Clamp.clamp(Math.round(settings.step * 10 + steps) / 10.0f, 0.0f, 1.0f); return true;
            default: return false;
        }
    }

    @Override
    public String toString() {
        return "Round Brush";
    }

    @Override
    public double getToolOrder() {
        return 3;
    }
}
