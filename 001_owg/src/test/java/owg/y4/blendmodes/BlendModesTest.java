package owg.y4.blendmodes;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import owg.y4.Y4;
import owg.y4.Y4Harness;
import owg.y4.bc.yy.YYBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.Layer;

/** A half-transparent blue layer over an opaque red one, composited in each kind of blend mode. */
class BlendModesTest {

	@BeforeAll
	static void start() throws Exception {
		// The blend modes' shader files are named relative to the running program's directory.
		Y4Harness.start();
	}

	static int[] composite(BlendModeID mode) throws Exception {
		Canvas c = Y4Harness.newImage(1, 1, 0xFFFF0000);
		Y4Harness.action("./Edit/New Layer");
		return Y4Harness.gl(() -> {
			assertEquals(2, c.layers.size());
			Layer top = c.layers.get(1);
			top.setPixels(null, ByteBuffer.wrap(new byte[] {0, 0, (byte) 255, (byte) 128}));
			top.settings.blendMode = mode;
			c.compositor.update();
			ByteBuffer out = ByteBuffer.allocateDirect(4);
			c.compositor.getComposite(1, false).getImage(out);
			return new int[] {out.get(0) & 0xFF, out.get(1) & 0xFF, out.get(2) & 0xFF, out.get(3) & 0xFF};
		});
	}

	static void assertPixel(int[] expected, int[] actual) {
		for (int i = 0; i < 4; i++) assertEquals(expected[i], actual[i], 2, "channel " + i);
	}

	@Test
	void compositingModes() throws Exception {
		assertPixel(new int[] {127, 0, 128, 255}, composite(CoreBlendModes.SRC_OVER.id()));
		assertPixel(new int[] {255, 0, 0, 255}, composite(CoreBlendModes.DST_OVER.id()));
		assertPixel(new int[] {255, 0, 0, 127}, composite(CoreBlendModes.ERASE.id()));
		assertPixel(new int[] {0, 0, 255, 128}, composite(CoreBlendModes.REPLACE.id()));
	}

	@Test
	void generatedModeFromItsSourceText() throws Exception {
		BlendModeID multiply = Y4.y4.plugins.getInstance(YYBlendModes.class).MULTIPLY_RGBA.id();
		assertPixel(new int[] {128, 0, 0, 191}, composite(multiply));
		// Overlay follows dst, Hard Light follows src: below one half multiply, above it screen
		assertPixel(new int[] {255, 0, 0, 255}, composite(owg.y4.bc.yiffyaff.BlendingMode.OVERLAY.id()));
		assertPixel(new int[] {128, 0, 128, 255}, composite(owg.y4.bc.yiffyaff.BlendingMode.HARD_LIGHT.id()));
	}
}
