package owg.y4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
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
						+ " plugin=" + (MenuItems.gather("./Help/Y4 Test Plugin", false, null) != null) + " key=" + k.modifierMask + ":" + k.keycode + " name=" + ws.rectVerts.getName() + " width=" + Y4.y4.canvas.getWidth());
				MenuItems.gather("./View/Tools/Round Brush", false, null).run();
				MenuItems.gather("./View/Show Undo History", false, null).run();
				hk.secondaryKeyMap.put("./Edit/Redo", new Keystroke(3, 89));
			});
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
		Files.writeString(new File(dir, "owg.y4.Y4.txt").toPath(), "winW=700\nwinH=500\nmaximizedH=false\nmaximizedV=false\nbackupsDir=\""
				+ backups + "\"\nmaxBackupsSize=1000\n");
		Files.writeString(new File(dir, "owg.y4.input.Hotkeys.txt").toPath(), "./File/New Image : 3 : 75\n~\n");
		Files.writeString(new File(dir, "owg.y4.tool.ToolManager.txt").toPath(), "activeToolClass=\"owg.y4.tool.select.ShapeSelect\"\n");
		long now = System.currentTimeMillis();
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
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", new File(plugin, "bin").getPath(), src.getPath()));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Second.class.getName(), "settingsdir=" + new File(dir, "wrong"), "SettingsDir=" + dir, "autonaming", "stdoutlogger")
				.redirectErrorStream(true).start();
		String out;
		try {
			out = new String(p.getInputStream().readAllBytes());
		} finally {
			FileDelete.voraciousDelete(plugin.getParentFile());
		}
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);

		// stdoutlogger puts the printing code location before each line, autonaming the creating one in names
		assertTrue(out.contains("[Y4.java:"), out);
		assertTrue(out.contains("Found plugin binary: " + new File(plugin, "bin")), out);
		assertTrue(out.matches("(?s).*READ tool=owg.y4.tool.select.ShapeSelect plugin=true key=3:75 name=VertexBufferObject#\\d+ \\(Workspace.java:\\d+\\) width=700\n.*"), out);
		assertTrue(out.contains("OpenGL disposed") && out.contains("Y4 disposed"), out);
		// the second instance took another cache slot and gave it back at exit
		String lock = out.replaceFirst("(?s).*Successfully allocated cache lock: (\\S+).*", "$1");
		assertNotEquals(new File(first.cacheDir.getParentFile(), "lock.l" + first.cacheDir.getName().substring(1)).getPath(), lock);
		assertFalse(new File(lock).exists());
		assertFalse(new File(lock.replace("lock.l", "c")).exists());
		assertFalse(new File(dir, "wrong").exists());

		assertTrue(read(dir, "owg.y4.Y4.txt").contains("winX=30\nwinY=40\nwinW=720\nwinH=510\n"));
		assertTrue(read(dir, "owg.y4.tool.ToolManager.txt").contains("activeToolClass=\"owg.y4.tool.paint.CircleBrush\""));
		assertTrue(read(dir, "owg.y4.gui.history.HistoryPlugin.txt").contains("show=true"));
		assertTrue(read(dir, "owg.y4.input.Hotkeys.txt").matches("(?s)(.*\n)?./File/New Image : 3 : 75\n(.*\n)?~\n(.*\n)?./Edit/Redo : 3 : 89\n.*"));
		for (String f : new String[] {"skin", "owg.y4.gui.workspace.Workspace", "owg.y4.gui.workspace.desktop.Desktop", "owg.y4.gui.workspace.menubar.MenuBar",
				"owg.y4.canvas.LayerGUI", "owg.y4.canvas.MinimapGUI", "owg.y4.canvas.EditOptionsGUI", "owg.y4.gui.spacer.SpacerManager",
				"owg.y4.gui.actionbar.ToolBarManager", "owg.y4.canvas.FileChooser", "owg.y4.canvas.CanvasBlendModes", "owg.y4.tool.ToolBlendModes",
				"owg.y4.canvas.NewImagePopup", "owg.y4.paintbrush.PaintbrushPlugin", "owg.y4.color.HSLPalettePlugin", "tools/owg.y4.tool.paint.CircleBrush_9"}) {
			assertTrue(new File(dir, f + ".txt").length() > 0, f);
		}
		assertEquals(1, new File(dir, "tools/owg.y4.tool.paint.CircleBrush.dat").length());
		// backups over 1000 bytes lose their oldest files
		assertArrayEquals(new String[] {"b2"}, backups.list());
	}

	private static String read(File dir, String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}
}
