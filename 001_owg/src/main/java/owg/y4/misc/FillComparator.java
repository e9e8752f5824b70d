/*
 * Each constant turns a reference color and a tolerance into a FillAlgorithm.TestFunction. It
 * builds a predicate over one pixel's channels and passes it, with the data width and the layer
 * and selection buffers, to TestFunctionImpl.rgba for byte RGBA pixels or TestFunctionImpl.hsva
 * for float pixels. Bytes are masked with 0xFF so channels compare as 0..255 rather than as signed
 * values. toString returns the friendly name.
 */
package owg.y4.misc;

import java.awt.Rectangle;
import java.nio.ByteBuffer;
import java.util.function.Predicate;

import owg.util.math.Modulo;
import owg.y4.misc.FillAlgorithm.TestFunction;

public enum FillComparator {
	RGB("RGB") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			Predicate<byte[]>
				pred;
			
			// A fully transparent reference matches only fully transparent pixels, and its color
			// channels are ignored; otherwise a pixel with any nonzero alpha is judged on color
			// alone.
			if (refRGBA[3] == 0) {
				pred = (rgba) -> rgba[3] == 0;
			} else {
				int
					refR = refRGBA[0] & 0xFF,
					refG = refRGBA[1] & 0xFF,
					refB = refRGBA[2] & 0xFF;
				
				// Tolerance is scaled to the 0..255 channel range and rounded: 0.1 gives
				// round(25.5) = 26, so a channel 26 away from the reference still matches.
				int
					//convert tolerance to bytes
					toleranceL = Math.round(255F * tolerance);
				
				pred = (rgba) -> {
					//only compare RGB, since alpha here is a trivial transparent/opaque check
					if (rgba[3] != 0
						&& Math.abs((rgba[0] & 0xFF) - refR) <= toleranceL
						&& Math.abs((rgba[1] & 0xFF) - refG) <= toleranceL
						&& Math.abs((rgba[2] & 0xFF) - refB) <= toleranceL
					) {
						return true;
					}
					return false;
				};
			}
			
