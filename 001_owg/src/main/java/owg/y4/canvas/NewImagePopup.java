/*
 * Popup that asks for a width and height and then opens a new canvas of that size. The size lives
 * in two fields that the number fields, the preset list and the buttons all read and write. The
 * number fields and presets clamp it to between 1 and the maximum texture size. Preset edits go
 * into a working copy of the saved list. confirm copies that list and the chosen size back into
 * the manager's settings before creating the canvas, while cancel discards them.
 */
package owg.y4.canvas;

import java.awt.Dimension;
import java.util.Arrays;

import owg.bastardgui.HButton;
import owg.bastardgui.HDragSource;
import owg.bastardgui.HDropList;
import owg.bastardgui.HDropListItem;
import owg.bastardgui.HEmpty;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HHBox;
import owg.bastardgui.HIcon;
import owg.bastardgui.HSelection;
import owg.bastardgui.HShiftItem;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.bastardgui.HTextIcon;
import owg.util.math.Clamp;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HNumberField;
import owg.y4.menu.StandardAction;
import owg.y4.misc.DimensionList;

public class NewImagePopup extends BastardPopup {

    public final CanvasManager canvasManager;
    public final Settings settings;
    /**
     * Current size shown by the fields; starts from settings.lastUsed.
     */
    protected int width;
    protected int height;
    /**
     * Working copy of the presets, edited by the list and the + and - buttons and written back to
     * settings only on confirm.
     */
    protected DimensionList recentSizesMod;

    /**
     * Persisted popup state: the last size chosen and the preset list, which by default holds 15
     * entries, eight screen sizes followed by seven power-of-two squares from 512 down to 8.
     */
    public static class Settings {
        /** Stores the user's most recently used dimensions */
        public Dimension lastUsed = new Dimension(64, 64);
        public DimensionList recentSizes = new DimensionList(Arrays.asList(
            new Dimension(3840, 2160),
            new Dimension(1920, 1080),
            new Dimension(1600, 900),
            new Dimension(1280, 720),
            new Dimension(1280, 1024),
            new Dimension(1024, 768),
            new Dimension(800, 600),
            new Dimension(640, 480),

            new Dimension(512, 512),
            new Dimension(256, 256),
            new Dimension(128, 128),
            new Dimension(64, 64),
            new Dimension(32, 32),
            new Dimension(16, 16),
            new Dimension(8, 8)
        ));
    }

    public NewImagePopup(CanvasManager canvasManager) {
        super(canvasManager.workspace);
        this.canvasManager = canvasManager;
        settings = canvasManager.newImageSettings;
        final int maxSize = canvasManager.maxTextureSize;
        // Copies the list so that cancelling leaves settings.recentSizes untouched.
        recentSizesMod = new DimensionList(settings.recentSizes);

        width = settings.lastUsed.width;
        height = settings.lastUsed.height;
        // Three columns by six rows, with the background drawn as a skin box filling the grid.
        HSizedGrid grid = new HSizedGrid(root, 3, 6) {
            { bgColor = skin().color("WINDOW_BG"); setInsets(16, 16); }
            @Override
            protected void paintBackground(HGraphics g) {
                skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, bgColor, null, 0);
            }
        };
        grid.ySpacing = 0;
        grid.add(new HText(root, null, skin().color("WINDOW_FG"), 8, 8, skin().font("HEADER"), "New Image"),
            0, 0, 1, 2);
        grid.add(new HText(root, null, skin().color("WINDOW_FG"), 8, 8, skin().font("TEXT"), "Width:") {
            { xAlign = 1d; }
        }, 1, 0);
        HNumberField w;
        grid.add(w=new HNumberField(root, workspace, "####0") {
            @Override
            public void setValue(double value) { width = Clamp.clampC((int) value, 1, maxSize); }
            @Override
            public double getValue() { return width; } }, 2, 0);
        grid.add(new HText(root, null, skin().color("WINDOW_FG"), 8, 8, skin().font("TEXT"), "Height:") {
            { xAlign = 1d; }
        }, 1, 1);
        grid.add(new HNumberField(root, workspace, "####0") {
            @Override
            public void setValue(double value) { height = Clamp.clampC((int) value, 1, maxSize); }
            @Override
            public double getValue() { return height; } }, 2, 1);
        int y = 2;

