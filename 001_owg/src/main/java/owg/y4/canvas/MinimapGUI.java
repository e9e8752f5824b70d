/*
 * Dockable, non-focusable panel that previews a canvas layer. It tiles a transparency grid across
 * the whole panel. It then draws the active layer of the selected canvas, or the layer whose
 * grabber is hovered in the layer list, scaled to fit, centred and alpha-blended. Its placement
 * settings live in the manager, which also serves as its plugin.
 */
package owg.y4.canvas;

import com.jogamp.opengl.GL;

import owg.gl.GLState;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shaderparam.Transform3D;
import owg.gl.texture.Tex;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.workspace.DockedFrame;
import owg.y4.gui.workspace.DockedFrameImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.desktop.DockableFloatingFrame;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.plugins.GUIPlugin;

public class MinimapGUI extends DisposableImpl implements DockableGUI {

    public static final GUILocation DEFAULT_LOCATION = new GUILocation(1, 2, 2);
    public static final String NAME = "Minimap";
    public final CanvasManager man;

    /**
     * Placement settings plus a show flag; a new instance starts at DEFAULT_LOCATION and shown.
     */
    public static class Settings extends RectangleGUISettingsImpl {
        public boolean show;
        public Settings() {
            setLocation(DEFAULT_LOCATION);
            show = true;
        }
    }

    public MinimapGUI(CanvasManager minimap) {
        man = minimap;
    }

    @Override
    public RectangleGUISettings getGUISettings() {
        // Returns the manager's shared settings object rather than one owned by this panel.
        return man.minimapGUISettings;
    }

    @Override
    public Vec2D getPreferredFrameSize() {
        // 128 pixels per side times the skin scale, e.g. 192x192 at scale 1.5.
        double s = man.workspace.skin.getScale();
        return new Vec2D(128*s, 128*s);
    }

    @Override
    public boolean isResizableX() {
        return true;
    }

    @Override
    public boolean isResizableY() {
        return true;
    }

    @Override
    public double getDockPriorityX() {
        return 50;
    }

    @Override
    public double getDockPriorityY() {
        return 50;
    }

    @Override
    public boolean isFrameFocusable() {
        return false;
    }

    @Override
    public String getName() {
        return "Minimap";
    }

    @Override
    public FloatingFrame createFrame(Vec2D atPosition, PlacementMode mode, Vec2D desktopSize) {
        return new DockableFloatingFrame(man.workspace, this, atPosition, mode);
    }

    @Override
    public DockedFrame createDockedFrame() {
        return new DockedFrameImpl(man.workspace, this);
    }

    @Override
    public GUIPlugin getPlugin() {
        return man;
    }

    /**
     * Nothing is kept between frames; everything shown is recomputed in render.
     */
    @Override
    public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {

    }

    @Override
    public void render(Transform2D transform, Vec2D size) {
        Tex tg = man.workspace.textures.get("transparencyGrid");
        // A clone is scaled so that transform stays unscaled for drawing the layer below.
        Transform2D bgTf = transform.clone();
        bgTf.scale(size);
        Transform3D tm = new Transform3D(ShaderUniform.TEXTURE_MATRIX0);
        // The texture matrix repeats the grid once per grid-texture size, so tiles keep their
        // native size; e.g. a 128-pixel panel over a 16-pixel grid shows 8 repeats.
        tm.scale(size.x/tg.width, size.y/tg.height, 1);
        man.workspace.rect.render(man.workspace.colorTex2DArrayTM, bgTf, tm,
        ShaderSampler.COLOR.binding(tg),
        VertexAttribute.COLOR.float4(1, 1, 1, 1)
        );

        Canvas canvas = man.getSelectedCanvas();
        if (canvas != null) {
            Layer layer = canvas.getActiveLayer();
            assert layer != null;
            // While a layer grabber in the layer list is hovered and not disposed, that grabber's
            // layer is previewed instead of the active one.
            if (man.layerGUI != null &&
                man.layerGUI.root.hover instanceof LayerDropListItem.Grabber &&
                !man.layerGUI.root.hover.isDisposed()) {
                LayerDropListItem.Grabber g = (LayerDropListItem.Grabber) man.layerGUI.root.hover;
                layer = g.getEnclosingInstance().layer;
            }
            double lw = layer.getWidth(), lh = layer.getHeight();
            Vec2D l;
            // A layer smaller than the panel on both axes is drawn at its own size; otherwise the
            // limiting axis decides. E.g. a 512x256 layer in a 128x128 panel: 128 < 128*512/256 =
            // 256, so width limits and l becomes 128x64.
            if (lw < size.x && lh < size.y)
                l = new Vec2D(lw, lh);
            else if (size.x < size.y * lw/lh)
                l = new Vec2D(size.x, lh * size.x/lw);
            else
                l = new Vec2D(lw * size.y/lh, size.y);
            // Centres the image with offsets truncated to whole pixels; for 128x64 in 128x128 the
            // offset is (0, 32). This changes the caller's transform in place.
            transform.translate((int) (size.x-l.x)/2, (int) (size.y-l.y)/2);
            transform.scale(l.x, l.y);

            // Saves the blend state so restore() undoes the enable and blend function set here for
            // drawing the layer with alpha.
            GLState bm = new GLState(man.gl, GLState.BLEND);
            man.gl.glEnable(GL.GL_BLEND);
            man.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

            assert !layer.getTexture().isDisposed();
            man.workspace.rect.render(man.tex2D, transform, ShaderSampler.COLOR.binding(layer.getTexture()));

            bm.restore();
        }
    }
}
