/*
 * Checks that ShallowSerializer writes an object's fields to a text file and reads them back,
 * copies an object without sharing its arrays, and falls back to default values for a missing file
 * or for lines it cannot parse. The values used carry characters and sizes a text format has to
 * handle.
 */
package owg.shallowserializer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import owg.y4.Y4;
import owg.y4.canvas.CanvasManager;

class ShallowSerializerTest {

	@Test
	void settingsRoundTripThroughAFile() throws Exception {
		// The parent directory "sub" does not exist yet, so the read only returns these values if
		// write creates it; a missing file reads as defaults, where winX is Integer.MIN_VALUE.
		File f = new File(Files.createTempDirectory("ser").toFile(), "sub/owg.y4.Y4.txt");
		ShallowSerializer<Y4.Y4Settings> s = new ShallowSerializer<>(Y4.Y4Settings.class);
		Y4.Y4Settings a = new Y4.Y4Settings();
		a.winX = -5;
		a.maximizedH = false;
		// Backslashes, quotes and a newline in one value make the round trip depend on escaping on
		// write and unescaping on read.
		a.cacheDir = "C:\\tmp\\a \"b\"\nc";
		// Five billion is out of int range, so the field must be written and parsed as a long.
		a.maxBackupsSize = 5_000_000_000L;
		a.vsync = Y4.VSync.ADAPTIVE;
		s.write(f, a);
		Y4.Y4Settings b = s.read(f);
		assertEquals(-5, b.winX);
		assertFalse(b.maximizedH);
		assertEquals(a.cacheDir, b.cacheDir);
		assertEquals(5_000_000_000L, b.maxBackupsSize);
		assertEquals(Y4.VSync.ADAPTIVE, b.vsync);

		ShallowSerializer<CanvasManager.FileChooserConfig> cs = new ShallowSerializer<>(CanvasManager.FileChooserConfig.class);
		CanvasManager.FileChooserConfig c = new CanvasManager.FileChooserConfig();
		// Commas, quotes and a closing bracket inside the entries test that array elements stay
		// separate in the text form.
		c.recent[0] = "/home/x, y";
		c.recent[1] = "a\"b]";
		CanvasManager.FileChooserConfig d = cs.copy(c);
		assertArrayEquals(c.recent, d.recent);
		// The copy must hold a new array rather than the same reference.
		assertNotSame(c.recent, d.recent);
	}

	@Test
	void missingFileGivesDefaultsAndMalformedLinesKeepThem() throws Exception {
		ShallowSerializer<Y4.Y4Settings> s = new ShallowSerializer<>(Y4.Y4Settings.class);
		File dir = Files.createTempDirectory("ser").toFile();
		assertEquals(Integer.MIN_VALUE, s.read(new File(dir, "none.txt")).winX);
		File f = new File(dir, "bad.txt");
		// Only "winY=7" is valid: the others hold a non-number for an int, no '=', an unknown enum
		// constant and an unknown field.
		Files.writeString(f.toPath(), "winX=twelve\nwinY=7\nno equals sign\nvsync=SIDEWAYS\nunknownField=1\n");
		Y4.Y4Settings b = s.read(f);
		// Bad lines leave their fields at the defaults, and a good line after a bad one is still
		// applied.
		assertEquals(Integer.MIN_VALUE, b.winX);
		assertEquals(7, b.winY);
		assertEquals(Y4.VSync.OFF, b.vsync);
	}
}
