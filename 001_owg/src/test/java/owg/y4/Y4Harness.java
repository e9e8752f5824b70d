package owg.y4;

import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.MenuItems;

/**
 * Starts the real program once per test run (Y4.main with a temporary settings directory, its
 * plugins and a real GL context) and runs test code on its GL thread through Workspace.invoke.
 */
public final class Y4Harness {
	public static File settingsDir;
	private static Workspace workspace;

	public static synchronized Y4 start() throws Exception {
		if (workspace == null) {
			settingsDir = Files.createTempDirectory("y4settings").toFile();
			Y4.main(new String[] {"settingsdir=" + settingsDir});
			long end = System.currentTimeMillis() + 120_000;
			while (Y4.y4 == null || Y4.y4.animator == null || !Y4.y4.animator.isAnimating()) {
				if (System.currentTimeMillis() > end) throw new IllegalStateException("Y4 did not start");
				Thread.sleep(50);
			}
			workspace = Y4.y4.plugins.getInstance(Workspace.class);
		}
		return Y4.y4;
	}

	/** Runs the task on the GL thread and returns its result, rethrowing what it throws. */
	@SuppressWarnings("unchecked")
	public static <T> T gl(Callable<T> task) throws Exception {
		start();
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		workspace.invoke(true, () -> {
			try {
				result[0] = task.call();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] instanceof Exception) throw (Exception) error[0];
		if (error[0] != null) throw new AssertionError(error[0]);
		return (T) result[0];
	}

	/** Runs the menu action at the path (e.g. "./Colour/Negative") as a menu click or hotkey does. */
	public static void action(String path) throws Exception {
		gl(() -> {
			MenuItems items = MenuItems.gather(path, false, null);
			if (items == null) throw new AssertionError("No action " + path);
			if (!items.isRunnable()) throw new AssertionError("Action not runnable: " + path + " " + String.join(", ", items.testEnablement()));
			items.run();
			return null;
		});
	}

	public static CanvasManager canvasManager() throws Exception {
		return start().plugins.getInstance(CanvasManager.class);
	}

	/** A new image, filled with the ARGB colour, selected as the program's current image. */
	public static Canvas newImage(int w, int h, int argb) throws Exception {
		CanvasManager cm = canvasManager();
		return gl(() -> {
			Canvas c = new Canvas(cm, w, h, true, null);
			ByteBuffer data = ByteBuffer.allocate(w * h * 4);
			for (int i = 0; i < w * h; i++) data.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			data.flip();
			c.getActiveLayer().setPixels(null, data);
			return c;
		});
	}

	/** The RGBA bytes of a layer. */
	public static byte[] pixels(Canvas c, int layer) throws Exception {
		return gl(() -> {
			var l = c.layers.get(layer);
			ByteBuffer data = ByteBuffer.allocate(l.getWidth() * l.getHeight() * 4);
			l.getPixels(new Rectangle(0, 0, l.getWidth(), l.getHeight()), data);
			byte[] b = new byte[data.capacity()];
			data.rewind();
			data.get(b);
			return b;
		});
	}
}
