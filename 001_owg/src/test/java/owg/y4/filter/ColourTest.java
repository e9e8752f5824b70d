/*
 * Runs the Colour menu's filters on tiny images through Y4Harness and compares each result with
 * values the test derives from the same formulas. The filters are shared instances held by
 * FilterManager and run by the menu actions, so tests that change their fields restore them in
 * finally blocks, either with clone and copyFrom or by putting back the old value. The test works
 * with ARGB ints while layers hold RGBA bytes; image and px convert between the two. FilterTest
 * and TransformTest import these static helpers.
 */
package owg.y4.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import owg.y4.Y4Harness;
import owg.y4.canvas.Canvas;
import owg.y4.filter.color.*;
import owg.y4.filter.selection.SelectionFromChannel;

class ColourTest {
	static final int C = 0x80C04020; // a=0x80 r=0xC0 g=0x40 b=0x20

	@SuppressWarnings("unchecked")
	static <T extends FilterImpl> T filter(Class<T> type) throws Exception {
		// Returns the first registered filter of the type; changing its fields changes what the
		// matching menu action does.
		for (FilterImpl f : Y4Harness.start().plugins.getInstance(FilterManager.class).filters) if (type.isInstance(f)) return (T) f;
		throw new AssertionError(type);
	}

	/** A w x h image with the given ARGB pixels, row by row. */
	static Canvas image(int w, int h, int... argb) throws Exception {
		// newImage makes the canvas the current image, so the menu actions that follow apply to
		// it; its zero fill is then overwritten.
		Canvas c = Y4Harness.newImage(w, h, 0);
		Y4Harness.gl(() -> {
			ByteBuffer b = ByteBuffer.allocate(w * h * 4);
			// One ARGB value per pixel in row order, w*h of them, each written as R, G, B, A
			// bytes.
			for (int v : argb) b.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v).put((byte) (v >>> 24));
			c.getActiveLayer().setPixels(null, b.flip());
			return null;
		});
		return c;
	}

	static int px(Canvas c, int layer, int i) throws Exception {
		byte[] p = Y4Harness.pixels(c, layer);
		// Rebuilds pixel i from RGBA bytes into ARGB, moving byte 3 to the top; for example bytes
		// {C0,40,20,80} give 0x80C04020.
		return (p[i * 4 + 3] & 0xFF) << 24 | (p[i * 4] & 0xFF) << 16 | (p[i * 4 + 1] & 0xFF) << 8 | p[i * 4 + 2] & 0xFF;
	}

	static void assertColour(int argb, int actual, int tolerance) {
		// Each of the four 8-bit channels is compared separately, so an off-by-one in one channel
		// passes within the tolerance.
		for (int s = 0; s < 32; s += 8)
			assertEquals(argb >>> s & 0xFF, actual >>> s & 0xFF, tolerance, String.format("expected %08X, was %08X", argb, actual));
	}

	static int argb(double a, double r, double g, double b) {
		// Channel fractions are rounded to 0..255 without clamping, so every input must lie in
		// 0..1.
		return (int) Math.round(a * 255) << 24 | (int) Math.round(r * 255) << 16 | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
	}

	static int run(String action, int in) throws Exception {
		Canvas c = image(1, 1, in);
		Y4Harness.action("./Colour/" + action);
		return px(c, 0, 0);
	}

	@Test
	void basicFilters() throws Exception {
		double r = 0xC0 / 255., g = 0x40 / 255., b = 0x20 / 255., a = 0x80 / 255.;
		// Negative inverts RGB and keeps alpha: 0xFF-0xC0=0x3F, 0xFF-0x40=0xBF, 0xFF-0x20=0xDF,
		// with alpha 0x80 unchanged.
		assertColour(0x803FBFDF, run("Negative", C), 1);
		// Luma with the Rec. 709 weights, written to all three channels.
		double l = 0.2126 * r + 0.7152 * g + 0.0722 * b;
		assertColour(argb(a, l, l, l), run("Grayscale", C), 1);
		assertColour(argb(a, r * a, g * a, b * a), run("Premultiply Alpha", C), 1);
		// Unpremultiplying divides by alpha 0x80/255≈0.502, so 0x80 becomes 0xFF, 0x40 becomes
		// 0x80 and 0x20 becomes 0x40.
		assertColour(0x80FF8040, run("Unpremultiply Alpha", 0x80804020), 1);
		assertColour(0xFFC04020, run("Saturate Alpha", C), 0);
		// Java's HSB hue, saturation and value fractions become R, G and B; HSV as RGB on that
		// result must give C back, within 2 because of rounding twice.
		float[] hsv = java.awt.Color.RGBtoHSB(0xC0, 0x40, 0x20, null);
		int hsvPx = argb(a, hsv[0], hsv[1], hsv[2]);
		assertColour(hsvPx, run("RGB as HSV", C), 1);
		assertColour(C, run("HSV as RGB", hsvPx), 2);
		Gamma gamma = filter(Gamma.class);
		// gamma holds one value per channel; with {2,1,0.5} the expected result is r², g unchanged
		// and √b.
		float[] old = gamma.gamma.clone();
		gamma.gamma = new float[] {2, 1, 0.5f, 1};
		try {
			assertColour(argb(a, r * r, g, Math.sqrt(b)), run("Gamma", C), 1);
		} finally {
			gamma.gamma = old;
		}
	}

	/** Sets the filter's fields (as its options would), runs its action and restores them. */
	static int adjusted(FilterImpl f, String action, int in, Runnable set) throws Exception {
		// The clone keeps the settings from before set runs, and copyFrom puts them back even when
		// the action throws.
		FilterImpl old = f.clone(f.getClass());
		set.run();
		try {
			return run(action, in);
		} finally {
			f.copyFrom(old);
		}
	}

	@Test
	void adjustments() throws Exception {
		double r = 0xC0 / 255., g = 0x40 / 255., b = 0x20 / 255., a = 0x80 / 255.;
		BrightnessContrast bc = filter(BrightnessContrast.class);
		double k = Math.pow(128, 0.5);
		// The expected contrast curve uses exponent k=√128≈11.31 on x·0.5+0.5; at x=0 both terms
		// are equal, so the value is 0.5.
		java.util.function.DoubleUnaryOperator curve = x -> Math.pow(x * 0.5 + 0.5, k) / (Math.pow(x * 0.5 + 0.5, k) + Math.pow(0.5 - x * 0.5, k));
		assertColour(argb(a, curve.applyAsDouble(r), curve.applyAsDouble(g), curve.applyAsDouble(b)),
				adjusted(bc, "Brightness_Contrast", C, () -> { bc.brightness = 0.5f; bc.contrast = 0.5f; }), 1);
		AdjustHSV hsv = filter(AdjustHSV.class);
		float[] h = java.awt.Color.RGBtoHSB(0xC0, 0x40, 0x20, null);
		// Java HSB with the hue turned half a circle, saturation halved and value moved halfway to
		// 1; HSBtoRGB returns an opaque colour, so alpha 0x80 is put back.
		int shifted = java.awt.Color.HSBtoRGB(h[0] + 0.5f, h[1] * 0.5f, h[2] * 0.5f + 0.5f) & 0xFFFFFF | 0x80000000;
		assertColour(shifted, adjusted(hsv, "Adjust HSV", C, () -> { hsv.hueShift = 0.5f; hsv.satFactor = -0.5f; hsv.valFactor = 0.5f; }), 1);
		AdjustRGBA rgba = filter(AdjustRGBA.class);
		// In the default mode the amounts are added to the channels: red 0.753-0.25, green
		// 0.251+0.5, alpha 0.502-0.25, blue unchanged.
		assertColour(argb(a - 0.25, r - 0.25, g + 0.5, b), adjusted(rgba, "Adjust RGBA", C, () -> { rgba.red = -0.25f; rgba.green = 0.5f; rgba.alpha = -0.25f; }), 1);
		// In Blend mode a positive amount moves the channel toward 1 (r·0.5+0.5) and a negative
		// one scales it toward 0 (g·0.75).
		assertColour(argb(a, r * 0.5 + 0.5, g * 0.75, b), adjusted(rgba, "Adjust RGBA", C, () -> { rgba.mode = AdjustRGBA.Mode.Blend; rgba.red = 0.5f; rgba.green = -0.25f; }), 1);
		ChannelSwizzle sw = filter(ChannelSwizzle.class);
		// Red takes blue 0x20, green keeps 0x40, blue takes alpha 0x80 and alpha takes red 0xC0,
		// giving 0xC0204080.
		assertColour(0xC0204080, adjusted(sw, "Channel Swizzle", C, () -> { sw.redSrc = SelectionFromChannel.Channel.BLUE; sw.blueSrc = SelectionFromChannel.Channel.ALPHA;
				sw.greenSrc = SelectionFromChannel.Channel.GREEN; sw.alphaSrc = SelectionFromChannel.Channel.RED; }), 0);
	}

	@Test
	void maskedFiltersOnAllLayersUndoWithTheFloatOffTheCanvas() throws Exception {
		// The low bytes 1..4 keep the pixels distinct; only the first two have red, so selectRed
		// selects those.
		Canvas c = image(4, 1, 0xFFFF0001, 0xFFFF0002, 0xFF000003, 0xFF000004);
		FilterTest.selectRed(c);
		Y4Harness.action("./Selection/Float");
		// Moves the floating selection 10 pixels right, wholly off the 4-wide canvas.
		Y4Harness.gl(() -> { c.setFloatOffset(new java.awt.Point(10, 0)); return null; });
		for (MultiLayerFilterImpl f : new MultiLayerFilterImpl[] {filter(Negative.class), filter(AdjustRGBA.class)}) {
			owg.y4.undo.MultiLayerEdit.Target old = f.target;
			f.target = owg.y4.undo.MultiLayerEdit.Target.ALL_LAYERS;
			try {
				Y4Harness.action(f instanceof Negative ? "./Colour/Negative" : "./Colour/Adjust RGBA");
			} finally {
				f.target = old;
			}
			// Closing the open edit records it so that undo has a step to undo; undo returns
			// whether it undid one.
			Y4Harness.gl(() -> { c.undoMan.closeOpenEdit(); return null; });
			assertTrue(Y4Harness.gl(() -> c.undoMan.undo()), f + " undoes");
		}
	}

	@Test
	void histogramMatching() throws Exception {
		Canvas c = image(2, 1, 0xFF0A0000, 0xFFC8FF00);
		Y4Harness.action("./Edit/Copy Layer");
		Y4Harness.action("./Colour/Histogram Matching");
		assertEquals(0xFF0A0000, px(c, 1, 0), "matching a layer to its copy keeps it");
		Y4Harness.gl(() -> {
			// Writes reds 50 and 60 with green 7 into the active layer, the copy at index 1; after
			// matching to layer 0, red 50 becomes 0x0A, red 60 becomes 0xC8 and both greens become
			// 0xFF.
			c.getActiveLayer().setPixels(null, ByteBuffer.wrap(new byte[] {50, 7, 0, -1, 60, 7, 0, -1}));
			return null;
		});
		Y4Harness.action("./Colour/Histogram Matching");
		assertEquals(0xFF0AFF00, px(c, 1, 0));
		assertEquals(0xFFC8FF00, px(c, 1, 1));
		Y4Harness.gl(() -> c.undoMan.undo());
		// Undo brings back red 0x32 (50) and green 7.
		assertEquals(0xFF320700, px(c, 1, 0));
		Y4Harness.action("./Edit/Delete Layer");
		// With a single layer left, Histogram Matching is not runnable.
		assertFalse(Y4Harness.gl(() -> owg.y4.menu.MenuItems.gather("./Colour/Histogram Matching", false, null).isRunnable()));
	}

	@Test
	void rgbaSplit() throws Exception {
		Canvas c = image(1, 1, C);
		Y4Harness.action("./Colour/RGBA Split");
		// The split layers go from alpha at index 0 to red at index 3.
		assertEquals(4, c.layers.size());
		String[] names = {"Layer 0.A", "Layer 0.B", "Layer 0.G", "Layer 0.R"};
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], c.layers.get(i).getName());
			// Only the alpha layer keeps the original alpha; each channel layer holds the same
			// colour made opaque.
			assertColour(i == 0 ? C : C | 0xFF000000, px(c, i, 0), 0);
		}
		assertEquals(owg.y4.bc.yiffyaff.BlendingMode.RED.id(), c.layers.get(3).settings.blendMode);
		assertEquals(owg.y4.bc.yiffyaff.BlendingMode.BLUE.id(), c.layers.get(1).settings.blendMode);
	}

	@Test
	void quantise() throws Exception {
		owg.y4.filter.color.quant.Quantization q = filter(owg.y4.filter.color.quant.Quantization.class);
		FilterImpl old = q.clone(q.getClass());
		try {
			q.rVals = q.gVals = q.bVals = 2;
			// With two levels per channel, 0xC0 goes to 0xFF and 0x40 and 0x20 go to 0, while
			// alpha stays 0x80.
			assertEquals(0x80FF0000, run("Quantise Colours", C));
			for (var d : new owg.y4.filter.color.quant.Quantization.DitherType[] {owg.y4.filter.color.quant.Quantization.DitherType.FLOYD_STEINBERG,
					owg.y4.filter.color.quant.Quantization.DitherType.ORDERED}) {
				q.dither = d;
				// Mid-grey reduced to two levels: each dither type must give only black or white,
				// about half white, 32 of 64 within 2.
				Canvas c = Y4Harness.newImage(8, 8, 0xFF808080);
				Y4Harness.action("./Colour/Quantise Colours");
				int white = 0;
				for (int i = 0; i < 64; i++) {
					int p = px(c, 0, i);
					assertTrue(p == 0xFFFFFFFF || p == 0xFF000000, Integer.toHexString(p));
					if (p == -1) white++;
				}
				assertEquals(32, white, 2, d.toString());
			}
			q.dither = owg.y4.filter.color.quant.Quantization.DitherType.NONE;
			// Two palette colours for an image with exactly two distinct colours keeps both
			// exactly.
			q.palette = owg.y4.filter.color.quant.Quantization.PaletteType.OPTIMIZED_OCTREE;
			q.maxColors = 2;
			Canvas c = image(3, 1, 0xFF123456, 0xFFFEDCBA, 0xFF123456);
			Y4Harness.action("./Colour/Quantise Colours");
			assertEquals(0xFF123456, px(c, 0, 0));
			assertEquals(0xFFFEDCBA, px(c, 0, 1));
		} finally {
			q.copyFrom(old);
		}
	}

	static void texts(owg.bastardgui.HComponent h, java.util.List<String> out) {
		// Collects the text of every HText in the tree, depth first and in child order.
		if (h instanceof owg.bastardgui.HText) out.add(((owg.bastardgui.HText) h).getText());
		if (h instanceof owg.bastardgui.HContainer) for (var k : ((owg.bastardgui.HContainer) h).toArray()) texts(k, out);
	}

	@Test
	void analyseColours() throws Exception {
		Canvas c = image(2, 2, 0xFF808080, 0x80808080, 0xFF808080, 0x40FF0000);
		Y4Harness.action("./Colour/Analyse Colours");
		java.util.List<String> t = new java.util.ArrayList<>();
		Y4Harness.gl(() -> {
			// Reads Workspace's private popup field by reflection, then disposes of the popup once
			// its texts are read.
			var f = owg.y4.gui.workspace.Workspace.class.getDeclaredField("popup");
			f.setAccessible(true);
			var popup = (owg.y4.gui.bastard.BastardPopup) f.get(Y4Harness.start().plugins.getInstance(owg.y4.gui.workspace.Workspace.class));
			texts(popup.root, t);
			popup.dispose();
			return null;
		});
		// Coordinates are x, y: (1,1), which is 0x40FF0000, is the first coloured pixel, and
		// (1,0), with alpha 0x80, is the first partially transparent one; the three distinct
		// values stay distinct when premultiplied.
		assertEquals(java.util.List.of(c.getName() + " (2x2)", "Colour image (first coloured pixel at: 1, 1)",
				"Nonbinary transparency (first partially transparent pixel at: 1, 0)", "3 unique pixels (straight alpha)",
				"3 unique pixels (premultiplied alpha)"), t);
	}
}
