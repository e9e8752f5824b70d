/*
 * Round-trip tests for the image format plugins. Each test builds a 4x3 image with known per-pixel
 * colours and writes it through a plugin. It then checks the written file directly, through zip
 * entries, ImageIO decoding, GIF metadata or raw PNG chunks, reads it back into a canvas and
 * compares pixels and layer settings. Work on canvases runs on the GL thread through Y4Harness.gl,
 * and plugins are fetched from the running instance. Legacy projects are built on the fly by
 * serializing old state objects, rewriting their class names with SerializableRefactor and zipping
 * them together with PNG layers.
 */
package owg.y4.imageformats;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import owg.y4.Y4Harness;
import owg.y4.bc.yiffyaff.BlendingMode;
import owg.y4.bc.yiffyaff.LayerState;
import owg.y4.bc.yiffyaff.State;
import owg.y4.bc.yy.BlendMode;
import owg.y4.bc.yy.UndoLink;
import owg.y4.blendmodes.CoreBlendModes;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.Layer;
import owg.y4.imageformats.gif.GIFFormat;
import owg.y4.misc.InterruptibleInputStream;
import owg.y4.misc.SerializableRefactor;

/** Writes images through the program's format plugins, checks the files, and reads them back. */
class FileFormatsTest {
	/**
	 * With 12 pixels and at most three layers, every channel in pattern stays within 0..255. For
	 * example, red peaks at 11*20+2*7=234 and green bottoms out at 250-11*15=85, so no byte wraps
	 * and pixels stay distinct.
	 */
	static final int W = 4, H = 3;
	@TempDir Path dir;

	/** RGBA bytes with a distinct colour per pixel and layer; alpha as given. */
	static byte[] pattern(int layer, int alpha) {
		// Four bytes per pixel in R, G, B, A order, the order argb below reads them back in.
		byte[] b = new byte[W * H * 4];
		for (int i = 0; i < W * H; i++) {
			// Example: pixel 11 of layer 1 is red 227, green 85, blue 130.
			b[i * 4] = (byte) (i * 20 + layer * 7);
			b[i * 4 + 1] = (byte) (250 - i * 15);
			b[i * 4 + 2] = (byte) (layer * 120 + 10);
			b[i * 4 + 3] = (byte) alpha;
		}
		return b;
	}

	/** An image whose layer i holds pattern(i, alphas[i]), named "L<i>", shown for durations[i] ms. */
	static Canvas image(int[] alphas, float... durations) throws Exception {
		Canvas c = Y4Harness.newImage(W, H, 0);
		Y4Harness.gl(() -> {
			for (int i = 0; i < alphas.length; i++) {
				// The new image already has one layer, which is reused as layer 0; every further
				// layer is constructed here.
				Layer l = i == 0 ? c.layers.get(0) : new Layer(c, -1, null, W, H);
				l.settings.name = "L" + i;
				// Missing durations fall back to 100 ms. The GIF test passes two durations for
				// three layers, so its layer 2 gets 100.
				l.settings.durationMillis = durations.length > i ? durations[i] : 100;
				l.setPixels(null, ByteBuffer.wrap(pattern(i, alphas[i])));
			}
			return null;
		});
		return c;
	}

	/** Writes c to the file with the format, then reads it back as a new image. */
	static Canvas roundTrip(ImageFormat f, Canvas c, File file) throws Exception {
		// The value the write produces on the GL thread is then called on the test thread, so the
		// file is complete before it is read back.
		Y4Harness.gl(() -> f.write(c, file)).call();
		return read(f, file);
	}

	/**
	 * Relies on the format's read leaving the loaded image as the selected canvas of the manager.
	 */
	static Canvas read(ImageFormat f, File file) throws Exception {
		CanvasManager cm = Y4Harness.canvasManager();
		return Y4Harness.gl(() -> {
			f.read(cm, file);
			return cm.getSelectedCanvas();
		});
	}

	static <T extends ImageFormatPlugin> T plugin(Class<T> c) throws Exception {
		return Y4Harness.start().plugins.getInstance(c);
	}

	/**
	 * Packs pixel i of an RGBA byte array into the int ARGB layout that BufferedImage.getRGB
	 * returns, so both can be compared directly.
	 */
	static int argb(byte[] p, int i) {
		return (p[i * 4 + 3] & 255) << 24 | (p[i * 4] & 255) << 16 | (p[i * 4 + 1] & 255) << 8 | p[i * 4 + 2] & 255;
	}

