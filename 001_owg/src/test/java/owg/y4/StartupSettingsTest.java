package owg.y4;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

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
						+ " key=" + k.modifierMask + ":" + k.keycode + " name=" + ws.rectVerts.getName() + " width=" + Y4.y4.canvas.getWidth());
				MenuItems.gather("./View/Tools/Round Brush", false, null).run();
				MenuItems.gather("./View/Show Undo History", false, null).run();
				hk.secondaryKeyMap.put("./Edit/Redo", new Keystroke(3, 89));
			});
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
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Second.class.getName(), "settingsdir=" + new File(dir, "wrong"), "SettingsDir=" + dir, "autonaming", "stdoutlogger")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
		assertEquals(0, p.exitValue(), out);

		// stdoutlogger puts the printing code location before each line, autonaming the creating one in names
		assertTrue(out.contains("[Y4.java:"), out);
		assertTrue(out.matches("(?s).*READ tool=owg.y4.tool.select.ShapeSelect key=3:75 name=VertexBufferObject#\\d+ \\(Workspace.java:\\d+\\) width=700\n.*"), out);
		assertTrue(out.contains("OpenGL disposed") && out.contains("Y4 disposed"), out);
		// the second instance took another cache slot and gave it back at exit
		String lock = out.replaceFirst("(?s).*Successfully allocated cache lock: (\\S+).*", "$1");
		assertNotEquals(new File(first.cacheDir.getParentFile(), "lock.l" + first.cacheDir.getName().substring(1)).getPath(), lock);
		assertFalse(new File(lock).exists());
		assertFalse(new File(lock.replace("lock.l", "c")).exists());
		assertFalse(new File(dir, "wrong").exists());

		assertTrue(read(dir, "owg.y4.Y4.txt").contains("winW=700\nwinH=500\n"));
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