			return TestFunctionImpl.rgba(dataBounds.width, layerData, selectionData, pred);
		}
	},
	RGBA("RGBA") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			// Color channels are multiplied by alpha before comparing, so color differences count
			// less where alpha is low; a pixel with alpha 0 has all products 0 and matches a
			// transparent reference whatever its color.
			int
				refA = refRGBA[3] & 0xFF,
				refR = (refRGBA[0] & 0xFF) * refA,
				refG = (refRGBA[1] & 0xFF) * refA,
				refB = (refRGBA[2] & 0xFF) * refA;
			
			// toleranceS is on the 255*255 scale of the alpha-multiplied channels and toleranceL
			// on the plain alpha scale; 0.1 gives 6503 and 26. With refA 255 and red 200, refR is
			// 51000, and an opaque pixel with red 220 gives 56100, a difference of 5100, which
			// passes.
			int
				toleranceS = Math.round(255F * 255F * tolerance),
				toleranceL = Math.round(255F * tolerance);
			
			Predicate<byte[]>
				pred = (rgba) -> {
					int a = rgba[3] & 0xFF;
					if (Math.abs(a - refA) <= toleranceL
						&& Math.abs((rgba[0] & 0xFF) * a - refR) <= toleranceS
						&& Math.abs((rgba[1] & 0xFF) * a - refG) <= toleranceS
						&& Math.abs((rgba[2] & 0xFF) * a - refB) <= toleranceS
					) {
						return true;
					}
					return false;
				};
			
			return TestFunctionImpl.rgba(dataBounds.width, layerData, selectionData, pred);
		}
	},
	ALPHA("Alpha") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			int
				refA = refRGBA[3] & 0xFF,
				
				toleranceL = Math.round(255F * tolerance);
			
			// Only alpha is compared and color is ignored, so a transparent reference needs no
			// special case here.
			Predicate<byte[]>
				pred = (rgba) -> {
					int a = rgba[3] & 0xFF;
					if (Math.abs(a - refA) <= toleranceL) {
						return true;
					}
					return false;
				};
			
			return TestFunctionImpl.rgba(dataBounds.width, layerData, selectionData, pred);
		}
	},
	LUMINANCE("Luminance") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			Predicate<byte[]>
				pred;
			
			if (refRGBA[3] == 0) {
				pred = (rgba) -> rgba[3] == 0;
			} else {
				final float
					rs = 0.001372549F,
					gs = 0.0018823529F,
					bs = 0.00066666666F;
				
				// The reference and each pixel are reduced to a weighted sum of R, G and B using
				// the three constants, and the difference is compared against the unscaled
				// tolerance.
				float
					refL = (refRGBA[0] & 0xFF) * rs + (refRGBA[1] & 0xFF) * gs + (refRGBA[2] & 0xFF) * bs;
				
				pred = (rgba) -> (
					rgba[3] != 0
					&& Math.abs((rgba[0] & 0xFF) * rs + (rgba[1] & 0xFF) * gs + (rgba[2] & 0xFF) * bs - refL) <= tolerance
				);
			}
			
			return TestFunctionImpl.rgba(dataBounds.width, layerData, selectionData, pred);
		}
	},
	HUE("Hue") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			Predicate<float[]>
				pred;
			
			if (refRGBA[3] == 0) {
				pred = (hsva) -> hsva[3] == 0F;
			} else {
				float
					halfTolerance = tolerance / 2F;
				
				float[]
					refRGB = new float[] { (refRGBA[0] & 0xFF) / 255f, (refRGBA[1] & 0xFF) / 255f, (refRGBA[2] & 0xFF) / 255f },
					refHSV = new float[3];
				// Only the first component of the converted reference is used, compared against
				// hsva[0].
				owg.util.color.RGB.toHSL(refRGB, refHSV);
				
				// The hue difference goes through Modulo.mod with bounds -0.5 and 0.5 before its
				// magnitude is taken, then is compared against half the tolerance, so the whole
				// tolerance covers both sides of the reference hue.
				pred = (hsva) -> (
					hsva[3] != 0F
					&& Math.abs(
						Modulo.mod(hsva[0] - refHSV[0], -0.5D, 0.5D)
					) <= halfTolerance
				);
			}
			
			return TestFunctionImpl.hsva(dataBounds.width, layerData, selectionData, pred);
		}
	},
	SATURATION("Saturation") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			Predicate<float[]>
				pred;
			
			if (refRGBA[3] == 0) {
				pred = (hsva) -> hsva[3] == 0F;
			} else {
				float[]
					refRGB = new float[] { (refRGBA[0] & 0xFF) / 255f, (refRGBA[1] & 0xFF) / 255f, (refRGBA[2] & 0xFF) / 255f },
					refHSV = new float[3];
				owg.util.color.RGB.toHSL(refRGB, refHSV);
				
				// Saturation is compared against the full tolerance, unlike hue, which uses half
				// of it.
				pred = (hsva) -> (
					hsva[3] != 0F
					&& Math.abs(hsva[1] - refHSV[1]) <= tolerance
				);
			}
			
			return TestFunctionImpl.hsva(dataBounds.width, layerData, selectionData, pred);
		}
	},
	COLOR("Color") {
		@Override
		public TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance) {
			
			Predicate<float[]>
				pred;
			
			if (refRGBA[3] == 0) {
				pred = (hsva) -> hsva[3] == 0F;
			} else {
				float
					halfTolerance = tolerance / 2F;
				
				float[]
					refRGB = new float[] { (refRGBA[0] & 0xFF) / 255f, (refRGBA[1] & 0xFF) / 255f, (refRGBA[2] & 0xFF) / 255f },
					refHSV = new float[3];
				owg.util.color.RGB.toHSL(refRGB, refHSV);
				
				// Both the HUE test and the SATURATION test must pass.
				pred = (hsva) -> (
					hsva[3] != 0F
					&& Math.abs(
						Modulo.mod(hsva[0] - refHSV[0], -0.5D, 0.5D)
					) <= halfTolerance
					&& Math.abs(hsva[1] - refHSV[1]) <= tolerance
				);
			}
			
			return TestFunctionImpl.hsva(dataBounds.width, layerData, selectionData, pred);
		}
	};
	
	public final String
		friendlyName;
	
	private FillComparator(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	@Override
	public String toString() {
		return friendlyName;
	}
	
	/**
	 * Of dataBounds, every constant here reads only the width.
	 */
	public abstract TestFunction createTestFunction(Rectangle dataBounds, ByteBuffer layerData, ByteBuffer selectionData, byte[] refRGBA, float tolerance);
}
