/*
 * Starts a second program instance in its own JVM against a temporary settings directory that is
 * filled in first, then checks what it read at start, what it wrote at exit, and what it did to
 * the cache slots, a compiled outside plugin and the backups. Second's main prints one READ line,
 * changes settings through menus, moves the window and asks to close. The test reads the child's
 * merged output to its end before waiting on the process. Then it inspects the directory. The lock
 * on cache slot 0 and the plugin folder are released and deleted in a finally block.
 */
package owg.y4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import owg.util.delete.FileDelete;
import owg.y4.gui.workspace.Workspace;
import owg.y4.input.Hotkeys;
import owg.y4.input.Keystroke;
import owg.y4.menu.MenuItems;
import owg.y4.tool.ToolManager;

/** A second instance in its own JVM: command line, cache slot, settings read at start and written at exit, backups. */
class StartupSettingsTest {
	/** The second instance: prints what it read, changes settings through its menus, then closes as the window's close button does. */
	public static class Second {
		public static void main(String[] args) throws Exception {
			Y4.main(args);
			while (Y4.y4 == null || Y4.y4.animator == null || !Y4.y4.animator.isAnimating()) Thread.sleep(50);
			Workspace ws = Y4.y4.plugins.getInstance(Workspace.class);
			ws.invoke(true, () -> {
				Hotkeys hk = Y4.y4.plugins.getInstance(Hotkeys.class);
				Keystroke k = hk.primaryKeyMap.get("./File/New Image");
				System.out.println("READ tool=" + Y4.y4.plugins.getInstance(ToolManager.class).getActiveTool().getClass().getName()
						+ " plugin=" + (MenuItems.gather("./Help/Y4 Test Plugin", false, null) != null) + " key=" + k.modifierMask + ":" + k.keycode
						+ " redo=" + hk.primaryKeyMap.get("./Edit/Redo") + " layers=" + MenuItems.gather("./View/Show Layers", false, null).checkbox.getAsBoolean()
						+ " name=" + ws.rectVerts.getName() + " width=" + Y4.y4.canvas.getWidth());
				MenuItems.gather("./View/Show Layers", false, null).run();
				MenuItems.gather("./View/Tools/Round Brush", false, null).run();
				MenuItems.gather("./View/Show Undo History", false, null).run();
				// Modifier mask 3 and key code 89 are expected back as the saved Redo line after
				// the ~ line.
				hk.secondaryKeyMap.put("./Edit/Redo", new Keystroke(3, 89));
			});
			// The frame is moved on the AWT event thread and grown by 20 by 10, so the saved
			// 700x500 becomes 720x510.
			java.awt.EventQueue.invokeAndWait(() -> Y4.y4.frame.setBounds(30, 40, Y4.y4.frame.getWidth() + 20, Y4.y4.frame.getHeight() + 10));
			Thread.sleep(500);
			Y4.y4.requestClose();
		}
	}

