/*
 * Adapts an HRoot widget tree to the workspace's frame interfaces so it can sit in a docked or
 * floating frame. Each frame callback goes to a BastardState built over the same root. update and
 * render first copy the frame's transform into rootTransform, and update forwards hover and focus
 * only when the workspace reports that this GUI holds them. Constructors chain to the
 * five-argument one; the variants that create their own HRoot also label it with the title, give
 * it the skin's control background colour and bind its disposal here, while the variants taking a
 * root leave that to the caller.
 */
package owg.y4.gui.bastard;

import java.awt.Dimension;

import owg.bastardgui.HRoot;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.FloatableGUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.workspace.DockedFrameImpl;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.DockableFloatingFrame;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.plugins.GUIPlugin;

public class BastardGUI extends DisposableImpl implements DockableGUI, FloatableGUI, StandardActionHandler
//////////////////////////////////////////////////////////////////////////////////
{ //////////////////////////////////////////////////////////////////////////////// Fields
    public final Workspace workspace;
    public final GUIPlugin plugin;
    /**
     * Receives all input, rendering and action calls; its disposal is bound to this object.
     */
    public final BastardState bState;
    public final HRoot root;
    public final RectangleGUISettings guiSettings;
    protected String title;

    /**
     * Reported to frames through isResizableX, isResizableY and isFrameFocusable; all default to
     * true.
     */
    public boolean resizableX = true;
    public boolean resizableY = true;
    public boolean focusable = true;

    /**
     * Overwritten with the passed transform on every update and render, so it holds the most
     * recent one.
     */
    public final Transform2D rootTransform = new Transform2D();

    //////////////////////////////////////////////////////////////////////////////// Constructors
    public BastardGUI(GUIPlugin plugin, String title, RectangleGUISettings guiSettings)
    {
        this(plugin, plugin.require(Workspace.class), title, guiSettings);
    }

    protected BastardGUI(GUIPlugin plugin, Workspace workspace, String title, RectangleGUISettings guiSettings)
    {
        // The chained constructor has already built bState over this root before userData and
        // bgColor are set below.
        this(plugin, workspace, title, new HRoot(workspace.skin), guiSettings);
        root.userData = title;
        root.bgColor = workspace.skin.color("CONTROL_BG");
        bindDisposal(root);
    }

    protected BastardGUI(GUIPlugin plugin, String title, HRoot root, RectangleGUISettings guiSettings)
    {
        this(plugin, plugin.require(Workspace.class), title, root, guiSettings);
    }

    protected BastardGUI(GUIPlugin plugin, Workspace workspace, String title, HRoot root, RectangleGUISettings guiSettings)
    {
        this.workspace = workspace;
        this.plugin = plugin;
        this.title = title;
        this.guiSettings = guiSettings;
        this.root = root;
        // createBState runs inside the constructor, before any subclass field initialisers, so an
        // override must not depend on subclass fields.
        this.bState = createBState();
        bindDisposal(bState);
    }

    @Override
    public GUIPlugin getPlugin() {
        return plugin;
    }

    protected BastardState createBState()
    {
        // The third argument is false here, whereas BastardPopup passes true.
        return new BastardState(workspace, root, false);
    }

    public HY4Skin skin()
    {
        return workspace.skin;
    }

    @Override
    public RectangleGUISettings getGUISettings()
    {
        return guiSettings;
    }

    @Override
    public String getName()
    {
        return title;
    }

    @Override
    public boolean isResizableX()
    {
        return resizableX;
    }

    @Override
    public boolean isResizableY()
    {
        return resizableY;
    }

    @Override
    public boolean isFrameFocusable()
    {
        return focusable;
    }

    //////////////////////////////////////////////////////////////////////////////// Update
    @Override
    public void update(Transform2D transform, Vec2D size, Vec2D guiMouse)
    {
        // Copied before the hover and focus checks so rootTransform is current while the state
        // handles them.
        rootTransform.setTransform(transform.getTransform());

        // Hover and focus are tested independently, so in one update the state can get both calls,
        // one, or neither.
        if(workspace.hasHover(this)) bState.hovering(transform, size, guiMouse);
        if(workspace.hasFocus(this)) bState.focusing(transform, size, guiMouse);
    }

    @Override
    public void unhover()
    {
        bState.unhover();
    }

    @Override
    public void unfocus()
    {
        bState.unfocus();
    }

    //////////////////////////////////////////////////////////////////////////////// Render
    @Override
    public void render(Transform2D transform, Vec2D size)
    {
        rootTransform.setTransform(transform.getTransform());
        bState.render(transform, size);
    }

    //////////////////////////////////////////////////////////////////////////////// Standard Actions
    @Override
    public String testEnablement(StandardAction action, String defaultMessage)
    {
        return bState.testEnablement(action, defaultMessage);
    }

    @Override
    public boolean handle(StandardAction action)
    {
        return bState.handle(action);
    }

    //////////////////////////////////////////////////////////////////////////////// Default Sizes
    @Override
    public Vec2D getPreferredFrameSize()
    {
        // Taken from the HRoot's own layout and converted from an AWT Dimension to a Vec2D.
        Dimension prefSize = root.getPreferredSize();
        return new Vec2D(prefSize.width, prefSize.height);
    }

    @Override
    public FloatingFrame createFrame(Vec2D atPosition, PlacementMode mode, Vec2D desktopSize)
    {
        // desktopSize is not used; the frame is placed from atPosition and mode only.
        return new DockableFloatingFrame(workspace, this, atPosition, mode);
    }

    @Override
    public DockedFrameImpl createDockedFrame()
    {
        return new DockedFrameImpl(workspace, this);
    }

    @Override
    public boolean consumesCharacterInput(int modifierMask, int keycode)
    {
        return bState.consumesCharacterInput(modifierMask, keycode);
    }

}
