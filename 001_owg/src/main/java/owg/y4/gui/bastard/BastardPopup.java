/*
 * Hosts an HRoot widget tree as a workspace popup, centred in the workspace and never larger than
 * it. update and render both compute bounds with getBounds, shift the transform to the bounds'
 * corner and pass the bounds' size to a BastardState built with its third argument true. update
 * also converts the mouse into popup-local coordinates and always sends both hover and focus. The
 * size comes from a fixed preferredSize when given, otherwise from the root's layout.
 */
package owg.y4.gui.bastard;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import owg.bastardgui.HRoot;
import owg.gl.shaderparam.Transform2D;
import owg.util.autoname.AutoName;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.workspace.PopupFrame;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.plugins.GUIPlugin;

public class BastardPopup extends DisposableImpl implements PopupFrame, StandardActionHandler
//////////////////////////////////////////////////////////////////////////////////
{

    public final Workspace workspace;
    public final GUIPlugin plugin;
    public final BastardState bState;
    public final HRoot root;
    public final Vec2D preferredSize; // in pixels, or null to leave it up to the HRoot to compute the size

    public BastardPopup(GUIPlugin plugin)
    {
        this(plugin, plugin.require(Workspace.class));
    }

    protected BastardPopup(GUIPlugin plugin, Workspace workspace)
    {
        this(plugin, workspace, null);
    }

    public BastardPopup(GUIPlugin plugin, Vec2D preferredSize)
    {
        this(plugin, plugin.require(Workspace.class), preferredSize);
    }

    public BastardPopup(GUIPlugin plugin, Workspace workspace, Vec2D preferredSize)
    {
        this(plugin, workspace, new HRoot(workspace.skin), preferredSize);
        // The root is labelled with a generated name based on this class, and its disposal is
        // bound to this popup.
        root.userData = AutoName.create(BastardPopup.class);
        bindDisposal(root);
    }

    protected BastardPopup(GUIPlugin plugin, Workspace workspace, HRoot root, Vec2D preferredSize)
    {
        this.workspace = workspace;
        this.plugin = plugin;
        this.root = root;
        this.preferredSize = preferredSize;
        // Called from the constructor, before subclass field initialisers run, so an override must
        // not rely on subclass fields.
        this.bState = createBState();
        bindDisposal(bState);
    }

    @Override
    public GUIPlugin getPlugin() {
        return plugin;
    }

    protected BastardState createBState()
    {
        return new BastardState(workspace, root, true);
    }

    public HY4Skin skin()
    {
        return workspace.skin;
    }

    public Vec2D getPreferredSize()
    {
        // With no fixed size, the root's size is recomputed on every call, so the popup follows
        // layout changes.
        if(preferredSize == null)
        {
            Dimension p = root.getPreferredSize();
            return new Vec2D(p.width, p.height);
        }
        return preferredSize;
    }

    public Rectangle2D getBounds(Vec2D workspaceSize)
    {
        // Each side is clamped to the workspace: a workspace of 800x600 and a preferred size of
        // 1000x300 give w=800, h=300.
        int w = (int) Math.min(workspaceSize.x, getPreferredSize().x);
        int h = (int) Math.min(workspaceSize.y, getPreferredSize().y);
        // Centres the rectangle: with the numbers above, x=(800-800)/2=0 and y=(600-300)/2=150;
        // integer division drops an odd leftover pixel.
        return new Rectangle((int) (workspaceSize.x - w) / 2, (int) (workspaceSize.y - h) / 2, w, h);
    }

    @Override
    public void update(Transform2D transform, Vec2D workspaceSize, Vec2D workspaceMouse)
    {
        Rectangle2D bounds = getBounds(workspaceSize);
        // Shifts to the popup's corner so the state works in popup-local coordinates.
        transform.translate(bounds.getX(), bounds.getY());
        Vec2D size = new Vec2D(bounds.getWidth(), bounds.getHeight());
        // With bounds at (0,150), a mouse at (400,300) becomes (400,150) inside the popup.
        Vec2D guiMouse = workspaceMouse.added(-bounds.getX(), -bounds.getY());

        // Unlike BastardGUI, hover and focus are sent on every update without asking the
        // workspace.
        bState.hovering(transform, size, guiMouse);
        bState.focusing(transform, size, guiMouse);
    }

    @Override
    public void render(Transform2D transform, Vec2D size)
    {
        // Here size is the workspace size, so the bounds match the ones update computed.
        Rectangle2D bounds = getBounds(size);
        bState.render(transform.translate(bounds.getX(), bounds.getY()), new Vec2D(bounds.getWidth(), bounds.getHeight()));
    }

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

    @Override
    public boolean consumesCharacterInput(int modifierMask, int keycode)
    {
        return bState.consumesCharacterInput(modifierMask, keycode);
    }

}
