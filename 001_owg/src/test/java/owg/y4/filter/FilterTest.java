/*
 * Runs Filter menu actions (white noise, Gaussian blur and content-aware fill) on small images and
 * checks the results pixel by pixel, using ColourTest's helpers. Each test saves a clone of the
 * shared filter's settings and restores them with copyFrom in a finally block. selectRed builds a
 * selection from the red channel, and ColourTest and TransformTest use it to run filters inside a
 * selection.
 */
package owg.y4.filter;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.filter.ColourTest.*;

import org.junit.jupiter.api.Test;

import owg.y4.Y4Harness;
import owg.y4.canvas.Canvas;
import owg.y4.filter.patchmatch.PatchMatch;
import owg.y4.filter.selection.SelectionFromChannel;

class FilterTest {
	/** Selects the pixels whose red is set, through Selection/From Channel. */
	static void selectRed(Canvas c) throws Exception {
		SelectionFromChannel s = filter(SelectionFromChannel.class);
		// The previous channel is put back afterwards, so later actions see the old setting.
		SelectionFromChannel.Channel old = s.channel;
		s.channel = SelectionFromChannel.Channel.RED;
		try {
			Y4Harness.action("./Selection/From Channel");
		} finally {
			s.channel = old;
		}
	}

	@Test
	void whiteNoise() throws Exception {
		WhiteNoise n = filter(WhiteNoise.class);
		FilterImpl old = n.clone(WhiteNoise.class);
		try {
			// With these settings every pixel must be pure black or white; the 16..48 bounds on
			// the dark count out of 64 leave room for random output.
			n.amount = 1;
			n.type = true;
			n.grayscale = true;
			Canvas c = Y4Harness.newImage(8, 8, 0xFF808080);
			Y4Harness.action("./Filter/White Noise");
			int dark = 0;
			for (int i = 0; i < 64; i++) {
				int p = px(c, 0, i);
				assertTrue(p == 0xFF000000 || p == 0xFFFFFFFF, Integer.toHexString(p));
				if (p == 0xFF000000) dark++;
			}
			assertTrue(dark > 16 && dark < 48, "dark " + dark);
			n.type = n.grayscale = false;
			n.amount = 0.25f;
			byte[][] runs = new byte[3][];
			for (int i = 0; i < 3; i++) {
				// i/2 gives seeds 0, 0 and 1, so runs 0 and 1 share a seed and run 2 has another.
				n.seed = i / 2;
				c = Y4Harness.newImage(8, 8, 0xFF808080);
				Y4Harness.action("./Filter/White Noise");
				runs[i] = Y4Harness.pixels(c, 0);
			}
			assertFalse(java.util.Arrays.equals(runs[0], runs[2]), "another seed, other noise");
			assertArrayEquals(runs[0], runs[1], "same seed, same noise");
			// At amount 0.25 each colour channel stays within 64 of 128, while alpha stays exactly
			// 255.
			for (int i = 0; i < runs[0].length; i++) assertEquals(i % 4 == 3 ? 255 : 128, runs[0][i] & 0xFF, i % 4 == 3 ? 0 : 64);
			assertNotEquals(runs[0][0], runs[0][1], "channels differ");
		} finally {
			n.copyFrom(old);
		}
	}