	@Test
	void secondInstanceReadsAndWritesEverySettingsFile() throws Exception {
		Y4 first = Y4Harness.start();
		File dir = Files.createTempDirectory("y4second").toFile(), backups = new File(dir, "b");
		backups.mkdirs();
		File cache = new File(dir, "cache");
		// Window 700x500, the backup and cache folders, and a backup size limit of 1000 bytes.
		Files.writeString(new File(dir, "owg.y4.Y4.txt").toPath(), "winW=700\nwinH=500\nmaximizedH=false\nmaximizedV=false\nbackupsDir=\""
				+ backups + "\"\nmaxBackupsSize=1000\ncacheDir=\"" + cache + "\"\n");
		// a bad line ends the reading; the lines before it count
		Files.writeString(new File(dir, "owg.y4.input.Hotkeys.txt").toPath(), "./File/New Image : 3 : 75\n./Edit/Undo : x : 90\n./Edit/Redo : 2 : 89\n~\n");
		// Read as layers=false; the child toggles it, so show=true is saved.
		Files.writeString(new File(dir, "owg.y4.canvas.LayerGUI.txt").toPath(), "show=false\n");
		// slot 0 is held by another instance, slot 1 is free but holds stale files
		new File(cache, "c0").mkdirs();
		new File(cache, "c1").mkdirs();
		Files.writeString(new File(cache, "c0/kept").toPath(), "");
		Files.writeString(new File(cache, "c1/stale").toPath(), "");
		RandomAccessFile lock0 = new RandomAccessFile(new File(cache, "lock.l0"), "rw");
		// Holding this lock keeps slot 0 busy, and the child takes lock.l1.
		lock0.getChannel().lock();
		Files.writeString(new File(dir, "owg.y4.tool.ToolManager.txt").toPath(), "activeToolClass=\"owg.y4.tool.select.ShapeSelect\"\n");
		long now = System.currentTimeMillis();
		// Three 600-byte backups, b0 the oldest, 1800 bytes in all; removing b0 leaves 1200, still
		// over 1000, and removing b1 leaves 600.
		for (int i = 0; i < 3; i++) {
			File b = new File(backups, "b" + i);
			Files.write(b.toPath(), new byte[600]);
			b.setLastModified(now - 10_000 + i * 1000);
		}
		// an outside plugin in plugins/<name>/bin joins the scan and merges its menu
		File plugin = new File(first.dir, "plugins/y4testplugin"), src = new File(dir, "y4test/TestPlugin.java");
		src.getParentFile().mkdirs();
		Files.writeString(src.toPath(), "package y4test; @owg.y4.plugins.AutoLoad public class TestPlugin extends owg.y4.plugins.PluginImpl implements owg.y4.menu.ActionPlugin {"
				+ " public owg.y4.menu.RootMenu getActions() { owg.y4.menu.RootMenu m = new owg.y4.menu.RootMenu(); new owg.y4.menu.Action(m.help, \"Y4 Test Plugin\"); return m; } }");
		// Compiled on the test classpath into the plugin's bin folder; 0 means that the compile
		// succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", new File(plugin, "bin").getPath(), src.getPath()));
		// Both spellings of the settings option are passed; the wrong folder must never appear, so
		// the SettingsDir one is used.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Second.class.getName(), "settingsdir=" + new File(dir, "wrong"), "SettingsDir=" + dir, "autonaming", "stdoutlogger")
				.redirectErrorStream(true).start();
		String out;
		try {
			// readAllBytes returns only once the child closes its output, so waitFor comes after
			// it.
			out = new String(p.getInputStream().readAllBytes());
		} finally {
			FileDelete.voraciousDelete(plugin.getParentFile());
			lock0.close();
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);

		// stdoutlogger puts the printing code location before each line, autonaming the creating one in names
		assertTrue(out.contains("[Y4.java:"), out);
		assertTrue(out.contains("Found plugin binary: " + new File(plugin, "bin")), out);
		assertTrue(out.matches("(?s).*READ tool=owg.y4.tool.select.ShapeSelect plugin=true key=3:75 redo=null layers=false name=VertexBufferObject#\\d+ \\(Workspace.java:\\d+\\) width=700\n.*"), out);
		assertTrue(out.contains("OpenGL disposed") && out.contains("Y4 disposed"), out);
		// the second instance took the next free cache slot, emptied it and gave it back at exit
		assertTrue(out.contains("Successfully allocated cache lock: " + new File(cache, "lock.l1")), out);
		assertArrayEquals(new String[] {"kept"}, new File(cache, "c0").list());
		// Slot 1's folder, stale file included, and its lock file are gone after exit, while slot
		// 0 keeps its file.
		assertFalse(new File(cache, "c1").exists() || new File(cache, "lock.l1").exists());
		assertFalse(new File(dir, "wrong").exists());

		assertTrue(read(dir, "owg.y4.Y4.txt").contains("winX=30\nwinY=40\nwinW=720\nwinH=510\n"));
		// The Round Brush menu item leaves the CircleBrush class saved as the active tool.
		assertTrue(read(dir, "owg.y4.tool.ToolManager.txt").contains("activeToolClass=\"owg.y4.tool.paint.CircleBrush\""));
		assertTrue(read(dir, "owg.y4.gui.history.HistoryPlugin.txt").contains("show=true"));
		assertTrue(read(dir, "owg.y4.canvas.LayerGUI.txt").contains("show=true"));
		assertFalse(read(dir, "owg.y4.input.Hotkeys.txt").contains("Undo"));
		assertTrue(read(dir, "owg.y4.input.Hotkeys.txt").matches("(?s)(.*\n)?./File/New Image : 3 : 75\n(.*\n)?~\n(.*\n)?./Edit/Redo : 3 : 89\n.*"));
		for (String f : new String[] {"skin", "owg.y4.gui.workspace.Workspace", "owg.y4.gui.workspace.desktop.Desktop", "owg.y4.gui.workspace.menubar.MenuBar",
				"owg.y4.canvas.LayerGUI", "owg.y4.canvas.MinimapGUI", "owg.y4.canvas.EditOptionsGUI", "owg.y4.gui.spacer.SpacerManager",
				"owg.y4.gui.actionbar.ToolBarManager", "owg.y4.canvas.FileChooser", "owg.y4.canvas.CanvasBlendModes", "owg.y4.tool.ToolBlendModes",
				"owg.y4.canvas.NewImagePopup", "owg.y4.paintbrush.PaintbrushPlugin", "owg.y4.color.HSLPalettePlugin", "tools/owg.y4.tool.paint.CircleBrush_9"}) {
			assertTrue(new File(dir, f + ".txt").length() > 0, f);
		}
		// The brush's data file is exactly one byte long.
		assertEquals(1, new File(dir, "tools/owg.y4.tool.paint.CircleBrush.dat").length());
		// backups over 1000 bytes lose their oldest files
		assertArrayEquals(new String[] {"b2"}, backups.list());
	}

	@Test
	void everyPluginIsUpAfterGLInit() throws Exception {
		// Simple class names of all loaded plugins; each name listed must appear exactly once.
		List<String> names = Arrays.stream(Y4Harness.start().plugins.getPlugins()).map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
		for (String n : ("Workspace CanvasManager ToolManager Hotkeys ToolBarManager HistoryPlugin SpacerManager About Diagnostics ColorAnalysis Background"
				+ " MouseUndo Y4FileFormat ImageIOFormats APNGFormat GIFFormat CoreBlendModes YYBlendModes YiffyaffBlendModes AWTKeyboard JPenMouse ShaderPlugin"
				+ " TexManager ImageManager IconManager CursorManager FontManager HY4Skin ClipboardImagePlugin Dropper PaintbrushPlugin FilterManager HSLPalettePlugin").split(" ")) {
			assertEquals(1, Collections.frequency(names, n), n);
		}
	}

	private static String read(File dir, String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}
}
