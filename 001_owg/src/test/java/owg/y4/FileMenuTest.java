/*
 * Drives the File and Help menus with Y4Harness.action, then operates the Swing dialogs that open
 * from the test thread: a helper waits until the dialog is visible, then changes it inside
 * EventQueue.invokeAndWait so Swing state is touched on the event thread. The program's own popups
 * and open images are reached by reading private fields of plugin instances by reflection, and
 * program state is read inside Y4Harness.gl. Saving and opening finish later, so the tests poll
 * with await until a file exists, an image is marked saved or the number of open images changes.
 * Drag and drop is done with a real mouse through Robot.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import owg.bastardgui.HComponent;
import owg.bastardgui.HContainer;
import owg.bastardgui.HText;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.canvas.CanvasManager;
import owg.y4.canvas.NewImagePopup;
import owg.y4.canvas.RenamePopup;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.bastard.HNumberField;
import owg.y4.gui.bastard.HTextArea;
import owg.y4.gui.workspace.Workspace;
import owg.y4.imageformats.Y4FileFormat;
import owg.y4.imageformats.gif.GIFFormat;
import owg.y4.plugins.Plugin;

/** The File menu, driven through its actions, the program's popups and its Swing dialogs. */
class FileMenuTest {
	/**
	 * JUnit gives each test a new temporary directory and removes it afterwards.
	 */
	@TempDir Path dir;

