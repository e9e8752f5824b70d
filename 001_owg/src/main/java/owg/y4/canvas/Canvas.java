/*
 * Holds one open image: its size and active-layer settings, the ordered layer list, the selection,
 * an undo manager, a compositor, and two lazily made stroke textures. The constructor wires these
 * together and registers a GUI with the manager, removing it again on disposal. draw renders into
 * a chosen stroke texture through a shared framebuffer using the same viewport, scissor and ortho
 * setup that layers use. copy and copyImage read pixels back into an AWT image for the clipboard,
 * and saved/isSaved compare undo edit IDs to track unsaved changes.
 */
package owg.y4.canvas;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import owg.gl.GLState;
import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferObject;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.shallowserializer.ShallowSerializer;
import owg.util.asserter.Asserter;
import owg.util.color.RGBA;
import owg.util.observables.DisposableImpl;
import owg.y4.undo.CanvasUndoManager;

public class Canvas extends DisposableImpl {
    /**
     * Plain static counter; each Canvas takes the next value as its id.
     */
    protected static long idCounter = 0;

    public final CanvasManager man;
    public final GL3 gl;

    public final CanvasUndoManager undoMan;

    public final CanvasCompositor compositor;

    public final FramebufferObject fbo;

    protected Tex strokeTex1, strokeTex4;



    public final long id;


    public static class Settings {
        public static final ShallowSerializer<Settings> SERIALIZER = new ShallowSerializer<>(Settings.class);

        public int width, height;
        public int activeLayer;

        /**
         * A non-null offset marks that a floating layer exists; hasFloatingLayer tests only this.
         */
        public Point floatOffset = null;

        public Settings() {}

        public Settings(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Copies field by field; the Point is copied into a fresh or existing object, so this
         * never shares src's Point.
         */
        public void set(Settings src) {
            width = src.width;
            height = src.height;
            activeLayer = src.activeLayer;
            if (src.floatOffset==null) this.floatOffset = null;
            else if (this.floatOffset!=null) this.floatOffset.setLocation(src.floatOffset);
            else this.floatOffset = new Point(src.floatOffset);
        }
    }

    /**
     * Undo edit ID at the last save, null until saved() is called.
     */
    protected Long saveID = null; //used for determining if still unsaved
    public Settings settings;


    public SaveParams saveParams;
    protected SaveParams cachedSaveParams;
    protected String cachedName;

    protected final ArrayList<Layer> layersMutable = new ArrayList<>();
    /**
     * Read-only view of layersMutable; it reflects every change made to the backing list.
     */
    public final List<Layer> layers = Collections.unmodifiableList(layersMutable);
    public final Selection selection;

    public Canvas(CanvasManager canvasManager, int width, int height, boolean createLayer, SaveParams saveParams) {
        this(canvasManager,new Settings(width,height), width,height,saveParams);

        // Only with createLayer set is a first layer of full canvas size made, after the delegated
        // constructor has set up everything it may use.
        if (createLayer) new Layer(this,-1,"Layer 0",settings.width,settings.height);
    }
    public Canvas(CanvasManager canvasManager, Settings settings, int selectionWidth, int selectionHeight, SaveParams saveParams) {
        this.man = canvasManager;
        this.gl = canvasManager.gl;

        this.settings = settings;
        this.saveParams = saveParams;

        // Without save parameters a generated name is cached; getName replaces it once saveParams
        // is set.
        if (saveParams==null) cachedName = man.getUniqueImageName();

        this.id = idCounter++;

        undoMan = new CanvasUndoManager(this);

        compositor = new CanvasCompositor(this);
        bindDisposal(compositor);

        fbo = new FramebufferObject(gl);
        bindDisposal(fbo);

        // The selection gets its own size, which can differ from the canvas size when a floating
        // layer is present.
        selection = new Selection(this,selectionWidth,selectionHeight);


        man.bindDisposal(this);


        CanvasGUI gui = new CanvasGUI(this);
        man.canvases.addFirst(gui);
        // The dispose task takes the GUI back out of the manager's list, and the check fails if it
        // was not there.
        addDisposeTask(()->{
            Asserter.check(man.canvases.remove(gui));
        });
        man.workspace.add(gui);
        man.workspace.focus(gui);
    }

