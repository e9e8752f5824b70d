/*
 * Samples the colour under the mouse, from the canvas composite or, while Shift is held, from the
 * active layer. A press of button 1 or 3 stores it in the palette slot of that number, and any
 * valid sample is also previewed. The pixel is read only when the canvas, layer choice, current
 * undo edit ID or pixel position differs from the last read. valid and colorF hold the last sample
 * and are read by DropperTool.
 */
package owg.y4.tool.paint;

import com.jogamp.opengl.GL;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.Objects;

import owg.gl.fbo.AttachmentPoint;
import owg.gl.fbo.FramebufferUsage;
import owg.gl.texture.Tex;
import owg.util.math.Vec2D;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.Layer;
import owg.y4.color.Palette;
import owg.y4.plugins.PluginImpl;

public class Dropper extends PluginImpl {
    public final Palette palette = require(Palette.class);
    
    Point cachedPoint = null;
    Canvas cachedCanvas = null;
    int cachedLayer = -1;
    Long cachedEditID = null;
    /**
     * True when the last read was inside the source texture and its alpha byte was non-zero.
     */
    boolean valid = false;
    /**
     * Direct buffer that receives one RGBA pixel of unsigned bytes.
     */
    ByteBuffer colorB = ByteBuffer.allocateDirect(4);
    float[] colorF = new float[3];
    
    public void update(CanvasGUI canvasGUI, Vec2D localMouse) {
        Canvas canvas = canvasGUI.canvas;
        
        Vec2D roundedMouse = localMouse.floored();
        Point point = new Point((int)roundedMouse.x, (int)roundedMouse.y);
        int layer;
        // shift samples the active layer only
        if(canvasGUI.workspace.keyboard.down(16)) {
            canvasGUI.workspace.cursor = canvasGUI.workspace.skin.cursors.get("dropper_layer");
            layer = canvas.getActiveLayerIndex();
        }
        else {
            canvasGUI.workspace.cursor = canvasGUI.workspace.skin.cursors.get("dropper");
            // -1 selects the composite instead of a layer.
            layer = -1;
        }
        
        Long editID = canvasGUI.canvas.undoMan.getCurrentEditID();
        
        if(canvas != cachedCanvas
                || layer != cachedLayer
                || !Objects.equals(editID, cachedEditID)
                || !point.equals(cachedPoint)) {
            Tex src;
            int srcX, srcY;
            if(layer == -1) {
                // At negative zoom the composite is fetched downscaled by 2^-zoom, and the point
                // is divided to match: zoom -2 gives div 4, and x 13 maps to 3. floorDiv rounds
                // negatives down, so -1 maps to -1 and fails the bounds check.
                int zoom = canvasGUI.getZoom();
                int div = (int)(zoom < 0 ? Math.pow(2, -zoom) : 1);
                src = canvas.compositor.getComposite(div, true);
                srcX = Math.floorDiv(point.x, div);
                srcY = Math.floorDiv(point.y, div);
            }
            else {
                Layer l = canvas.layers.get(layer);
                src = l.getTexture();
                // Layer textures sit at the layer's offset, so the canvas point is shifted into
                // texture space.
                srcX = point.x - l.getX();
                srcY = point.y - l.getY();
            }
            
            if(srcX >= 0 && srcY >= 0 && srcX < src.width && srcY < src.height) {
                canvas.fbo.setAttachments(AttachmentPoint.COLOR0.attachment(src));
                canvas.fbo.bind(FramebufferUsage.READ);
                canvas.gl.glReadPixels(srcX, srcY, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, colorB);
                canvas.fbo.unbind(FramebufferUsage.READ);
                colorF[0] = (colorB.get() & 0xFF) / 255f;
                colorF[1] = (colorB.get() & 0xFF) / 255f;
                colorF[2] = (colorB.get() & 0xFF) / 255f;
                // A fully transparent pixel counts as no colour. rewind undoes the four get()
                // calls so the next read starts at position 0.
                valid = colorB.get() != 0;
                colorB.rewind();
            }
            else
                valid = false;
            
            cachedCanvas = canvas;
            cachedLayer = layer;
            cachedEditID = editID;
            cachedPoint = point;
        }
        
        // This runs on every call, including cached samples, so a press is caught without a new
        // read.
        if(valid) {
            if(canvasGUI.workspace.mouse.pressed(1))
                palette.setColor(1, colorF);
            if(canvasGUI.workspace.mouse.pressed(3))
                palette.setColor(3, colorF);
            palette.previewColor(colorF);
        }
    }
}
