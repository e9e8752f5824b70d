/*
 * Loads a GIMP brush (GBR). read takes a big-endian header size, the fixed header fields, an
 * optional magic and spacing block, and the trailing name. It then reads the pixel body and
 * converts it to 8-bit gray, 32-bit float gray or premultiplied RGBA8. getTexture uploads that
 * body once and caches the Tex; getIcon samples it into a small AWT image and caches the icon.
 * unload drops both caches so the next use rebuilds them, and DUMMY is a ready-made 1×1 brush at
 * full intensity.
 */
package owg.y4.paintbrush;

import com.jogamp.opengl.GL3;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HRoot;
import owg.gl.DataType;
import owg.gl.texture.MagFilter;
import owg.gl.texture.MinFilter;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.gl.texture.Wrap;
import owg.util.math.Vector3D;
import owg.util.struct.Struct;

public class GBR implements Brush {
  /**
   * The letters G, I, M, P packed high byte first; read compares this with header2.magic_number
   * for versions 2 and 3.
   */
  protected static final int GIMP = ('G' << 24)
                                  |('I' << 16)
                                  |('M' <<  8)
                                  |('P' <<  0);

  /**
   * Mipmapped linear filtering for scaled stamps; clamping to the border keeps samples outside the
   * brush from wrapping to the opposite edge.
   */
  protected static final TexSampler SAMPLER = new TexSampler(
    MinFilter.LINEAR_MIPMAP_LINEAR,
    MagFilter.LINEAR,
    Wrap.CLAMP_TO_BORDER,
    Wrap.CLAMP_TO_BORDER
  );

  public static final GBR DUMMY = new GBR();
  static {
    DUMMY.name = "Dummy Brush";
    // Header size as a version 1 file would store it: 20 bytes for five ints, plus the name and
    // one terminating byte, here 32.
    DUMMY.headerSize = 20+DUMMY.name.length()+1;
    DUMMY.header1.version = 1;
    DUMMY.header1.width = 1;
    DUMMY.header1.height = 1;
    DUMMY.header1.bytes = 1;
    DUMMY.header2.spacing = 100;
    DUMMY.body = new byte[]{(byte)0xFF};
    DUMMY.internalFormat = SizedFormat.R8;
    DUMMY.swizzle = TexSwizzle.INTENSITY;
  }



  /**
   * Palette for 8-bit icons: all 256 entries are white and entry i has alpha i, so a gray value
   * becomes coverage.
   */
  protected static final IndexColorModel ALPHA_CM;
  static {
    byte[] w = new byte[256];
    Arrays.fill(w, (byte)0xFF);
    byte[] a = new byte[256];
    for (int i = 0; i < 256; i++) a[i] = (byte)i;
    ALPHA_CM = new IndexColorModel(
      8,
      256,
      w,
      w,
      w,
      a
    );
  }
  public static class Header1 {
    @Struct.N(0) public int version;
    @Struct.N(1) public int width;
    @Struct.N(2) public int height;
    @Struct.N(3) public int bytes;
  }
  public static class Header2 {
    @Struct.N(0) public int magic_number;
    @Struct.N(1) public int spacing;
  }

  public int headerSize;
  public Header1 header1 = new Header1();
  public Header2 header2 = new Header2();
  public String name;
  public byte[] body;

  protected SizedFormat internalFormat;
  protected TexSwizzle swizzle;

