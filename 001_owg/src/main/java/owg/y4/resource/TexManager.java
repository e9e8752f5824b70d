/*
 * Turns images from an ImageManager into OpenGL array textures, with one layer per animation
 * frame. Tags from the file name choose the frame grid, filtering, wrapping and colour handling.
 * Each frame is cut from the image, premultiplied if tagged, and uploaded as its own layer. Both
 * constructors read the GL context that is current on the calling thread.
 */
package owg.y4.resource;

import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLContext;

import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import owg.gl.DataType;
import owg.gl.texture.AlphaPremultiplier;
import owg.gl.texture.DataFormat;
import owg.gl.texture.InternalFormat;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexOffset;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTags;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.util.bufferedimageformats.BufferedImageFormats;
import owg.y4.ResourceException;
import owg.y4.plugins.Plugin;

/** A resource manager that wraps over a {@link ImageManager} to provide texture resources. */
public class TexManager extends DerivedResourceManager<BufferedImage, Tex> implements Plugin {

    /** Name of the built-in "none" texture, that can be always used to represent a "no-texture". */
    public static final String NONE_TEXTURE_NAME = "<none>";

    /** A "none" texture that can be always used to represent a "no-texture". */
    public final Tex noneTexture;

    /** The OpenGL3 context object. */
    public final GL2GL3 gl;

    protected final long id = Plugin.getNextID();

    @Override public long getID () { return id; }

    public TexManager () {
        this(Plugin.require(TexManager.class, ImageManager.class));
    }

    public TexManager (ImageManager imageManager) {
        super(imageManager);

        this.gl = GLContext.getCurrentGL().getGL2GL3();
        // The placeholder is a 1x1, single-layer R8 array texture whose only texel is the byte 255
        // written below.
        this.noneTexture = new Tex(gl, TexTarget.TEXTURE_2D_ARRAY, SizedFormat.R8, false,
            new TexSize(1, 1), TexSampler.NEAREST_REPEAT, TexSwizzle.INTENSITY);

        noneTexture.setName(NONE_TEXTURE_NAME);
        ByteBuffer _n = ByteBuffer.allocateDirect(1);
        _n.put(0, (byte)255);
        noneTexture.setImage(DataFormat.RED, DataType.UNSIGNED_BYTE, _n);

        this.bindDisposal(noneTexture);
    }

    /** Load a resource that was not previously loaded.
      * @param name Resource name to load.
      * @param content The file contents.
      * @param tags The resource tags.
      * @param ext The file's extension. */
    @Override
    protected Tex createResource (String name, BufferedImage content, List<String> tags, String ext) throws ResourceException {

        // Tags supply the frame count, frames per line, filters, wrap modes, anisotropy and colour
        // model.
        TexTags t = new TexTags(tags);

        int w = content.getWidth() / t.framesPerLine;
        // The row count is frameCount divided by framesPerLine, rounded up. For example, 5 frames
        // at 2 per line give 3 rows, so a 64x96 image yields 32x32 frames.
        int lineCount = (t.frameCount + t.framesPerLine - 1) / t.framesPerLine;
        int h = content.getHeight() / lineCount;

        // A size of zero arises when the image is narrower than framesPerLine pixels or shorter
        // than the row count.
        if (w <= 0 || h <= 0)
            throw new ResourceException("Invalid frame counts (width=" + w + ", height=" + h +
                ", frameCount=" + t.frameCount + ", framesPerLine=" + t.framesPerLine +
                ") for image: " + name);

        // Formats and component count are read after conversion, so they describe the pixels that
        // are actually copied.
        content = BufferedImageFormats.ensureSupported(content);
        InternalFormat internalFormat = InternalFormat.get(content);
        int components = content.getColorModel().getNumComponents();
        DataFormat format = DataFormat.get(content);
        DataType type = DataType.get(content);

        // The INTENSITY and ALPHA tags force a fixed swizzle. Otherwise the swizzle follows the
        // image's own channel layout.
        TexSwizzle swizzle;
        if (t.colorModel == TexTags.ColorModel.INTENSITY)
            swizzle = TexSwizzle.INTENSITY;
        else if (t.colorModel == TexTags.ColorModel.ALPHA)
            swizzle = TexSwizzle.ALPHA;
        else
            swizzle = TexSwizzle.getSwizzle(content);

        // Any minification filter other than plain LINEAR or NEAREST needs mipmap levels.
        boolean mipmaps = t.minFilter != MinFilter.LINEAR && t.minFilter != MinFilter.NEAREST;

        TexSampler sampler = new TexSampler(t.minFilter, t.magFilter, t.hWrap, t.vWrap, Wrap.REPEAT,
            t.anisotropic ? 4 : 0);

        final Tex tex = new Tex(gl, TexTarget.TEXTURE_2D_ARRAY, internalFormat,
            mipmaps, new TexSize(w, h, t.frameCount), sampler, swizzle);

        tex.setName(name);
        bindDisposal(tex);

        // One heap buffer of w*h*components elements, bytes or shorts to match the data type, is
        // reused for every frame. A heap buffer has the backing array that getDataElements and the
        // premultiplier write into.
        final Buffer data;
        if (type == DataType.UNSIGNED_BYTE)
            data = ByteBuffer.allocate(w * h * components);
        else
            data = ShortBuffer.allocate(w * h * components);

        // x and y are the frame's column and row in the grid, read left to right and then top to
        // bottom.
        int x = 0, y = 0;
        for (int i = 0; i < t.frameCount; i++) {

            content.getRaster().getDataElements(x * w, y * h, w, h, data.array());

            // Premultiplication runs in place on the copied frame, and only for 4-component or
            // 2-component data. Other component counts are uploaded unchanged.
            if (t.colorModel == TexTags.ColorModel.PREMULTIPLY) {
                if (components == 4) {
                    if (type == DataType.UNSIGNED_BYTE) {
                        byte[] pixels = (byte[])data.array();
                        AlphaPremultiplier.processRGBA8(pixels, w, h);
                    }
                    else {
                        assert type == DataType.UNSIGNED_SHORT;
                        short[] pixels = (short[])data.array();
                        AlphaPremultiplier.processRGBA16(pixels, w, h);
                    }
                }
                else if (components == 2) {
                    if (type == DataType.UNSIGNED_BYTE) {
                        byte[] pixels = (byte[])data.array();
                        AlphaPremultiplier.processLA8(pixels, w, h);
                    }
                    else {
                        assert type == DataType.UNSIGNED_SHORT;
                        short[] pixels = (short[])data.array();
                        AlphaPremultiplier.processLA16(pixels, w, h);
                    }
                }
            }

            // Frame i goes to layer i at level 0. The final flag is true only for the last frame
            // of a mipmapped texture, after every layer has been written.
            tex.setImage(0, new TexOffset(0, 0, i), new TexSize(w, h), format, type, data, mipmaps && i == t.frameCount - 1);

            x++;
            if (x >= t.framesPerLine) {
                x = 0;
                y++;
            }

        }

        return tex;
    }

}