        grid.add(new HText(root, null, skin().color("WINDOW_FG"), 8, 8, skin().font("TEXT"), "Presets:"),
            0, y, 1, 1);
        // Holds the + and - buttons in the third column of the Presets row.
        HHBox modCard = new HHBox(root);
        modCard.insets.left = 0; modCard.insets.right = 0;
        grid.add(modCard, 2, y, 1, 1);
        ++y;
        // Lays presets out in three columns; a dropped source is accepted as its Dimension value
        // and no expansion slot is offered.
        HDropList<Dimension> dropList = new HDropList<Dimension>(root, recentSizesMod, 3, 3, skin().scale(128), skin().scale(28)) {
            @Override protected ExpansionSlot<Dimension> createExpansionSlot() { return null; }
            @Override public Dimension accept(HDragSource source) { return (Dimension) source.getValue(); }
            @Override protected HDropListItem<Dimension> createItem(Dimension value) {
                return new HShiftItem<Dimension>(this, cellWidth, cellHeight, value) {
                    // Selecting a preset copies it into width and height, clamped the same way as
                    // the number fields.
                    @Override public HSelection selection(HSelection source) {
                        width = Clamp.clampC(value.width, 1, maxSize);
                        height = Clamp.clampC(value.height, 1, maxSize);
                        return super.selection(source);
                    }
                    @Override public HIcon getDragIcon() { return new HTextIcon(root, null, 0, bgColor, fgColor,
                        skin().font("BUTTON"), toString()); }
                    @Override public Dimension accept(HDragSource source) { return (Dimension) source.getValue(); }
                    @Override public HIcon getValueIcon() { return getDragIcon(); }
                    // Presets are labelled as width x height, e.g. 1920x1080, and the same text
                    // serves as the drag and value icon.
                    @Override public String toString() { return value.width+"x"+value.height; }
                };
            }
        };
        grid.add(dropList, 0, y, 3, 1);
        ++y;
        modCard.add(new HButton(root, "+") { @Override
            public boolean isEnabled() { return !recentSizesMod.contains(new Dimension(width, height)); }
            @Override protected boolean fire() { dropList.addItem(new Dimension(width, height), 0); return true; }
            @Override public String getDescription() { return "Add the current size to the preset list"; } });
        modCard.add(new HButton(root, "-") { @Override
            public boolean isEnabled() { return recentSizesMod.contains(new Dimension(width, height)); }
            @Override protected boolean fire() {
                dropList.getItem(recentSizesMod.indexOf(new Dimension(width, height))).getComponent().dispose();
                return true; }
            @Override public String getDescription() { return "Remove the current size from the preset list"; } });
        grid.add(new HEmpty(root, new Dimension(8, 8)), 0, y);
        ++y;
        // OK and Cancel call the same confirm and dispose that handle uses for the CONFIRM and
        // CANCEL actions.
        grid.add(new HButton(root, "OK") { @Override protected boolean fire() {
            NewImagePopup.this.confirm();
        return false; } }, 1, y);
        grid.add(new HButton(root, "Cancel") { @Override protected boolean fire() {
            NewImagePopup.this.dispose();
            return false;
        } }, 2, y);
        root.add(grid);
        // Gives the width field the initial selection.
        root.select(w, null);

        workspace.setPopup(this);
    }

    /**
     * Stores the chosen size and replaces the saved presets with the working copy.
     */
    protected void updateRecentlyUsed() {
        settings.lastUsed = new Dimension(width, height);
        settings.recentSizes.clear();
        settings.recentSizes.addAll(recentSizesMod);
    }

    @Override
    public boolean handle(StandardAction action) {
        // Any other action falls through to the base popup.
        if (action == StandardAction.CONFIRM) {
            confirm();
            return true;
        } else if (action == StandardAction.CANCEL) {
            dispose();
            return true;
        } else
            return super.handle(action);
    }

    public void confirm() {
        // Settings are updated before the popup is disposed, and the canvas is created last from
        // the width and height fields.
        updateRecentlyUsed();
        dispose();
        new Canvas(canvasManager, width, height, true, null);
    }
}