  public static GBR read(InputStream in) throws IOException{
    GBR r = new GBR();
    // ByteBuffer defaults to big-endian, so the size is read high byte first.
    ByteBuffer sz = ByteBuffer.allocate(4);

    fill(sz, in);
    r.headerSize = sz.getInt();

    // 20 bytes is the size int plus the four Header1 ints; anything smaller could not hold
    // header1.
    if (r.headerSize < 20) throw new IOException("Header size must be at least 20, got: "+r.headerSize);
    ByteBuffer hdr = ByteBuffer.allocate(r.headerSize-4);
    fill(hdr, in);
    Struct.read(r.header1, hdr);

    if (r.header1.version < 1 || r.header1.version > 3) {
      throw new IOException("Unsupported GBR version: "+r.header1.version);
    }
    // Versions 2 and 3 carry magic and spacing after header1. Version 1 has neither, and spacing
    // defaults to 100, which getStep turns into 1.0.
    if (r.header1.version > 1) {
      Struct.read(r.header2, hdr);
      if (r.header2.magic_number != GIMP) {
        throw new IOException("Incorrect GBR magic number: "+Integer.toHexString(r.header2.magic_number));
      }
    } else {
      r.header2.spacing = 100;
    }
    // Trailing zero bytes are cut off the limit so they stay out of the name; whatever the header
    // fields leave is decoded as UTF-8.
    while (hdr.limit() > hdr.position() && hdr.get(hdr.limit()-1)==0) {
      hdr.limit(hdr.limit()-1);
    }
    r.name = new String(hdr.array(), hdr.position(), hdr.remaining(), StandardCharsets.UTF_8);

    int spp;// source bytes per pixel
    int dpp;//dest bytes per pixel
    // In version 3, 18 marks 16-bit gray; two source bytes per pixel become one four-byte float.
    if (r.header1.version == 3 && r.header1.bytes == 18) {
      // 16-bit values, widened to 32-bit floats
      spp = 2;
      dpp = 4;
      r.internalFormat = SizedFormat.R32F;
      r.swizzle = TexSwizzle.INTENSITY;
    } else if (r.header1.bytes == 1) {
      // grayscale brush
      spp = 1;
      dpp = 1;
      r.internalFormat = SizedFormat.R8;
      r.swizzle = TexSwizzle.INTENSITY;
    } else if (r.header1.bytes == 4) {
      // pixbuf
      spp = 4;
      dpp = 4;
      r.internalFormat = SizedFormat.RGBA8;
      r.swizzle = TexSwizzle.DEFAULT;
    } else {
      throw new IOException("Unsupported bytes per pixel: "+r.header1.bytes);
    }


    if (r.header1.width <= 0 || r.header1.height <= 0) {
      throw new IOException("Invalid GBR dimensions: "+r.header1.width+"x"+r.header1.height);
    }
    long pixelCount = (long)r.header1.width * (long)r.header1.height;
    // Rejects bodies whose destination array would pass the array size limit. Example: 30000×30000
    // gray needs 900,000,000 bytes and passes, while the same size as float needs 3.6e9 and fails.
    if (pixelCount * dpp > Integer.MAX_VALUE - 8) {
      throw new IOException("GBR dimensions too large: "+r.header1.width+"x"+r.header1.height);
    }

    // Only the source bytes are read; for float the array is larger and is filled by the widening
    // below.
    int length = (int)(pixelCount * spp);
    r.body = new byte[(int)(pixelCount * dpp)];




    // A single read may return fewer bytes, so this loops until length; zero or −1 counts as
    // truncation.
    for (int offset = 0, d; offset < length; offset += d) {
      d = in.read(r.body, offset, length-offset);
      if (d <= 0) throw new EOFException("Unexpected end of GBR body");
    }
    if (r.internalFormat.closestType == DataType.FLOAT) {
      // Widens in place from back to front, because the destination is twice the size and a
      // forward pass would overwrite source bytes not yet read. Each big-endian 16-bit value
      // becomes the top two bytes of a little-endian float, the low two bytes are zeroed, and
      // getIcon reads it back in that order.
      for (int i = r.body.length-4, j = length-2; i >= 0; i-=4, j-=2) {
        r.body[i+3] = r.body[j];
        r.body[i+2] = r.body[j+1];
        r.body[i] = 0;
        r.body[i+1] = 0;
      }
    }
    if (spp == 4) {
      // pre-multiply alpha in color channels
      int a;
      // Example: alpha 128 and channel 255 give 255·128/255 = 128; integer division truncates.
      for (int i = 0; i < r.body.length; i+=4){
        a = r.body[i+3]&0xFF;
        r.body[i  ] = (byte)((r.body[i  ]&0xFF)*a/255);
        r.body[i+1] = (byte)((r.body[i+1]&0xFF)*a/255);
        r.body[i+2] = (byte)((r.body[i+2]&0xFF)*a/255);
      }
    }

    return r;

  }
  /**
   * Fills buf's backing array from the stream until it is full, then flips it so reading starts at
   * 0; short input throws EOFException.
   */
  protected static void fill(ByteBuffer buf, InputStream fin) throws IOException {
    while (buf.hasRemaining()) {
      int r = fin.read(buf.array(), buf.position(), buf.remaining());
      if (r <= 0) throw new EOFException("Unexpected end of GBR header");
      buf.position(buf.position()+r);
    }
    buf.flip();
  }

  @Override
  public float getStep(int seed) {
    // Spacing is a percentage: 100 gives 1.0 and 25 gives 0.25. The seed is ignored.
    return header2.spacing/100f;
  }