    /**
     * Created on first use at the current canvas size, with nearest filtering and a zero border
     * color so samples outside the texture read as zero. setSize drops it so the next call builds
     * one at the new size.
     */
    public Tex getStrokeTexture1() {
        if (strokeTex1==null) {
            strokeTex1 = new Tex(gl,
                    TexTarget.TEXTURE_2D,
                    SizedFormat.R8,false,new TexSize(settings.width,settings.height),
                    new TexSampler(
                            MinFilter.NEAREST,MagFilter.NEAREST,
                            Wrap.CLAMP_TO_BORDER,Wrap.CLAMP_TO_BORDER
                    ),
                    TexSwizzle.INTENSITY
            );
            strokeTex1.setBorderColor(RGBA.zero());
            bindDisposal(strokeTex1);
        }
        return strokeTex1;
    }

    public Tex getStrokeTexture4() {
        if (strokeTex4==null) {
            strokeTex4 = new Tex(gl,
                    TexTarget.TEXTURE_2D,
                    SizedFormat.RGBA8,false,new TexSize(settings.width,settings.height),
                    new TexSampler(
                            MinFilter.NEAREST,MagFilter.NEAREST,
                            Wrap.CLAMP_TO_BORDER,Wrap.CLAMP_TO_BORDER
                    ),
                    TexSwizzle.DEFAULT
            );
            strokeTex4.setBorderColor(RGBA.zero());
            bindDisposal(strokeTex4);
        }
        return strokeTex4;
    }



    /**
     * Picks the lowest free number after "Layer ": names "Layer 0", "Layer 2" and "Layer x" mark
     * {0,2} as taken, the last being skipped by the parse failure, so the result is "Layer 1".
     */
    public String getUniqueLayerName() {
        final String baseName = "Layer ";
        HashSet<Integer> taken = new HashSet<>();

        for (Layer l : layers) {
            String n = l.getName();
            if (n.startsWith(baseName)) {
                try {
                    int no = Integer.parseInt(n.substring(baseName.length()));
                    taken.add(no);
                }
                catch (NumberFormatException ignored) {}
            }
        }

        int i = 0;
        while (taken.contains(i)) i++;

        return baseName+i;
    }


    public void setActiveLayerIndex(int index) {
        if (index<0 || index>=layers.size()) throw new IndexOutOfBoundsException(index+" / "+layers.size());
        settings.activeLayer = index;
    }
    /**
     * Skips the range check; integrity() asserts the range later.
     */
    public void setActiveLayerIndexUnchecked(int index) {
        settings.activeLayer = index;
    }
    public int getActiveLayerIndex() {
        return settings.activeLayer;
    }
    public Layer getActiveLayer() {
        // layers.get throws for an index out of range before the null check applies.
        return Objects.requireNonNull(layers.get(settings.activeLayer));
    }

    public boolean hasFloatingLayer() {
        if (settings.floatOffset!=null) return true;
        return false;
    }
    public Point getFloatOffset() {
        if (settings.floatOffset==null) return null;
        return new Point(settings.floatOffset);
    }
    public void setFloatOffset(Point offset) {
        if (offset==null) settings.floatOffset = null;
        else if (settings.floatOffset!=null) settings.floatOffset.setLocation(offset);
        else settings.floatOffset = new Point(offset);
    }

    public Rectangle getBounds() {
        return new Rectangle(settings.width,settings.height);
    }
    public int getWidth() {
        return settings.width;
    }
    public int getHeight() {
        return settings.height;
    }
    /**
     * Only the settings and stroke textures follow the new size; layers and selection are not
     * resized here.
     */
    public void setSize(int width, int height) {
        settings.width = width;
        settings.height = height;

        if (strokeTex1!=null) {
            strokeTex1.dispose();
            strokeTex1 = null;
        }

        if (strokeTex4!=null) {
            strokeTex4.dispose();
            strokeTex4 = null;
        }
    }
    public Dimension getSize() {
        return new Dimension(settings.width,settings.height);
    }


    /**
     * Like the layer's draw, but the bounds start at the origin and the given stroke texture is
     * attached to the shared framebuffer on every call, so any texture may be the target.
     */
    public void draw(Tex strokeTex, DrawOp op, Rectangle scissorRect) {
        Rectangle bounds = getBounds();

        if (scissorRect==null) scissorRect = bounds;
        else scissorRect = scissorRect.intersection(bounds);

        if (scissorRect.isEmpty()) return;

        GLState state = new GLState(gl, GLState.VIEWPORT,GLState.SCISSOR,GLState.BLEND);

        fbo.setAttachments(AttachmentPoint.COLOR0.attachment(strokeTex));
        fbo.bind(FramebufferUsage.DRAW);

        gl.glViewport(scissorRect.x-bounds.x, scissorRect.y-bounds.y, scissorRect.width, scissorRect.height);
        gl.glScissor(scissorRect.x-bounds.x, scissorRect.y-bounds.y, scissorRect.width, scissorRect.height);

        gl.glEnable(GL.GL_SCISSOR_TEST);
        gl.glDisable(GL.GL_BLEND);

        Transform2D transform = new Transform2D();

        transform.setToOrtho(scissorRect.x,scissorRect.y,scissorRect.width,scissorRect.height,false);

        op.draw(transform);

        fbo.unbind(FramebufferUsage.DRAW);


        state.restore();
    }