	/**
	 * Layer 1 gets alpha 128, opacity 0.5, is hidden and lasts 150 ms; one selection byte is 200
	 * and layer 1 is active, so each of these must survive the file.
	 */
	@Test
	void y4ffKeepsLayersSettingsSelectionAndPixels() throws Exception {
		Canvas c = image(new int[] {255, 128});
		byte[] sel = new byte[W * H];
		sel[5] = (byte) 200;
		Y4Harness.gl(() -> {
			c.layers.get(1).settings.opacity = 0.5f;
			c.layers.get(1).settings.visible = false;
			c.layers.get(1).settings.durationMillis = 150;
			c.selection.setPixels(null, ByteBuffer.wrap(sel));
			c.setActiveLayerIndex(1);
			return null;
		});
		File file = dir.resolve("a.y4ff").toFile();
		Canvas r = roundTrip(plugin(Y4FileFormat.class), c, file);

		// The exact entry order is asserted: preview, canvas text, selection, then a text and PNG
		// entry for each layer.
		try (ZipFile z = new ZipFile(file)) {
			assertEquals(List.of("Preview.png", "Canvas.txt", "Selection.png", "Layer0.txt", "Layer0.png", "Layer1.txt", "Layer1.png"),
					z.stream().map(ZipEntry::getName).toList());
		}
		// The preview is the composite, in which only layer 0 is visible
		BufferedImage preview = plugin(Y4FileFormat.class).readPreview(file, new InterruptibleInputStream(new FileInputStream(file)));
		// Pixel W*H-1 = 11 sits at (3, 2). Layer 1 is hidden and layer 0 is opaque, so the
		// composite there equals layer 0.
		assertEquals(argb(pattern(0, 255), W * H - 1), preview.getRGB(W - 1, H - 1));

		assertEquals(file, r.saveParams.file);
		assertEquals(2, r.layers.size());
		assertEquals(1, r.getActiveLayerIndex());
		assertEquals("L1", r.layers.get(1).getName());
		assertEquals(0.5f, r.layers.get(1).settings.opacity);
		assertFalse(r.layers.get(1).settings.visible);
		assertEquals(150f, r.layers.get(1).settings.durationMillis);
		assertArrayEquals(pattern(0, 255), Y4Harness.pixels(r, 0));
		assertArrayEquals(pattern(1, 128), Y4Harness.pixels(r, 1));
		// The selection mask holds one byte per pixel.
		ByteBuffer rsel = ByteBuffer.allocate(W * H);
		Y4Harness.gl(() -> {
			r.selection.getPixels(null, rsel);
			return null;
		});
		assertArrayEquals(sel, rsel.array());
	}

