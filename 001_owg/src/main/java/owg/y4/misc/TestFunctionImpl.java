/*
 * Adapts a layer buffer with 4 bytes per pixel to FillAlgorithm.TestFunction. test(x, y) loads the
 * pixel at row-major index y·dataWidth + x into scratch arrays, passes them to a predicate, and
 * returns 0xFF or 0 as a byte. The RGBA variants pass the raw bytes; the HSVA variants pass four
 * floats filled by RGB.toHSL, plus alpha. The variants ending in S also read one selection byte at
 * the same index and return it instead of 0xFF. The rgba and hsva factories choose the variant by
 * whether selectionData is null.
 */
package owg.y4.misc;

import java.nio.ByteBuffer;
import java.util.function.Predicate;

import owg.util.color.RGB;

public abstract class TestFunctionImpl implements FillAlgorithm.TestFunction {
  public final int dataWidth;
  public final ByteBuffer layerData;

  public TestFunctionImpl(int dataWidth, ByteBuffer layerData) {
    this.dataWidth = dataWidth;
    // A read-only view has its own position, so the position calls in test never move the caller's
    // buffer. Each call still overwrites this instance's position and scratch arrays, so one
    // instance must not serve two threads at once.
    this.layerData = layerData.asReadOnlyBuffer();
  }

  public static class RGBA extends TestFunctionImpl {
    public final byte[] pixRGBA = new byte[4];
    public final Predicate<byte[]> test;
    public RGBA(int dataWidth, ByteBuffer layerData, Predicate<byte[]> test) {
      super(dataWidth, layerData);
      this.test = test;
    }
    /**
     * The predicate sees signed bytes in buffer order; it must mask with 0xFF to get values 0–255.
     */
    @Override public final byte test(int x, int y) {
      position(x, y);
      return (byte)(test.test(pixRGBA)? 0xFF : 0x00);
    }
    public final void position(int localX, int localY) {
      // Example: dataWidth 640 and (3, 2) give pixel 1283, at byte offset 5132. An index past the
      // end makes ByteBuffer throw.
      int base = localY * dataWidth + localX;
      layerData.position(base * 4);
      layerData.get(pixRGBA);
    }
  }
  public static class RGBAS extends TestFunctionImpl {
    public final byte[] pixRGBA = new byte[4];
    public final Predicate<byte[]> test;
    public final ByteBuffer selectionData;
    public byte sValue;
    public RGBAS(int dataWidth, ByteBuffer layerData, ByteBuffer selectionData, Predicate<byte[]> test) {
      super(dataWidth, layerData);
      this.selectionData = selectionData;
      this.test = test;
    }
    @Override public final byte test(int x, int y) {
      position(x, y);
      // Returns the selection byte read by position, so a partial selection strength passes
      // through to the fill.
      return test.test(pixRGBA)? sValue : 0x00;
    }
    public final void position(int localX, int localY) {
      int base = localY * dataWidth + localX;
      layerData.position(base * 4);
      layerData.get(pixRGBA);
      // The selection holds one byte per pixel and uses the same width as the layer.
      sValue = this.selectionData.get(base);
    }
  }
  /**
   * A null selection gives a test that returns only 0xFF or 0.
   */
  public static FillAlgorithm.TestFunction rgba(int width, ByteBuffer layerData, ByteBuffer selectionData, Predicate<byte[]> pred) {
    if (selectionData == null) {
      return new RGBA(width, layerData, pred);
    } else {
      return new RGBAS(width, layerData, selectionData, pred);
    }
  }

  public static class HSVA extends TestFunctionImpl {
    public final byte[] pixRGBA = new byte[4];
    public final float[] pixRGB = new float[3];
    public final float[] pixHSVA = new float[4];
    public final Predicate<float[]> test;
    public HSVA(int dataWidth, ByteBuffer layerData, Predicate<float[]> test) {
      super(dataWidth, layerData);
      this.test = test;
    }
    @Override public final byte test(int x, int y) {
      position(x, y);
      return (byte)(test.test(pixHSVA)? 0xFF : 0x00);
    }
    public final void position(int localX, int localY) {
      int base = localY * dataWidth + localX;
      layerData.position(base * 4);
      layerData.get(pixRGBA);
      // Channels are normalised to 0–1; for example, byte 0x80 becomes 128/255 ≈ 0.502.
      pixRGB[0] = (pixRGBA[0]&0XFF)/255f;
      pixRGB[1] = (pixRGBA[1]&0XFF)/255f;
      pixRGB[2] = (pixRGBA[2]&0XFF)/255f;
      // Alpha goes into slot 3 before the conversion, which receives pixHSVA as its output.
      pixHSVA[3] = (pixRGBA[3]&0XFF)/255f;
      RGB.toHSL(pixRGB, pixHSVA);
    }
  }
  public static class HSVAS extends TestFunctionImpl {
    public final byte[] pixRGBA = new byte[4];
    public final float[] pixRGB = new float[3];
    public final float[] pixHSVA = new float[4];
    public final Predicate<float[]> test;
    public final ByteBuffer selectionData;
    public byte sValue;
    public HSVAS(int dataWidth, ByteBuffer layerData, ByteBuffer selectionData, Predicate<float[]> test) {
      super(dataWidth, layerData);
      this.selectionData = selectionData;
      this.test = test;
    }
    @Override public final byte test(int x, int y) {
      position(x, y);
      return test.test(pixHSVA)? sValue : 0x00;
    }
    public final void position(int localX, int localY) {
      int base = localY * dataWidth + localX;
      layerData.position(base * 4);
      layerData.get(pixRGBA);
      pixRGB[0] = (pixRGBA[0]&0XFF)/255f;
      pixRGB[1] = (pixRGBA[1]&0XFF)/255f;
      pixRGB[2] = (pixRGBA[2]&0XFF)/255f;
      pixHSVA[3] = (pixRGBA[3]&0XFF)/255f;
      RGB.toHSL(pixRGB, pixHSVA);
      sValue = this.selectionData.get(base);
    }
  }
  public static FillAlgorithm.TestFunction hsva(int width, ByteBuffer layerData, ByteBuffer selectionData, Predicate<float[]> pred) {
    if (selectionData == null) {
      return new HSVA(width, layerData, pred);
    } else {
      return new HSVAS(width, layerData, selectionData, pred);
    }
  }
}