    /**
     * Active layer while floating must match the selection's size, every other layer the canvas
     * size. Returns true so it can sit inside an assert.
     */
    public boolean integrity() { //todo CHECK FOR MORE
        assert settings.activeLayer>=0 && settings.activeLayer<layers.size() : settings.activeLayer+" / "+layers.size();

        for (int i = 0; i< layers.size(); i++) {
            Layer l = layers.get(i);
            if (i == settings.activeLayer && hasFloatingLayer()) assert l.getWidth() == selection.getWidth() && l.getHeight() == selection.getHeight() : i + " - " + l.getSize() + " / " + selection.getSize();
            else assert l.getWidth() == getWidth() && l.getHeight() == getHeight() : i + " - " + l.getSize() + " / " + getSize();
        }
        return true;
    }

    public boolean copyImage() {
        Tex composite = compositor.getComposite(1,true);
        // Four bytes per pixel, filled from the composite and stored as-is in the raster.
        ByteBuffer data = ByteBuffer.allocate(getWidth()*getHeight()*4);
        composite.getImage(data);

        BufferedImage copyImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        copyImage.getRaster().setDataElements(0,0,getWidth(), getHeight(), data.array());

        try {
            man.clipboard.image.set(copyImage);
            return true;
        }
        catch (IOException e) {
            System.out.println("Copy Image failed: "+e.getMessage());
            return false;
        }
    }
    public boolean copy() {
        Layer layer = getActiveLayer();

        Rectangle copyBounds;
        byte[] selectionData;
        // No selection copies the whole active layer; otherwise only the selected bounds are
        // copied.
        if (selection.isEmpty()) {
            copyBounds = layer.getBounds();

            selectionData = null;
        }
        else {
            copyBounds = selection.getSelectedBounds();

            // With a floating layer the mask is not applied; without one, the selection's mask
            // bytes are read for copyBounds.
            if (hasFloatingLayer()) {
                selectionData = null;
            }
            else {
                //todo useful if float does not exist?
                selectionData = new byte[selection.getWidth() * selection.getHeight()];
                selection.getPixels(copyBounds, ByteBuffer.wrap(selectionData));
            }
        }

        byte[] layerData = new byte[copyBounds.width*copyBounds.height*layer.pixelSize];
        layer.getPixels(copyBounds,ByteBuffer.wrap(layerData));

        if (selectionData!=null) {
            int i = 0, j = 0;

            // Scales each pixel's alpha, the fourth byte, by the mask value: alpha 200 with mask
            // 128 gives 200*128/255 = 100.
            for (int y = 0; y<copyBounds.height; y++) {
                for (int x = 0; x<copyBounds.width; x++) {
                    int s = selectionData[j]&0xff;

                    layerData[i+3] = (byte) ((layerData[i+3]&0xff)*s/255);

                    i+=4; j++;
                }
            }
        }
        selectionData = null;

        BufferedImage copyImage = new BufferedImage(copyBounds.width, copyBounds.height, BufferedImage.TYPE_4BYTE_ABGR);
        copyImage.getRaster().setDataElements(0,0,copyBounds.width, copyBounds.height, layerData);

        try {
            man.clipboard.image.set(copyImage);
            return true;
        }
        catch (IOException e) {
            System.out.println("Copy failed: "+e.getMessage());
            return false;
        }
    }

    public String getName() {
        // Reference comparison: the file name is recomputed only when a different SaveParams
        // object has been assigned.
        if (cachedSaveParams!=saveParams) {
            cachedName = saveParams.file.getName();
            cachedSaveParams = saveParams;
        }
        return cachedName;
    }
    public boolean isSaved() {
        // Objects.equals handles nulls, so a canvas never saved counts as saved only while the
        // current edit ID is also null.
        return Objects.equals(undoMan.getCurrentEditID(),saveID);
    }
    public void saved() {
        saveID = undoMan.getCurrentEditID();
    }

    @Override
    public String toString() {
        return getName();
    }
}