  @Override
  public String getName() {
    return name;
  }
  protected Tex tex;
  protected HBrushIcon icon;

  @Override
  public Tex getTexture(GL3 gl, Vector3D point, float[] timeTilt, double velocity, double angle, int number, int seed) {
    // Created on the first call and reused afterwards; every stamp parameter is ignored because a
    // GBR holds one fixed image.
    if (tex == null) {
      tex = new Tex(gl, name, TexTarget.TEXTURE_2D, internalFormat, true, new TexSize(header1.width, header1.height), SAMPLER, swizzle);
      tex.setImage(internalFormat.baseFormat, internalFormat.closestType, ByteBuffer.wrap(body));
    }
    return tex;
  }

  @Override
  public HBrushIcon getIcon(HRoot root) {
    if (icon == null){

      final int dim = root.skin.scale(24);
      // fit into a dim x dim square, keeping the aspect ratio
      final int mx, my, mw, mh;
      // Example: a 100×50 brush at dim 24 gives mw 24, mh 12 and my 6, centring it vertically.
      // Math.max keeps a very thin brush at least one pixel wide.
      if (header1.width > header1.height) {
        mx = 0;
        mw = dim;
        mh = Math.max(1, dim * header1.height / header1.width);
        my = (dim-mh)/2;
      } else {
        my = 0;
        mh = dim;
        mw = Math.max(1, dim * header1.width/ header1.height);
        mx = (dim-mw)/2;
      }

      BufferedImage image;

      byte[] scaledData;
      if (internalFormat.closestType == DataType.FLOAT) {
        image = new BufferedImage(mw, mh, BufferedImage.TYPE_BYTE_INDEXED, ALPHA_CM);

        ByteBuffer srcData = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        scaledData = new byte[mw*mh];

        for (int i = 0, s0, s, y = 0; y < mh; y++) {
          // Nearest-neighbour sampling at cell centres: source row = (y·height + height/2)/mh; for
          // example, height 50, mh 12 and y 0 give row 2. Floats from 0 to 1 are scaled to palette
          // indices 0–255.
          s0 = (y*header1.height + header1.height/2)/mh * header1.width;
          for (int x = 0; x < mw; x++, i++) {
            s = s0 + (x*header1.width + header1.width/2)/mw;
            scaledData[i] = (byte)(0xFF*srcData.getFloat(4*s));
          }
        }
      } else if (header1.bytes == 4) {
        image = new BufferedImage(mw, mh, BufferedImage.TYPE_4BYTE_ABGR_PRE);
        scaledData = new byte[mw*mh*4];
        for (int i = 0, s0, s, y = 0; y < mh; y++) {
          // Same sampling, with four bytes per pixel; body is already premultiplied, which matches
          // the _PRE image type.
          s0 = 4*((y*header1.height + header1.height/2)/mh) * header1.width;
          for (int x = 0; x < mw; x++, i+=4) {
            s = s0 + 4*((x*header1.width + header1.width/2)/mw);
            scaledData[i  ] = body[s];
            scaledData[i+1] = body[s+1];
            scaledData[i+2] = body[s+2];
            scaledData[i+3] = body[s+3];
          }
        }
      } else {
        image = new BufferedImage(mw, mh, BufferedImage.TYPE_BYTE_INDEXED, ALPHA_CM);
        scaledData = new byte[mw*mh];
        for (int i = 0, s0, s, y = 0; y < mh; y++) {
          s0 = (y*header1.height + header1.height/2)/mh * header1.width;
          for (int x = 0; x < mw; x++, i++) {
            s = s0 + (x*header1.width + header1.width/2)/mw;
            // Gray bytes serve directly as palette indices, that is, as alpha.
            scaledData[i] = body[s];
          }
        }
      }
      image.getRaster().setDataElements(0,0,mw,mh,scaledData);

      // Draws the sampled image offset by mx and my inside a dim×dim square; g is cast to
      // AWTGraphics.
      icon = new HBrushIcon() {

        @Override
        public void paintIcon(Object none, HGraphics g, int x, int y) {
          ((AWTGraphics)g).g.drawImage(image, x+mx, y+my,null);
        }

        @Override
        public int getIconWidth() {
          return dim;
        }

        @Override
        public int getIconHeight() {
          return dim;
        }
      };
    }
    return icon;
  }
  @Override
  public void unload() {
    // Disposes the GL texture and clears both caches; body is kept, so getTexture and getIcon can
    // rebuild them.
    if (tex != null) {
      tex.dispose();
      tex = null;
    }
    icon = null;
  }
};
