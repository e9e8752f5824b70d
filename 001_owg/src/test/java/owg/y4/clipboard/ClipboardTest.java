/*
 * Tests clipboard exchange with another process by writing OTHER_APP to a temporary directory and
 * running it in a second JVM, which either reads the system clipboard as the MIME types it is
 * given or owns an image on it until its stdin closes. Copy is checked by reading back what the
 * program put on the clipboard, and paste by having the other process own an image before the
 * Paste action runs. All tests share the one program instance that Y4Harness starts, so each one
 * creates or selects its own image first.
 */
package owg.y4.clipboard;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import owg.y4.Y4Harness;
import owg.y4.canvas.Canvas;

/** Copy and paste between the program and another application (a second JVM) on the X11 clipboard. */
class ClipboardTest {
	/**
	 * JUnit gives each test a fresh temporary directory, where OtherApp.java is written.
	 */
	@TempDir Path dir;

	/** Reads the clipboard as each MIME type (printing size and two pixels), or owns a 3x2 image until stdin closes. */
	static final String OTHER_APP = String.join("\n",
		"import java.awt.*; import java.awt.datatransfer.*; import java.awt.image.*; import java.io.*; import javax.imageio.*;",
		"public class OtherApp { public static void main(String[] a) throws Exception {",
		"  Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();",
		"  if (a[0].equals(\"own\")) {",
		"    BufferedImage i = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);",
		"    i.setRGB(0, 0, 0xFF10A0F0); i.setRGB(2, 1, 0x80FF0000);",
		"    c.setContents(new Transferable() {",
		"      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.imageFlavor}; }",
		"      public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.imageFlavor.equals(f); }",
		"      public Object getTransferData(DataFlavor f) { return i; } }, null);",
		"    System.out.println(\"ready\"); System.out.flush(); System.in.read(); return; }",
		"  for (String mime : a) {",
		"    BufferedImage i = ImageIO.read((InputStream) c.getData(new DataFlavor(mime + \";class=java.io.InputStream\")));",
		"    System.out.println(i.getWidth() + \"x\" + i.getHeight() + \" \" + Integer.toHexString(i.getRGB(0, 0)) + \" \" + Integer.toHexString(i.getRGB(1, 0))); } } }");

	/**
	 * Passing a .java file to the java launcher runs it in single-file source mode, so no separate
	 * compile step is needed; the launcher is taken from this JVM's java.home.
	 */
	Process otherApp(String... args) throws IOException {
		File src = dir.resolve("OtherApp.java").toFile();
		Files.writeString(src.toPath(), OTHER_APP);
		String[] cmd = new String[args.length + 2];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		// The source file comes first; the caller's arguments fill slots 2 onward and reach
		// OtherApp's main as a[0], a[1] and so on.
		cmd[1] = src.getPath();
		System.arraycopy(args, 0, cmd, 2, args.length);
		// Stderr is inherited so the other app's errors appear in the test output, while stdout
		// stays piped for the caller to read.
		return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	@Test
	void linuxFallsBackToTheAwtClipboard() throws Exception {
		// Expects the AWT clipboard plugin to be chosen and the Windows native clipboard class
		// never to have loaded.
		assertInstanceOf(AWTClipboard.class, Y4Harness.start().plugins.getInstance(ClipboardImagePlugin.class).image);
		assertFalse(WindowsClipboardImage.loaded);
	}

	@Test
	void copyGivesOtherApplicationsPngAndFlattenedJpeg() throws Exception {
		// A 5x4 transparent image with only pixel (1,0) set to opaque blue, RGBA {0,0,255,255}, so
		// getRGB in the other app reads 0 at (0,0) and 0xFF0000FF at (1,0).
		Canvas c = Y4Harness.newImage(5, 4, 0x00000000);
		Y4Harness.gl(() -> {
			c.getActiveLayer().setPixels(new java.awt.Rectangle(1, 0, 1, 1), java.nio.ByteBuffer.wrap(new byte[] {0, 0, (byte) 255, (byte) 255}));
			return null;
		});
		Y4Harness.action("./Edit/Copy");
		Process p = otherApp("image/png", "image/jpeg");
		// readAllBytes waits for the process to close stdout; it prints one line per MIME type, in
		// argument order.
		String[] out = new String(p.getInputStream().readAllBytes()).split("\n");
		assertEquals(0, p.waitFor());
		// Integer.toHexString prints 0 as "0" and 0xFF0000FF as "ff0000ff".
		assertEquals("5x4 0 ff0000ff", out[0]);
		// JPEG has no alpha: transparent pixels come out white
		String[] jpeg = out[1].split(" ");
		assertEquals("5x4", jpeg[0]);
		// Each of the transparent pixel's RGB channels must be at least 0xF0, which leaves room
		// for JPEG loss; parseUnsignedInt is needed because "ff......" exceeds the signed int
		// range.
		assertTrue(Integer.parseUnsignedInt(jpeg[1], 16) >= 0xFFF0F0F0, out[1]);
	}

	@Test
	void pasteOpensTheOtherApplicationsImage() throws Exception {
		Process p = otherApp("own");
		try {
			// The "own" mode prints "ready" only after setting the clipboard, so waiting for its
			// first byte 'r' ensures Paste sees the other app's image.
			assertEquals('r', p.getInputStream().read());
			Y4Harness.action("./Edit/Paste");
			Canvas c = Y4Harness.gl(Y4Harness.canvasManager()::getSelectedCanvas);
			assertEquals(3, c.getWidth());
			assertEquals(2, c.getHeight());
			byte[] px = Y4Harness.pixels(c, 0);
			// Pixel 0 was set to 0xFF10A0F0, read back as RGBA; pixel 1 was never set and stays
			// zero; bytes 20..23 are pixel 5, which is (2,1) in a 3-wide image, set to 0x80FF0000.
			assertArrayEquals(new byte[] {0x10, (byte) 0xA0, (byte) 0xF0, -1}, java.util.Arrays.copyOfRange(px, 0, 4));
			assertArrayEquals(new byte[] {0, 0, 0, 0}, java.util.Arrays.copyOfRange(px, 4, 8));
			assertArrayEquals(new byte[] {-1, 0, 0, (byte) 0x80}, java.util.Arrays.copyOfRange(px, 20, 24));
		} finally {
			// Closing stdin ends System.in.read in the other app so it exits; waitFor keeps the
			// process from outliving the test.
			p.getOutputStream().close();
			p.waitFor();
		}
	}

	@Test
	void pasteWithoutAnImageOpensNothing() throws Exception {
		// Plain text on the clipboard leaves Paste with no image to open.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("text"), null);
		Canvas before = Y4Harness.newImage(1, 1, 0);
		Y4Harness.action("./Edit/Paste");
		// The canvas made just before Paste is still selected, so no new canvas was opened.
		assertSame(before, Y4Harness.gl(Y4Harness.canvasManager()::getSelectedCanvas));
	}
}