	static void await(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms and fails after 10 seconds; the condition runs on the test thread, so
		// any that read program state wrap it in Y4Harness.gl.
		long end = System.currentTimeMillis() + 10_000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
			Thread.sleep(20);
		}
	}

	/** The visible modal dialog that holds a component of the class. */
	static <T> T dialogWith(Class<T> c) throws Exception {
		Object[] found = new Object[1];
		await(() -> {
			// Swing's file chooser and option pane dialogs hold the pane as the first component of
			// their content pane, which is what this matches.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && c.isInstance(((JDialog) w).getContentPane().getComponent(0)))
					found[0] = ((JDialog) w).getContentPane().getComponent(0);
			// The one-element array lets the lambda hand the match out.
			return found[0] != null;
		});
		// Lets the events that showing the dialog posted run first
		Thread.sleep(100);
		// Returns only after the events already queued have run, so the dialog is ready to be
		// changed.
		EventQueue.invokeAndWait(() -> {});
		return c.cast(found[0]);
	}

	/** Approves the open or save chooser with the files under the filter of that name. */
	static void choose(String filter, File... files) throws Exception {
		JFileChooser fc = dialogWith(JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			for (FileFilter f : fc.getChoosableFileFilters())
				if (f.getDescription().equals(filter)) fc.setFileFilter(f);
			// The open dialog takes several files; a single-selection chooser takes the first one
			// given.
			if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(files);
			else fc.setSelectedFile(files[0]);
			// Acts as if the approve button were pressed, which closes the dialog.
			fc.approveSelection();
		});
	}

	/** Answers the "Save before closing?" question. */
	static void answer(int option) throws Exception {
		JOptionPane p = dialogWith(JOptionPane.class);
		assertTrue(String.valueOf(p.getMessage()).endsWith("has unsaved changes.\nDo you want to save it before closing?"));
		// Setting the pane's value closes its dialog with that option, as a click would.
		EventQueue.invokeAndWait(() -> p.setValue(option));
	}

	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// asSubclass throws ClassCastException unless c is a Plugin, and the field is read from
		// the instance the running program holds.
		return f.get(Y4.y4.plugins.getInstance(c.asSubclass(Plugin.class)));
	}

	static Object popup() throws Exception {
		return field(Workspace.class, "popup");
	}

	/** The open popup, once it takes input (from the frame after it opened). */
	static Object focusedPopup() throws Exception {
		// Waits until the open popup is also the focused one, so Confirm and other keys reach it.
		await(() -> Y4Harness.gl(() -> popup() != null && field(Workspace.class, "focusedPopup") == popup()));
		return Y4Harness.gl(FileMenuTest::popup);
	}

	/** The open images, the selected one first. */
	static List<Canvas> images() throws Exception {
		List<Canvas> l = new ArrayList<>();
		Y4Harness.gl(() -> {
			// The field holds CanvasGUI wrappers, each unwrapped to its canvas.
			for (Object g : (List<?>) field(CanvasManager.class, "canvases")) l.add(((CanvasGUI) g).canvas);
			return null;
		});
		return l;
	}

	static <T extends HComponent> List<T> find(HComponent c, Class<T> cls, List<T> out) {
		if (cls.isInstance(c)) out.add(cls.cast(c));
		// Collects every match depth-first into out.
		if (c instanceof HContainer) for (HComponent k : ((HContainer) c).toArray()) find(k, cls, out);
		return out;
	}

	/** Waits for the title to show the image name, saved state and size; the zoom may vary. */
	static void awaitTitle(String title) throws Exception {
		await(() -> Y4Harness.gl(() -> Y4.y4.frame.getTitle()).startsWith(title));
	}

	@Test
	void newImagePopupCreatesAnImageOfTheChosenSize() throws Exception {
		Y4Harness.action("./File/New Image");
		NewImagePopup p = (NewImagePopup) focusedPopup();
		List<HNumberField> fields = Y4Harness.gl(() -> find(p.root, HNumberField.class, new ArrayList<>()));
		Y4Harness.gl(() -> {
			fields.get(0).setValue(0);
			fields.get(1).setValue(1e9);
			// Out-of-range sizes are clamped: 0 becomes 1 and 1e9 becomes the largest texture
			// size.
			assertEquals(List.of(1.0, (double) p.canvasManager.maxTextureSize), List.of(fields.get(0).getValue(), fields.get(1).getValue()));
			fields.get(0).setValue(32);
			fields.get(1).setValue(16);
			return null;
		});
		Y4Harness.action("./View/Navigate/Confirm");
		Canvas c = images().get(0);
		assertEquals("Layer 0", c.layers.get(0).getName());
		assertTrue(c.getName().matches("Image \\d+"));
		// The title ends with a space before the zoom, so the size is matched in full.
		awaitTitle("Y4 - " + c.getName() + " (32x16) ");
		// The popup's settings remember the confirmed size for next time.
		assertEquals(new Dimension(32, 16), p.settings.lastUsed);
	}

	@Test
	void saveAsSaveSaveCopyRenameAndOpen() throws Exception {
		Canvas c = Y4Harness.newImage(4, 4, 0xFF102030);
		// Save As under the png filter appends .png
		Y4Harness.action("./File/Save As");
		// "pic" has no extension; the png filter adds ".png".
		choose("png", dir.resolve("pic").toFile());
		File png = dir.resolve("pic.png").toFile();
		// The write completes later, so wait for both the file and the saved flag.
		await(() -> png.exists() && Y4Harness.gl(c::isSaved));
		assertEquals(png, c.saveParams.file);
		awaitTitle("Y4 - pic.png (4x4) ");

		// An edit, then Save rewrites the file without a dialog and backs up the old one
		Y4Harness.action("./Colour/Negative");
		assertFalse(Y4Harness.gl(c::isSaved));
		awaitTitle("Y4 - pic.png* (4x4) ");
		Y4Harness.action("./File/Save");
		await(() -> Y4Harness.gl(c::isSaved));
		// The backup keeps the pixels from before the Negative; inverting 0x102030 gives 0xEFDFCF
		// in the new file.
		assertEquals(0xFF102030, ImageIO.read(new File(Y4.y4.getBackupsDir(), "pic.png")).getRGB(0, 0));
		assertEquals(0xFFEFDFCF, ImageIO.read(png).getRGB(0, 0));

		// Save Copy under "Images": the extension picks the format, the image keeps its file
		// and its unsaved changes
		Y4Harness.action("./Colour/Negative");
		Y4Harness.action("./Colour/Negative");
		File gif = dir.resolve("copy.gif").toFile();
		Y4Harness.action("./File/Save Copy");
		choose("Images", gif);
		await(gif::exists);
		// get blocks until the image writer has run the empty task.
		Y4Harness.canvasManager().imageWriter.submit(() -> null).get();
		// Two Negatives leave the pixels as saved but the image still unsaved, and a copy must not
		// clear that mark or change its file.
		assertFalse(Y4Harness.gl(c::isSaved));
		assertEquals(png, c.saveParams.file);
		// An unknown extension under "Images" gets the native one
		Y4Harness.action("./File/Save As");
		choose("Images", dir.resolve("photo.xyz").toFile());
		// The native extension is appended, not swapped for ".xyz".
		File y4ff = dir.resolve("photo.xyz.y4ff").toFile();
		await(() -> y4ff.exists() && Y4Harness.gl(c::isSaved));
		assertTrue(c.saveParams.format instanceof Y4FileFormat);

		// Rename keeps the extension
		Y4Harness.action("./File/Rename");
		RenamePopup r = (RenamePopup) focusedPopup();
		Y4Harness.gl(() -> {
			find(r.root, HTextArea.class, new ArrayList<>()).get(0).setText(new String[] {"renamed"});
			return null;
		});
		Y4Harness.action("./View/Navigate/Confirm");
		File renamed = dir.resolve("renamed.y4ff").toFile();
		// Rename moves the file on disk under the new name.
		assertTrue(renamed.exists() && !y4ff.exists());
		awaitTitle("Y4 - renamed.y4ff (4x4) ");

		// Open several files at once; each known one opens as an image, the unknown one is skipped
		File unknown = dir.resolve("x.xyz").toFile();
		assertTrue(unknown.createNewFile());
		int before = images().size();
		Y4Harness.action("./File/Open");
		choose("Images", gif, unknown, renamed);
		// Three files are chosen but only two open; the unknown one adds nothing.
		await(() -> images().size() == before + 2);
		List<Canvas> opened = images();
		// The last chosen file opens as the selected image, so it comes first.
		assertEquals(renamed, opened.get(0).saveParams.file);
		byte[] p = Y4Harness.pixels(opened.get(0), 0);
		// The native file kept the inverted colour as R, G, B bytes followed by alpha 0xFF.
		assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xDF, (byte) 0xCF, -1}, Arrays.copyOf(p, 4));
		assertTrue(opened.get(1).saveParams.format instanceof GIFFormat);

		// A write that fails is reported in a dialog
		Y4Harness.action("./File/Save As");
		// The directory "missing" does not exist, so the write fails.
		choose("png", dir.resolve("missing/x.png").toFile());
		JOptionPane failed = dialogWith(JOptionPane.class);
		assertEquals("Save Failed", ((JDialog) SwingUtilities.getWindowAncestor(failed)).getTitle());
		// Dismissing the report leaves no dialog open for what follows.
		EventQueue.invokeAndWait(() -> failed.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	void closeImageAsksAboutUnsavedChanges() throws Exception {
		File file = dir.resolve("c.png").toFile();
		Canvas saved = Y4Harness.newImage(2, 2, 0xFF000000);
		Y4Harness.action("./File/Save As");
		choose("png", file);
		await(() -> Y4Harness.gl(saved::isSaved));
		Y4Harness.action("./File/Close Image");
		// A saved image closes without asking.
		assertTrue(saved.isDisposed());

		Canvas c = Y4Harness.newImage(2, 2, 0xFF000000);
		Y4Harness.action("./Colour/Negative");
		Y4Harness.action("./File/Close Image");
		answer(JOptionPane.CANCEL_OPTION);
		// Gives a close that cancel should have stopped time to happen before it is ruled out.
		Thread.sleep(200);
		assertFalse(c.isDisposed());
		Y4Harness.action("./File/Close Image");
		answer(JOptionPane.NO_OPTION);
		await(c::isDisposed);

		// Yes saves to the image's file, then closes it
		Y4Harness.action("./File/Open");
		choose("Images", file);
		await(() -> !images().isEmpty() && images().get(0).saveParams != null && file.equals(images().get(0).saveParams.file));
		Canvas reopened = images().get(0);
		Y4Harness.action("./Colour/Negative");
		Y4Harness.action("./File/Close Image");
		answer(JOptionPane.YES_OPTION);
		await(reopened::isDisposed);
		// Yes wrote the negated black, white, to the file before closing.
		assertEquals(0xFFFFFFFF, ImageIO.read(file).getRGB(0, 0));
	}

	@Test
	void exitAsksAboutUnsavedChangesAndCancelKeepsRunning() throws Exception {
		Y4Harness.newImage(2, 2, 0xFF000000);
		Y4Harness.action("./Colour/Negative");
		Y4Harness.action("./File/Exit");
		answer(JOptionPane.CANCEL_OPTION);
		Thread.sleep(200);
		// Cancel kept the frame displayable, so the program did not exit.
		assertTrue(Y4.y4.frame.isDisplayable());
	}

	/** Drags the data with the mouse from a window of its own onto the program's frame and drops it there. */
	static void dragAndDrop(Object data, DataFlavor flavor) throws Exception {
		JWindow[] source = new JWindow[1];
		Rectangle frame = Y4.y4.frame.getBounds();
		EventQueue.invokeAndWait(() -> {
			source[0] = new JWindow();
			// A 40x40 window at the frame's centre serves as the drag source.
			source[0].setBounds(frame.x + frame.width / 2, frame.y + frame.height / 2, 40, 40);
			// A drag starts from the window offering only the given flavor, which returns data for
			// any flavor asked.
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(source[0], DnDConstants.ACTION_COPY, e -> e.startDrag(null, new Transferable() {
				@Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {flavor}; }
				@Override public boolean isDataFlavorSupported(DataFlavor f) { return flavor.equals(f); }
				@Override public Object getTransferData(DataFlavor f) { return data; }
			}));
			source[0].setVisible(true);
		});
		Robot r = new Robot();
		r.setAutoDelay(20);
		r.waitForIdle();
		// Pressed at +20,+20 from the centre, inside the source window.
		r.mouseMove(frame.x + frame.width / 2 + 20, frame.y + frame.height / 2 + 20);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Twenty 5-pixel steps move up-left to -80,-80 from the centre, outside the source window
		// and over the frame.
		for (int i = 1; i <= 20; i++) r.mouseMove(frame.x + frame.width / 2 + 20 - i * 5, frame.y + frame.height / 2 + 20 - i * 5);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		r.waitForIdle();
		EventQueue.invokeAndWait(source[0]::dispose);
	}

	@Test
	void droppedFilesOpenAsImages() throws Exception {
		File a = dir.resolve("a.png").toFile(), b = dir.resolve("b.gif").toFile();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", a);
		ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "gif", b);
		int before = images().size();
		// The text drop carries no files, so only the two dropped files account for the two new
		// images.
		dragAndDrop("text", DataFlavor.stringFlavor);
		dragAndDrop(List.of(a, b), DataFlavor.javaFileListFlavor);
		await(() -> images().size() == before + 2);
		// b was dropped last and is selected first; its height 4 shows the GIF's size was read.
		assertEquals(b, images().get(0).saveParams.file);
		assertEquals(4, images().get(0).getHeight());
		assertEquals(a, images().get(1).saveParams.file);
	}

	/** The texts the popup shows; it blocks other dialogs and closes when its OK button is confirmed. */
	static List<String> popupTexts() throws Exception {
		HComponent root = ((BastardPopup) focusedPopup()).root;
		List<String> texts = Y4Harness.gl(() -> {
			List<String> l = new ArrayList<>();
			for (HText t : find(root, HText.class, new ArrayList<>())) l.add(t.getText());
			for (HTextArea t : find(root, HTextArea.class, new ArrayList<>())) l.addAll(List.of(t.getText()));
			// While a popup is open the program refuses dialogs with this reason.
			assertEquals("A dialogue must not be open", Y4.y4.plugins.getInstance(Workspace.class).ensureNoDialog());
			return l;
		});
		Y4Harness.action("./View/Navigate/Confirm");
		// Confirm closes the popup, which clears the popup field.
		assertNull(Y4Harness.gl(FileMenuTest::popup));
		return texts;
	}

	@Test
	void helpShowsAboutAndDiagnostics() throws Exception {
		Y4Harness.action("./Help/About");
		List<String> about = popupTexts();
		assertTrue(about.containsAll(List.of("Y4 Sprite Editor", "Free and open source raster graphics manipulator", "Alpha -1")), about.toString());
		Y4Harness.action("./Help/Diagnostics");
		List<String> diag = popupTexts();
		assertTrue(diag.contains("Settings directory: " + Y4Harness.settingsDir), diag.toString());
		// The GL version line must show major version 3 or 4 and a one-digit minor.
		assertTrue(diag.stream().anyMatch(l -> l.matches("GL version [34]\\.\\d")), diag.toString());
		assertTrue(diag.stream().anyMatch(l -> l.matches("GPU vendor: .+")), diag.toString());
	}
}