	@Test
	void gaussianBlur() throws Exception {
		GaussianBlur g = filter(GaussianBlur.class);
		FilterImpl old = g.clone(GaussianBlur.class);
		try {
			g.xSize = g.ySize = 2;
			int[] in = new int[7 * 6];
			java.util.Arrays.fill(in, 0xFF000000);
			// A single white pixel at (3,2) in a black 7x6 image, so the blurred result is the
			// kernel's outer product centred there.
			in[2 * 7 + 3] = 0xFFFFFFFF;
			Canvas c = image(7, 6, in);
			Y4Harness.action("./Filter/Gaussian Blur");
			float[] k = GaussianBlur.makeKernel(2);
			// With σ=2/3, 2σ²=8/9, so the kernel's first-neighbour ratio is
			// exp(-1/(8/9))=exp(-9/8).
			assertEquals(Math.exp(-9 / 8.0), k[1] / k[0], 1e-4, "radius 2 is a standard deviation of 2/3");
			for (int y = 0; y < 6; y++) for (int x = 0; x < 7; x++) {
				int dx = Math.abs(x - 3), dy = Math.abs(y - 2);
				// Zero beyond radius 2; for example (4,2) expects k[1]·k[0]·255.
				double v = dx > 2 || dy > 2 ? 0 : k[dx] * k[dy] * 255;
				int p = px(c, 0, y * 7 + x);
				assertEquals(v, p & 0xFF, 1.5, x + "," + y);
				assertEquals(0xFF, p >>> 24);
			}
			// Masked by a selection of the left half: the right half keeps its pixels.
			in[2 * 7 + 3] = 0xFFFF0000;
			// Columns 0..2 and the centre pixel (3,2) are red, so those become the selection.
			for (int y = 0; y < 6; y++) for (int x = 0; x < 3; x++) in[y * 7 + x] = 0xFFFF0000;
			Canvas m = image(7, 6, in);
			selectRed(m);
			Y4Harness.gl(() -> {
				// The layer is cleared after selecting and only the centre is set to opaque white,
				// so the blur spreads that one pixel into transparent surroundings.
				m.getActiveLayer().setPixels(null, java.nio.ByteBuffer.wrap(new byte[7 * 6 * 4]));
				m.getActiveLayer().setPixels(new java.awt.Rectangle(3, 2, 1, 1), java.nio.ByteBuffer.wrap(new byte[] {-1, -1, -1, -1}));
				return null;
			});
			Y4Harness.action("./Filter/Gaussian Blur");
			// Pixel (3,1) lies inside the selection's bounding box but is not selected, so it
			// stays 0.
			assertEquals(0, px(m, 0, 7 + 3), "unselected, inside the selected bounds");
			assertEquals(0xFFFFFF, px(m, 0, 2 * 7 + 3) & 0xFFFFFF, "selected, blurred among transparent pixels");
			// Pixel (1,2) is selected and two columns from the centre, within the blur's radius.
			assertNotEquals(0, px(m, 0, 2 * 7 + 1) >>> 24, "selected, reached by the blur");
		} finally {
			g.copyFrom(old);
		}
	}

	@Test
	void contentAwareFill() throws Exception {
		int[] in = new int[16 * 16];
		// A green and blue checkerboard with a red 4x4 square at x and y 6..9 for the fill to
		// replace.
		for (int i = 0; i < in.length; i++) in[i] = (i % 16 + i / 16) % 2 == 0 ? 0xFF00FF00 : 0xFF0000FF;
		for (int y = 6; y < 10; y++) for (int x = 6; x < 10; x++) in[y * 16 + x] = 0xFFFF0000;
		Canvas c = image(16, 16, in);
		assertFalse(Y4Harness.gl(() -> owg.y4.menu.MenuItems.gather("./Filter/Content Aware Fill", false, null).isRunnable()), "needs a selection");
		selectRed(c);
		// A fixed seed makes the fill repeatable.
		filter(PatchMatch.class).seed = 0;
		Y4Harness.action("./Filter/Content Aware Fill");
		long end = System.currentTimeMillis() + 20_000;
		while (px(c, 0, 8 * 16 + 8) == 0xFFFF0000 && System.currentTimeMillis() < end) Thread.sleep(100);
		Thread.sleep(500);
		Y4Harness.action("./View/Navigate/Confirm");
		for (int y = 6; y < 10; y++) for (int x = 6; x < 10; x++) {
			int p = px(c, 0, y * 16 + x);
			assertTrue(p == 0xFF00FF00 || p == 0xFF0000FF, Integer.toHexString(p));
		}
		// Pixel (0,0) lies outside the selection and keeps its colour.
		assertEquals(0xFF00FF00, px(c, 0, 0));
		Y4Harness.action("./Edit/Undo");
		assertEquals(0xFFFF0000, px(c, 0, 8 * 16 + 8));
		// Confirmed before any level is done: the original pixels are kept, and undo and redo work.
		Canvas d = image(16, 16, in);
		selectRed(d);
		Y4Harness.gl(() -> {
			// Running the fill and closing its edit in one GL task confirms it before any
			// progress.
			owg.y4.menu.MenuItems.gather("./Filter/Content Aware Fill", false, null).run();
			d.undoMan.closeOpenEdit();
			return null;
		});
		Y4Harness.action("./Edit/Undo");
		Y4Harness.action("./Edit/Redo");
		// After undo and redo the centre is still red, so the original pixels were kept.
		assertEquals(0xFFFF0000, px(d, 0, 8 * 16 + 8));
	}
}
