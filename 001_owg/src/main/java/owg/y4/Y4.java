/*
 * Application entry point and host window. main reads command-line switches and builds a Y4 on the
 * AWT event thread. The constructor loads the saved settings, locks a cache directory for this
 * instance, puts a GL3 canvas in a Frame and loads plugins. As the canvas's GLEventListener it
 * forwards init, display, reshape and dispose to plugins, while the animator's update callback
 * repaints only when some update plugin asks. Window geometry is tracked as the frame moves and is
 * saved when the window closes, which happens only after the close-request plugins have agreed one
 * by one.
 */
package owg.y4;

import com.jogamp.opengl.DebugGL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.awt.GLJPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileLock;
import java.util.Locale;

import javax.swing.JOptionPane;

import owg.gl.GLError;
import owg.gl.GLState;
import owg.gl.GPUInfo;
import owg.shallowserializer.AWTSerializers;
import owg.shallowserializer.ShallowSerializer;
import owg.util.applicationdirectory.ApplicationDirectoryFinder;
import owg.util.autoname.AutoName;
import owg.util.delete.FileDelete;
import owg.util.logblocker.LogBlocker;
import owg.util.nativelibraryloader.NativeLibraryLoader;
import owg.util.printstreamlogger.PrintStreamLogger;
import owg.y4.misc.BackupCleaner;
import owg.y4.misc.EnhancedStringArraySerializer;
import owg.y4.plugins.CloseRequestPlugin;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.InitPlugin;
import owg.y4.plugins.Plugin;
import owg.y4.plugins.Plugins;
import owg.y4.plugins.UpdatePlugin;
import owg.y4.window.Animator;

public class Y4 implements GLEventListener {

	public static enum VSync {
		OFF,
		ON,
		DEFAULT,
		ADAPTIVE,
	}

	/**
	 * Read through ShallowSerializer in the constructor and written back on window close;
	 * Integer.MIN_VALUE for a position and 0 for a size mean no value has been saved yet.
	 */
	public static class Y4Settings {

		public volatile int winX = Integer.MIN_VALUE;
		public volatile int winY = Integer.MIN_VALUE;
		public volatile int winW = 0;
		public volatile int winH = 0;
		public boolean maximizedH = true;
		public boolean maximizedV = true;
		public String cacheDir = "";
		public String backupsDir = "";
		public long maxBackupsSize = 128_000_000L;
		public VSync vsync = VSync.OFF;

	}

	public static final String TITLE = "Y4";
	public static final long ASYNC_TRANSFER_MEMORY_CAP = 256_000_000L;

	/**
	 * Points to the most recently constructed instance, set at the start of the constructor.
	 */
	public static Y4 y4;

	public static void main(String[] args) {
		System.setProperty("sun.awt.enableExtraMouseButtons", "true");
		AWTSerializers.register();
		EnhancedStringArraySerializer.register();

		// Switches match case-insensitively; settingsdir=<path> replaces the default settings
		// directory, and a later occurrence overrides an earlier one.
		String settingsDir = null;
		for(int i = 0; i < args.length; i++) {
			String sd = "settingsdir=";
			if(args[i].regionMatches(true, 0, sd, 0, sd.length())) {
				settingsDir = args[i].substring(sd.length()).trim();
			} else if(args[i].equalsIgnoreCase("autonaming")) {
				AutoName.enabled = true;
			} else if(args[i].equalsIgnoreCase("stdoutlogger")) {
				PrintStreamLogger.replaceOut();
			}
		}
		Locale.setDefault(Locale.ENGLISH);
		LogBlocker.init(System.out, System.err);
		// Copied to an effectively final local so the lambda can capture it.
		String sd = settingsDir;
		EventQueue.invokeLater(() -> {
			new Y4(sd);
		});
	}

	public final File dir;
	public final File settingsDir;
	public final File cacheDir;
	public final Y4Settings settings;

	public final Frame frame;
	public final GLProfile profile;
	public final GLCapabilities caps;
	public final Component canvas;
	public final Animator animator;
	public final DropTarget dropTarget;

	public final Plugins plugins;

