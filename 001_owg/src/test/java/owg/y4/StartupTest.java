/*
 * Starts the program, checks that each top-level menu is found, and applies Negative to a 4x3
 * image, expecting each colour byte inverted and alpha left at 255.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import owg.y4.canvas.Canvas;
import owg.y4.menu.MenuItems;

class StartupTest {
	@Test
	void startsWithItsMenusAndAppliesAFilter() throws Exception {
		Y4 y4 = Y4Harness.start();
		assertNotNull(y4.plugins.getInstance(owg.y4.filter.FilterManager.class));
		for (String menu : new String[] {"File", "Edit", "Options", "View", "Selection", "Transform", "Colour", "Filter", "Help"}) {
			assertNotNull(Y4Harness.gl(() -> MenuItems.gather("./" + menu, true, null)), menu);
		}
		Canvas c = Y4Harness.newImage(4, 3, 0xFF20C040);
		Y4Harness.action("./Colour/Negative");
		// Layer 0's bytes, RGBA, with the first pixel first.
		byte[] p = Y4Harness.pixels(c, 0);
		assertEquals(255 - 0x20, p[0] & 0xFF);
		assertEquals(255 - 0xC0, p[1] & 0xFF);
		assertEquals(255 - 0x40, p[2] & 0xFF);
		assertEquals(255, p[3] & 0xFF);
	}
}