	@Test
	void pngKeepsAlphaAndUsesTheSmallestType() throws Exception {
		ImageIOFormats f = plugin(ImageIOFormats.class);
		File file = dir.resolve("a.png").toFile();
		// Alpha 77 on every pixel forces the PNG to carry an alpha channel.
		Canvas r = roundTrip(f.PNG, image(new int[] {77}), file);
		BufferedImage png = ImageIO.read(file);
		assertTrue(png.getColorModel().hasAlpha());
		assertEquals(argb(pattern(0, 77), W * H - 1), png.getRGB(W - 1, H - 1));
		assertArrayEquals(pattern(0, 77), Y4Harness.pixels(r, 0));

		// An opaque image is stored as 3-byte BGR. An opaque grey fill, with equal channels, is
		// stored as single-byte grey.
		Y4Harness.gl(() -> f.PNG.write(image(new int[] {255}), file)).call();
		assertEquals(BufferedImage.TYPE_3BYTE_BGR, ImageIO.read(file).getType());
		Y4Harness.gl(() -> f.PNG.write(Y4Harness.newImage(W, H, 0xFF404040), file)).call();
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, ImageIO.read(file).getType());
	}

	@Test
	void bmpAndJpegDropAlpha() throws Exception {
		ImageIOFormats f = plugin(ImageIOFormats.class);
		// 0x80FF8000 is orange at alpha 128. Composited over black, each channel roughly halves to
		// 0xFF804000, and a tolerance of 1 absorbs rounding.
		Canvas c = Y4Harness.newImage(W, H, 0x80FF8000);
		File bmp = dir.resolve("a.bmp").toFile(), jpg = dir.resolve("a.jpg").toFile();
		Canvas r = roundTrip(f.BMP, c, bmp);
		assertFalse(ImageIO.read(bmp).getColorModel().hasAlpha());
		// Half-transparent orange over black
		assertColor(0xFF804000, argb(Y4Harness.pixels(r, 0), 5), 1);
		// JPEG is lossy, so each channel is allowed to differ by up to 6.
		r = roundTrip(f.JPEG, Y4Harness.newImage(W, H, 0xFF2080C0), jpg);
		assertColor(0xFF2080C0, argb(Y4Harness.pixels(r, 0), 5), 6);
	}

	/**
	 * Compares all four 8-bit channels (shifts 0, 8, 16, 24) separately within the tolerance and
	 * reports the actual colour in hex.
	 */
	static void assertColor(int expected, int actual, int tolerance) {
		for (int s = 0; s < 32; s += 8)
			assertEquals(expected >>> s & 255, actual >>> s & 255, tolerance, Integer.toHexString(actual));
	}

	@Test
	void gifStoresLayersAsFrames() throws Exception {
		File file = dir.resolve("a.gif").toFile();
		// Three opaque, opaque and fully transparent layers; the third has no duration given and
		// so lasts the default 100 ms.
		Canvas r = roundTrip(plugin(GIFFormat.class), image(new int[] {255, 255, 0}, 100, 250), file);
		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		try (var in = ImageIO.createImageInputStream(file)) {
			reader.setInput(in);
			assertEquals(3, reader.getNumImages(true));
			// Reads the per-frame GraphicControlExtension of frame 1 from the standard GIF image
			// metadata tree.
			IIOMetadataNode gce = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0"))
					.getElementsByTagName("GraphicControlExtension").item(0);
			// GIF delays are in hundredths of a second, so 250 ms is written as 25.
			assertEquals("25", gce.getAttribute("delayTime"));
		}
		assertEquals("Frame 1", r.layers.get(1).getName());
		assertEquals(250f, r.layers.get(1).settings.durationMillis);
		assertArrayEquals(pattern(0, 255), Y4Harness.pixels(r, 0));
		assertArrayEquals(pattern(1, 255), Y4Harness.pixels(r, 1));
		// A transparent frame is transparent, not the frame before it
		byte[] p = Y4Harness.pixels(r, 2);
		// Checks only the alpha bytes, at index 3 and every fourth byte after.
		for (int i = 3; i < p.length; i += 4) assertEquals(0, p[i]);
	}

	@Test
	void apngStoresLayersAsFrames() throws Exception {
		File file = dir.resolve("a.apng").toFile();
		// The second frame lasts 1000/30 ≈ 33.33 ms, which is not a whole number of milliseconds.
		Canvas r = roundTrip(plugin(APNGFormat.class), image(new int[] {255, 60}, 250, 1000 / 30f), file);
		// Chunks: acTL frame count, one fcTL per frame with its delay, the second frame in fdAT
		List<String> chunks = new ArrayList<>();
		List<Integer> delays = new ArrayList<>();
		int frames = -1;
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// Skips the 8-byte PNG signature; each chunk after it is length, 4-byte type, body,
			// then a CRC that the trailing readInt discards.
			in.skipNBytes(8);
			while (in.available() > 0) {
				int len = in.readInt();
				String type = new String(in.readNBytes(4), "ISO-8859-1");
				ByteBuffer body = ByteBuffer.wrap(in.readNBytes(len));
				in.readInt();
				chunks.add(type);
				if (type.equals("acTL")) frames = body.getInt(0);
				// In fcTL, delay numerator and denominator are unsigned 16-bit values at body
				// offsets 20 and 22. Integer division turns the 33.33 ms frame into 33.
				if (type.equals("fcTL")) delays.add((body.getShort(20) & 0xFFFF) * 1000 / (body.getShort(22) & 0xFFFF));
			}
		}
		assertEquals(2, frames);
		assertEquals(List.of("IHDR", "acTL", "fcTL", "IDAT", "fcTL", "fdAT", "IEND"), chunks);
		assertEquals(List.of(250, 33), delays);
		// A zero delay denominator stands for 100: 5/100 s
		File zero = dir.resolve("zero.apng").toFile();
		try (ork.sevenstates.apng.APNGWriter w = new ork.sevenstates.apng.APNGWriter(zero, 0)) {
			w.writeHeader(new java.awt.Dimension(1, 1), 1, 0);
			w.writeImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), 5, 0);
		}
		// 5 * 1000 / 100 = 50 ms, compared within 1e-3.
		assertEquals(50f, read(plugin(APNGFormat.class), zero).layers.get(0).settings.durationMillis, 1e-3);

		assertEquals("Frame 0", r.layers.get(0).getName());
		assertEquals(250f, r.layers.get(0).settings.durationMillis);
		// Reading back gives 1000/30 within 0.01 rather than 33, so the stored fraction keeps more
		// precision than the rounded chunk check above.
		assertEquals(1000 / 30f, r.layers.get(1).settings.durationMillis, 0.01);
		assertArrayEquals(pattern(0, 255), Y4Harness.pixels(r, 0));
		assertArrayEquals(pattern(1, 60), Y4Harness.pixels(r, 1));
	}

	/** A legacy project: its metadata entry, an empty selection and two layers whose pixel 0 is 0xFF112233 + i. */
	File legacy(String name, String metaEntry, Object meta, String... classRenames) throws Exception {
		// The metadata object is serialized in memory first, so its class names can be rewritten
		// before it goes into the zip.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
			o.writeObject(meta);
		}
		File f = dir.resolve(name).toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry(metaEntry));
			// The rename pairs map each current class name to the name the legacy program used, so
			// the entry reads as an old save.
			z.write(new SerializableRefactor(classRenames).refactor(new ByteArrayInputStream(bytes.toByteArray())));
			z.putNextEntry(new ZipEntry("Selection.png"));
			// An all-black grey PNG stands for the empty selection.
			ImageIO.write(new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY), "png", z);
			for (int i = 0; i < 2; i++) {
				BufferedImage b = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
				// Only pixel 0 is set, with blue byte 0x33 for layer 0 and 0x34 for layer 1;
				// checking byte 2 of a layer's pixels tells which file it came from.
				b.setRGB(0, 0, 0xFF112233 + i);
				z.putNextEntry(new ZipEntry("Layer" + i + ".png"));
				ImageIO.write(b, "png", z);
			}
		}
		return f;
	}

	@Test
	void legacyProjectsImportTheirLayers() throws Exception {
		Y4FileFormat f = plugin(Y4FileFormat.class);
		// YIFFYAFF, saved under its old class names
		State s = new State();
		s.width = W;
		s.height = H;
		s.selectedLayer = 1;
		s.layerStates = new ArrayList<>();
		for (BlendingMode m : new BlendingMode[] {BlendingMode.NORMAL, BlendingMode.MULTIPLY}) {
			LayerState l = new LayerState();
			l.name = m.name();
			l.alpha = 0.5f;
			l.blendMode = m;
			s.layerStates.add(l);
		}
		Canvas r = read(f, legacy("a.yiff", "state.ser", s, State.class.getName(), "main.State", LayerState.class.getName(), "main.LayerState",
				BlendingMode.class.getName(), "stuff.BlendComposite$BlendingMode"));
		assertEquals(1, r.getActiveLayerIndex());
		assertEquals("MULTIPLY", r.layers.get(1).getName());
		// MULTIPLY keeps its own id, while NORMAL is expected to load as CoreBlendModes.SRC_OVER.
		assertEquals(BlendingMode.MULTIPLY.id(), r.layers.get(1).settings.blendMode);
		assertEquals(CoreBlendModes.SRC_OVER.id(), r.layers.get(0).settings.blendMode);
		assertEquals(0x34, Y4Harness.pixels(r, 1)[2]);
		// YY; a blend mode it does not know leaves the layer hidden
		UndoLink u = new UndoLink();
		u.imageWidth = W;
		u.imageHeight = H;
		u.selectedLayer = 1;
		// The first list entry is a Selection. The two Layer entries become layers 0 and 1 of the
		// result, as the pixel checks on blue bytes 0x33 and 0x34 show.
		u.layerList = new owg.y4.bc.yy.Layer[] {new owg.y4.bc.yy.Selection(), new owg.y4.bc.yy.Layer(), new owg.y4.bc.yy.Layer()};
		u.layerStates = new owg.y4.bc.yy.LayerState[] {new owg.y4.bc.yy.LayerState()};
		u.layerList[1].visible = u.layerList[2].visible = true;
		u.layerList[1].name = u.layerList[2].name = "Old";
		u.layerList[1].blendMode = BlendMode.MULTIPLY_RGB;
		u.layerList[2].blendMode = new BlendMode(1, 1, 1, 1, 32774, "Unknown");
		r = read(f, legacy("a.yy", "metadata.dat", u));
		assertTrue(r.layers.get(0).settings.visible);
		// Both legacy layers were visible; the second turns hidden because its blend mode is not
		// recognised, and it falls back to SRC_OVER.
		assertFalse(r.layers.get(1).settings.visible);
		assertEquals(CoreBlendModes.SRC_OVER.id(), r.layers.get(1).settings.blendMode);
		assertEquals(0x33, Y4Harness.pixels(r, 0)[2]);
		// Min RGB has the same factors as Max RGB and loads as Darken
		u.layerList[2].blendMode = new BlendMode(1, 1, 32775, 0, 1, 32774, "Min", (byte) -1);
		assertEquals(BlendingMode.DARKEN.id(), read(f, legacy("b.yy", "metadata.dat", u)).layers.get(1).settings.blendMode);
	}
}