	public Y4(String settingsDirPath) {
		System.out.println(TITLE);
		y4 = this;
		dir = ApplicationDirectoryFinder.findApplicationDirectory(getClass());

		File settingsDir;
		String os;
		// The suffix gives each platform its own default settings directory, such as settings_win
		// beside settings_linux.
		if(NativeLibraryLoader.isLinux(NativeLibraryLoader.OS_NAME)) {
			os = "_linux";
		} else if(NativeLibraryLoader.isWindows(NativeLibraryLoader.OS_NAME)) {
			os = "_win";
		} else if(NativeLibraryLoader.isMacOs(NativeLibraryLoader.OS_NAME)) {
			os = "_mac";
		} else {
			os = "";
		}
		if(settingsDirPath == null) {
			settingsDir = new File(dir, "settings" + os);
		} else {
			settingsDir = new File(settingsDirPath);
		}
		this.settingsDir = settingsDir;

		// The file is named after the runtime class, so a subclass reads and writes its own
		// settings file.
		File settingsFile = new File(settingsDir, getClass().getName() + ".txt");
		ShallowSerializer<Y4Settings> serializer = new ShallowSerializer<>(Y4Settings.class);
		settings = serializer.read(settingsFile);

		// Must run after settings are loaded, because settings.cacheDir can choose the cache root.
		cacheDir = allocateCacheDir();

		frame = new Frame(Y4.TITLE);
		// Any exception while loading or setting the icon is only logged, and the window opens
		// without it.
		try {
			Image img = Toolkit.getDefaultToolkit().
					createImage(new File(dir, "icon.png").toURI().toURL());
			frame.setIconImage(img);
		} catch(Exception err) {
			err.printStackTrace();
		}
		dropTarget = new DropTarget();
		dropTarget.setComponent(frame);

		profile = GLProfile.get("GL3");
		caps = new GLCapabilities(profile);
		caps.setDepthBits(24);
		caps.setStencilBits(8);
		caps.setRedBits(8);
		caps.setGreenBits(8);
		caps.setBlueBits(8);

		Component canvas;
		// Either component is later cast to GLAutoDrawable to add this listener and to request
		// display.
		if(NativeLibraryLoader.isLinux(NativeLibraryLoader.OS_NAME)) {
			GLJPanel c = new GLJPanel(caps);
			canvas = c;
			this.canvas = c;
		} else {
			GLCanvas c = new GLCanvas(caps);
			canvas = c;
			this.canvas = c;
		}
		canvas.setFocusTraversalKeysEnabled(false);

		frame.add(this.canvas);
		// A saved size applies only when both dimensions were recorded; otherwise the canvas
		// starts at 640x480.
		if(settings.winW > 0 && settings.winH > 0) {
			this.canvas.setPreferredSize(new Dimension(settings.winW, settings.winH));
		} else {
			this.canvas.setPreferredSize(new Dimension(640, 480));
		}
		frame.pack();

		frame.setExtendedState(
				(settings.maximizedH? Frame.MAXIMIZED_HORIZ: 0) |
				(settings.maximizedV? Frame.MAXIMIZED_VERT: 0));

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				requestClose();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				// Runs only after the frame is disposed, which doClose does once the last
				// close-request plugin has continued.
				serializer.write(settingsFile, settings);
				BackupCleaner.clean(getBackupsDir(), settings.maxBackupsSize);
				System.gc();
				System.out.println(Y4.this.getClass().getSimpleName() + " disposed");
			}
		});

		((GLAutoDrawable) canvas).addGLEventListener(this);
		animator = new Animator(60, true);
		animator.setMaxError(1000 / 30);
		// The animator calls update on each tick, and update decides whether to repaint.
		animator.add(this.canvas, this::update);

		plugins = new Plugins();

		// The location is restored only if both coordinates were saved by reshaped.
		if(settings.winX > Integer.MIN_VALUE && settings.winY > Integer.MIN_VALUE) {
			frame.setLocation(settings.winX, settings.winY);
		}
		frame.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentMoved(ComponentEvent e) {reshaped();}
			@Override
			public void componentResized(ComponentEvent e) {reshaped();}
		});

		// Plugins are auto-loaded twice: here with false before the window is shown, and in init
		// with true once the GL context exists.
		plugins.autoLoad(false);

		frame.setVisible(true);

	}

	/**
	 * Tries slots 0 to 15 under cacheRoot, each with a lock file lock.lN guarding a directory cN.
	 * The first slot whose lock can be taken is emptied, recreated and returned, and a shutdown
	 * hook releases the lock and deletes both files. If all 16 slots fail, an error dialog appears
	 * and the process exits.
	 */
	protected File allocateCacheDir() {
		File cacheRoot;
		if(settings.cacheDir.isEmpty()) {
			cacheRoot = new File(dir, "cache");
		} else {
			cacheRoot = new File(settings.cacheDir);
		}
		cacheRoot.mkdirs();
		for(int ci = 0; ci < 16; ci++) {
			File cacheLockFile = new File(cacheRoot, "lock.l" + ci);
			File cacheDirFile = new File(cacheRoot, "c" + String.valueOf(ci));
			// do/while(false) lets break leave a busy slot at once with its file already closed,
			// while an IOException falls through to the cleanup below before the next slot is
			// tried.
			do {
				RandomAccessFile cacheLockRaf = null;
				FileLock cacheLock = null;
				try {
					cacheLockRaf = new RandomAccessFile(cacheLockFile, "rw");
					// tryLock returns null right away when another process holds the lock, instead
					// of waiting.
					cacheLock = cacheLockRaf.getChannel().tryLock();
					if(cacheLock == null) {
						cacheLockRaf.close();
						break;
					}
					// Whatever an earlier run left in this slot is removed, so each run starts
					// with an empty directory.
					if(!FileDelete.voraciousDelete(cacheDirFile)) {
						throw new IOException("Failed to delete existing cache files");
					}
					cacheDirFile.mkdirs();
					FileLock lock = cacheLock;
					RandomAccessFile raf = cacheLockRaf;
					Runtime.getRuntime().addShutdownHook(new Thread() {

						@Override
						public void run() {
							try {
								lock.release();
							} catch(IOException err) {
								err.printStackTrace();
							}
							try {
								raf.close();
							} catch(IOException err) {
								err.printStackTrace();
							}
							cacheLockFile.delete();
							FileDelete.voraciousDelete(cacheDirFile);
						}
					});
					System.out.println("Successfully allocated cache lock: " + cacheLockFile);
					return cacheDirFile;
				} catch(IOException e) {
					System.err.println("Failed to allocate cache directory: " + cacheDirFile);
					e.printStackTrace();
				}
				if(cacheLock != null) {
					try {
						cacheLock.release();
					} catch(IOException err) {
						err.printStackTrace();
					}
				}
				if(cacheLockRaf != null) {
					try {
						cacheLockRaf.close();
					} catch(IOException err) {
						err.printStackTrace();
					}
				}
			} while(false);
		}

		JOptionPane.showMessageDialog(null, "Failed to allocate cache directory in:\n" + cacheRoot + "\n"
				+ "Please ensure that:\n"
				+ "1. There are not several " + TITLE + " instances running, and\n"
				+ "2. You have permissions to read and write in the directory above\n"
				+ "Try rebooting if the problem persists.", "Failed to allocate cache", JOptionPane.ERROR_MESSAGE);
		System.exit(1);
		// Unreachable after System.exit, but lets the method compile without returning a value.
		throw new AssertionError();
	}

	/**
	 * An axis counts as maximized when the frame state says so or the frame spans the whole usable
	 * screen on that axis. Only axes that are not maximized record their size and position, so the
	 * last windowed geometry survives maximizing. Sizes exclude insets to match the canvas
	 * preferred size; for example, a frame 1000 wide with 8-pixel side insets stores winW 984.
	 */
	protected void reshaped() {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Dimension screenDimension = env.getMaximumWindowBounds().getSize();
		int state = frame.getExtendedState();
		Insets insets = frame.getInsets();
		settings.maximizedH = (state & Frame.MAXIMIZED_HORIZ) != 0 || frame.getWidth() >= screenDimension.width;
		if(!settings.maximizedH) {
			settings.winW = frame.getWidth() - insets.left - insets.right;
			settings.winX = frame.getX();
		}
		settings.maximizedV = (state & Frame.MAXIMIZED_VERT) != 0 || frame.getHeight() >= screenDimension.height;
		if(!settings.maximizedV) {
			settings.winH = frame.getHeight() - insets.top - insets.bottom;
			settings.winY = frame.getY();
		}
	}

	public File getBackupsDir() {
		if(settings.backupsDir.isEmpty()) {
			return new File(dir, "backups");
		} else {
			return new File(settings.backupsDir);
		}
	}

	/**
	 * Takes a snapshot of the plugin array and starts the close chain on the event thread.
	 */
	public void requestClose() {
		Plugin[] pa = plugins.getPlugins();
		EventQueue.invokeLater(() -> doClose(pa, 0));
	}

	/**
	 * Walks the snapshot from index on. Each CloseRequestPlugin gets a continuation that resumes
	 * at the next index, so the chain pauses until that plugin calls it and the frame stays open
	 * if the plugin never does. The frame is disposed only after the last plugin has continued.
	 */
	protected void doClose(Plugin[] seq, int index) {
		while(true) {
			if(index >= seq.length) {
				frame.dispose();
				return;
			} else if(seq[index] instanceof CloseRequestPlugin) {
				int nextIndex = index + 1;
				((CloseRequestPlugin) seq[index]).closeRequest(() -> doClose(seq, nextIndex));
				return;
			}
			index++;
		}
	}

	public void init(GLAutoDrawable drawable) {
		System.out.println("init");
		GLError.check();

		// Installed on the drawable, so later callbacks receive the DebugGL3 wrapper instead of
		// the raw GL.
		DebugGL3 gl = new DebugGL3(drawable.getGL().getGL3());
		drawable.setGL(gl);

		// Swap interval 0 turns vsync off, 1 syncs to every refresh and -1 asks for adaptive
		// vsync; DEFAULT leaves the driver's setting alone.
		switch(settings.vsync) {
		case OFF: gl.setSwapInterval(0); break;
		case ON: gl.setSwapInterval(1); break;
		case DEFAULT:
			break;
		case ADAPTIVE: gl.setSwapInterval(-1); break;
		}

		// Paired with st.restore() at the end, around all plugin calls in this callback; display
		// and dispose follow the same pattern.
		GLState st = new GLState(gl, GLState.VAO_BINDING);

		GPUInfo info = new GPUInfo(gl);
		info.print();

		plugins.autoLoad(true);
		for(Plugin p: plugins) {
			if(p instanceof InitPlugin) {
				((InitPlugin) p).initPlugin();
			}
		}

		// The animator starts only after every InitPlugin has run, so update never polls plugins
		// before they are initialised.
		EventQueue.invokeLater(animator::start);

		st.restore();
	}

	public void dispose(GLAutoDrawable drawable) {
		GLState st = new GLState(drawable.getGL().getGL3(), GLState.VAO_BINDING);

		for(Plugin p: plugins.getPlugins()) {
			p.dispose();
		}
		animator.stop();

		st.restore();
		System.out.println("OpenGL disposed");
	}

	/**
	 * The non-short-circuit |= polls every update plugin even after one returns true; then the
	 * canvas is redrawn synchronously on the event thread. An interrupt is ignored, while an
	 * exception thrown inside display stops the animator.
	 */
	protected void update() {
		boolean update = false;
		for(UpdatePlugin p: plugins.getUpdatePlugins()) {
			update |= p.updateTrigger();
		}
		if(update) {
			try {
				EventQueue.invokeAndWait(() -> {
					((GLAutoDrawable) canvas).display();
				});
			} catch(InterruptedException err) {
			} catch(InvocationTargetException e) {
				e.printStackTrace();
				animator.stop();
			}
		}
	}

	/**
	 * Every GL plugin updates before any of them renders, so rendering sees the updated state of
	 * all plugins.
	 */
	public void display(GLAutoDrawable drawable) {
		GLState st = new GLState(drawable.getGL().getGL3(), GLState.VAO_BINDING);

		for(GLEventListenerPlugin p: plugins.getGLEventListeners()) {
			p.update();
		}
		for(GLEventListenerPlugin p: plugins.getGLEventListeners()) {
			p.render();
		}

		st.restore();
	}

	/**
	 * Only the new width and height reach the plugins; the position is dropped.
	 */
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		for(GLEventListenerPlugin p: plugins.getGLEventListeners()) {
			p.reshape(width, height);
		}
	}

}
