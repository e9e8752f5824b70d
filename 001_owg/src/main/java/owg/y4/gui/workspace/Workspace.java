package owg.y4.gui.workspace;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.glu.GLU;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderProgram;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.Tex;
import owg.shallowserializer.ShallowSerializer;
import owg.util.asserter.Asserter;
import owg.util.emptyarray.Empty;
import owg.util.math.Vec2D;
import owg.util.mutablecells.MutableBoolean;
import owg.util.observables.DisposeListener;
import owg.y4.Y4;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.DockableGUIContainer;
import owg.y4.gui.FloatableGUI;
import owg.y4.gui.GUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.bastard.HY4Skin;
import owg.y4.gui.workspace.desktop.Desktop;
import owg.y4.gui.workspace.menubar.MenuBar;
import owg.y4.input.Hotkeys;
import owg.y4.input.Keyboard;
import owg.y4.input.Mouse;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.misc.CancellableThreadPoolExecutor;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GLEventListenerPlugin;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.Plugin;
import owg.y4.plugins.PluginImpl;
import owg.y4.plugins.UpdatePlugin;
import owg.y4.resource.ShaderPlugin;
import owg.y4.resource.TexManager;

/**
 * Holds and lays out the GUIs
 *
 */
@AutoLoad
public class Workspace extends PluginImpl implements GLEventListenerPlugin, ActionPlugin, GUIPlugin, UpdatePlugin {
	// ========================================================================
	// Static Fields
	// ========================================================================

	public static class Settings {
		public boolean layoutEditing = false;
	}

	// ========================================================================
	// Instance Fields
	// ========================================================================
	public final GL3 gl;
	public final GLU glu;

	// ---Layout---
	/** The root of the dock layout; {@code null} until the layout is initialized. */
	protected SplitPaneV root;
	public final MenuBar menuBar;
	public final Desktop desktop;
	public final Settings settings;
	public final Desktop.Settings desktopSettings;
	public final MenuBar.Settings menuBarSettings;

	// ---GUIs---
	protected ArrayList<FloatableGUI> guis = new ArrayList<>();
	/** The current active popup. */
	protected PopupFrame popup;
	/** The popup that was active at the start of the current update or render. */
	protected PopupFrame focusedPopup;

	// ---Multithreading---
	public final ExecutorService executor;
	/** (<b>thread-safe</b>) */
	protected final LinkedBlockingQueue<Runnable> glTasks;

	// ---Resources---
	public final Hotkeys hotkeys = require(Hotkeys.class);
	public final Keyboard keyboard = require(Keyboard.class);
	public final Mouse mouse = require(Mouse.class);
	public final TexManager textures = require(TexManager.class);
	public final ShaderPlugin shaders = require(ShaderPlugin.class);
	public final HY4Skin skin = require(HY4Skin.class);
	public final StatusBar statusBar = new StatusBar(this);

	public Rectangle viewport = new Rectangle();
	public Vec2D size = Vec2D.ZERO;
	/** The cursor last choosen for a GUI. */
	public Cursor cursor = null;

	/**
	 * The GUI currently in focus, if any.
	 */
	protected GUI currentFocus = null;
	/**
	 * The GUI currently hovered. {@code null} means none is selected by the
	 * mouse.
	 */
	protected GUI currentHover = null;

	// ---Resources---
	public final ShaderProgram colorTex2DArray;
	public final ShaderProgram colorTex2DArrayTM;
	public final VertexBufferObject rectVerts;
	public final VertexArrayObject rect;

	// ---Layout Editing---
	/** May be <tt>null</tt> */
	protected LayoutEdit layoutEdit = null;

	public Workspace() {
		GUILocation.registerSerializer();

		{
			final File file = settingsFile();
			final ShallowSerializer<Settings> ser = new ShallowSerializer<>(Settings.class);
			settings = ser.read(file);
			addDisposeTask(() -> ser.write(file, settings));
		}
		{
			final File file = new File(Y4.y4.settingsDir, Desktop.class.getName() + ".txt");
			final ShallowSerializer<Desktop.Settings> ser = new ShallowSerializer<>(Desktop.Settings.class);
			desktopSettings = ser.read(file);
			addDisposeTask(() -> ser.write(file, desktopSettings));
		}
		{
			final File file = new File(Y4.y4.settingsDir, MenuBar.class.getName() + ".txt");
			final ShallowSerializer<MenuBar.Settings> ser = new ShallowSerializer<>(MenuBar.Settings.class);
			menuBarSettings = ser.read(file);
			addDisposeTask(() -> ser.write(file, menuBarSettings));
		}
		{// ---Resources---
			// Multithreading
			executor = new CancellableThreadPoolExecutor(1,
				Math.max(1, Runtime.getRuntime().availableProcessors() - 1), 1000 * 60);
			addDisposeTask(() -> executor.shutdown());
			glTasks = new LinkedBlockingQueue<>();
			// Takes the GL of the current context, so construction must happen on the GL thread
			// with a context current.
			gl = GLContext.getCurrentGL().getGL3();
			glu = GLU.createGLU(gl);
			colorTex2DArray = shaders.get("transform2DTex3D.vert:colorTex2DArray.frag");
			colorTex2DArrayTM = shaders.get("transform2DTex3DTM.vert:colorTex2DArray.frag");
			// The array holds four vertices of 4 floats each: a unit quad drawn as a triangle
			// strip. This gives a stride of 16 bytes, with the texture coordinate at byte offset
			// 8.
			float verts[] = {
				// Position x, y followed by texture coordinate u, v
				/* @off */
				0, 0,		0, 0, 
				1, 0, 	1, 0, 
				0, 1, 	0, 1, 
				1, 1, 	1, 1, 
				/* @on */
			};
			rectVerts = new VertexBufferObject(gl, verts.length * Float.BYTES, FloatBuffer.wrap(verts),
				BufferUsage.STATIC_DRAW);
			bindDisposal(rectVerts);
			rect = new VertexArrayObject(gl, DrawCommand.drawArrays(PrimitiveType.TRIANGLE_STRIP, 0, 4),
				new AttribArray(rectVerts, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 4 * Float.BYTES, 0L),
				new AttribArray(rectVerts, VertexAttribute.TEXTURE_COORDINATE_0, 2, DataType.FLOAT, false,
					4 * Float.BYTES, 2 * Float.BYTES));
			bindDisposal(rect);
		}

		{// ---Layout---
			desktop = new Desktop(this);
			bindDisposal(desktop);
			menuBar = new MenuBar(this);
			bindDisposal(menuBar);
			add(menuBar);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (popup != null) {
			popup.dispose();
		}
	}
	// ========================================================================
	// Instance Methods
	// ========================================================================

	/** Adds a GUI component to be docked or float. */
	public void add(final FloatableGUI gui) {
		assert !guis.contains(gui) : "Duplicate add: " + gui;
		guis.add(gui);
		// Asserter.check fails if the GUI was already taken out of the list.
		gui.addDisposeTask(() -> Asserter.check(guis.remove(gui)));
		// Before the first layout, the GUI is only recorded here; initLayout places it later from
		// its saved location.
		if (root != null)
			desktop.add(gui, null, PlacementMode.AUTO_CASCADE);
	}

	public GUI getHover() {
		return currentHover;
	}
	public boolean hasHover(final GUI gui) {
		if (this.focusedPopup == null && currentHover == gui)
			return true;
		return false;
	}

	protected DisposeListener unhover = d -> {
		if (currentHover == d) {
			currentHover.unhover();
			currentHover = null;
		}
	};

	/**
	 * Sends a request to the workspace that {@code gui} can be hovered. The
	 * request is denied in the following cases:
	 * <ul>
	 * <li>A popup is focused</li>
	 * <li>A mouse button is currently held down</li>
	 * <li>The currently hovered GUI refuses to be unhovered</li>
	 * </ul>
	 */
	public boolean requestHover(final GUI gui) {
		if (this.focusedPopup != null)
			return false;

		// This check comes before the mouse-button test, so the current GUI keeps its hover during
		// a drag.
		if (currentHover == gui)
			return true;

		if (mouse.buttonMask() != 0)
			return false;

		if (currentHover != null) {
			if (!currentHover.canUnhover())
				return false;

			currentHover.unhover();
			currentHover.disposeListeners().remove(unhover);
		}
		currentHover = gui;
		gui.disposeListeners().add(this, unhover);
		return true;
	}

	public GUI getFocus() {
		return currentFocus;
	}

	public boolean hasFocus(final GUI gui) {
		if (this.focusedPopup == null && currentFocus == gui)
			return true;
		return false;
	}

	protected DisposeListener unfocus = d -> {
		if (currentFocus == d) {
			currentFocus.unfocus();
			currentFocus = null;
		}
	};

	RootMenu menu;

	/**
	 * Focuses the specified GUI. The previously focused GUI, if any, is
	 * {@link GUI#unfocus() unfocused} immediately. If the focused GUI is
	 * disposed, it is unfocused and the focus is cleared.
	 */
	public void focus(final GUI gui) {
		// A GUI that is already disposed would never fire the unfocus listener, so focus would
		// stay stuck on it.
		assert !gui.isDisposed();
		if (this.currentFocus != null) {
			this.currentFocus.unfocus();
			this.currentFocus.disposeListeners().remove(unfocus);
		}
		this.currentFocus = gui;
		gui.disposeListeners().add(this, unfocus);
	}

	public void setPopup(final PopupFrame popup) {
		if (this.popup != null)
			this.popup.dispose();
		this.popup = popup;
		// This only clears the field if the disposed popup is still the current one, so disposing
		// an older, replaced popup cannot drop a newer one.
		popup.disposeListeners().add(this, d -> {
			if (this.popup == d) {
				this.popup = null;
			}
		});
	}
	public boolean isModalPopupFocused() {
		if (this.focusedPopup != null && focusedPopup.isModal())
			return true;
		return false;
	}

	public boolean isPopupFocused() {
		if (focusedPopup != null)
			return true;
		return false;
	}

	/** Gets the size of the root area where GUIs may be placed. */
	public Vec2D getContentSize() {
		// The status bar is excluded from the content height. For example, a size of 800x600 with
		// a 20-pixel bar gives 800x580, and render draws the bar at y = 580.
		return new Vec2D(size.x, size.y - statusBar.getHeight());
	}
	@Override
	public void resetLayout() {
		root.dispose();

		desktopSettings.dockCoordinate = Desktop.DEFAULT_DOCK_COORDINATE;
		menuBarSettings.location = MenuBar.DEFAULT_LOCATION;

		// Other GUI plugins reset their own layouts. This plugin is skipped so that resetLayout
		// does not call itself.
		for (final Plugin p : Y4.y4.plugins.getPlugins()) {
			if (p instanceof GUIPlugin && p != this) {
				((GUIPlugin) p).resetLayout();
			}
		}
		initLayout();
	}

	protected void initLayout() {
		assert root == null;

		// Initialize the dock
		final DockBuilder dock = new DockBuilder();
		// Add the desktop back
		dock.add(desktopSettings.dockCoordinate, desktop.createContainer());

		// Add GUI windows back
		for (final FloatableGUI gui : guis) {
			final GUILocation location = gui.getGUISettings().getLocation();

			if (location != null && location.type == GUILocation.Type.DESKTOP) {
				desktop.add(gui, location.position, PlacementMode.GUI_LOCATION);
			} else if (location != null && location.type == GUILocation.Type.DOCK && gui instanceof DockableGUI) {
				dock.add(location.coordinate, ((DockableGUI) gui).createDockedFrame());
			} else {
				desktop.add(gui, null, PlacementMode.AUTO_CASCADE);
			}
		}

		root = new SplitPaneV(this);
		bindDisposal(root);
		// Clearing root on disposal is what lets resetLayout call initLayout, whose assert
		// requires a null root. It also makes the next update rebuild the layout.
		root.addDisposeTask(() -> root = null);

		dock.build(root);
	}
	@Override
	public void update() {
		if (root == null)
			initLayout();

		// Snapshot of the popup at the start of the frame. hasHover, hasFocus, testEnablement and
		// handle all go by this snapshot, so a popup opened mid-frame only takes effect from the
		// next update or render.
		focusedPopup = popup;
		final Vec2D mousePos = new Vec2D(mouse.x(), mouse.y());
		cursor = skin.cursors.cursor;
		// The layout edit preview is rebuilt each frame. If no generateLayoutEdit call happens
		// during this update, render draws no preview.
		layoutEdit = null;

		Vec2D contentSize = getContentSize();

		Transform2D transform = new Transform2D();
		transform.setToOrtho(0, 0, size.x, size.y, true);

		if (popup != null) {
			popup.update(transform.clone(), contentSize, mousePos);
		} else {
			if (!root.hover(contentSize, mousePos)) {
				// The mouse is not over any GUI
				if (this.currentHover != null && mouse.buttonMask() == 0 && keyboard.modifierMask() == 0 && (this.currentHover != null)) {
					// Unhover the current hovered GUI
					this.currentHover.unhover();
					this.currentHover.disposeListeners().remove(unhover);
					currentHover = null;
				}
			}
		}

		// Update GUI
		root.setDockCoordinate(Empty.INT_ARRAY);
		root.update(transform.clone(), contentSize, mousePos);

		// Run on GL thread
		runGLTasks();
	}
	public void runGLTasks() {
		// Run any last-minute gl work that has come in
		Runnable r;
		while ((r = glTasks.poll()) != null)
			r.run();
	}

	@Override
	public void render() {
		focusedPopup = popup;
		Transform2D transform = new Transform2D();
		transform.setToOrtho(0, 0, size.x, size.y, true);

		gl.glEnable(GL.GL_BLEND);
		// Source colour is added unscaled, so textures and colours drawn here are expected to
		// carry premultiplied alpha.
		gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBlendEquation(GL.GL_FUNC_ADD);

		/*
		 * Draw the root and its children, then the popup on top.
		 */
		Vec2D contentSize = getContentSize();
		root.setDockCoordinate(new int[0]);
		root.render(transform.clone(), contentSize);
		if (popup != null)
			popup.render(transform.clone(), contentSize);

		statusBar.render(transform.clone().translate(0, contentSize.y), new Vec2D(size.x, statusBar.getHeight()));

		// Set the cursor if the frame is in focus
		if (Y4.y4.frame.isFocused())
			Y4.y4.canvas.setCursor(cursor);

		if (layoutEdit != null) {
			transform.translate(layoutEdit.previewPosition);
			transform.scale(skin.dockingArrow.width, skin.dockingArrow.height);
			final Tex icon;
			if (layoutEdit.insertDirection == null) {
				icon = skin.dockingTarget;
				// Centres the unit-sized target icon on the preview position.
				transform.translate(-.5, -0.5);
			} else {
				icon = skin.dockingArrow;
				// Each insertDirection ordinal turns the arrow a further 90 degrees. The translate
				// below puts the point (1, 0.5) of the quad on the preview position.
				transform.rotate(90 * layoutEdit.insertDirection.ordinal());
				transform.translate(-1, -.5);
			}

			rect.render(colorTex2DArray, transform, VertexAttribute.COLOR.float4(1f, 1f, 1f, 1f),
				ShaderSampler.COLOR.binding(icon));
		}
	}
	@Override
	public void reshape(final int width, final int height) {
		viewport.setBounds(0, 0, width, height);
		size = new Vec2D(width, height);
	}
	@Override
	public double getGLEventListenerOrder() {
		return 1;
	}
	public String ensureNoDialog() {
		if (popup != null && popup.isModal())
			return "A dialogue must not be open";
		return null;
	}
	@Override
	public RootMenu getActions() {
		if (menu == null) {
			menu = new RootMenu();
			new Action(menu.layout, "Editing").description("Enable frame docking and show undocking handles")
				.action(() -> settings.layoutEditing = !settings.layoutEditing)
				.checkbox(() -> settings.layoutEditing).order(500);
			new Action(menu.layout, "Reset").description("Reset the layout to the default")
				.enablement(() -> ensureNoDialog()).action(() -> resetLayout()).order(501);
		}
		return menu;
	}
	/**
	 * Returns null when the action is enabled, otherwise a reason. The popup is asked first, and
	 * only if it is still the one from the frame snapshot. The focused GUI is then asked, unless a
	 * modal popup is up, and it receives the popup's reason (or defaultMessage) as its default. If
	 * neither gives an answer, defaultMessage is returned.
	 */
	public String testEnablement(final StandardAction action, final String defaultMessage) {
		String de = null;
		if (focusedPopup != null && focusedPopup instanceof StandardActionHandler && focusedPopup == this.popup) {
			de = ((StandardActionHandler) focusedPopup).testEnablement(action, defaultMessage);
			if (de == null)
				return null;
		}
		if (currentFocus instanceof StandardActionHandler && (focusedPopup == null || !focusedPopup.isModal())) {
			de = ((StandardActionHandler) currentFocus).testEnablement(action, de == null ? defaultMessage : de);
			if (de == null)
				return null;
		}

		return de == null ? defaultMessage : de;
	}
	/**
	 * Uses the same precedence as testEnablement: the snapshot popup first, then the focused GUI
	 * unless a modal popup blocks it.
	 */
	public boolean handle(final StandardAction action) {
		if (focusedPopup != null && focusedPopup instanceof StandardActionHandler && focusedPopup == this.popup) {
			return ((StandardActionHandler) focusedPopup).handle(action);
		}
		if (currentFocus instanceof StandardActionHandler && (focusedPopup == null || !focusedPopup.isModal())) {
			return ((StandardActionHandler) currentFocus).handle(action);
		}
		return false;
	}
	/** Searches for where the frame may be added to the dock. */
	public void generateLayoutEdit(final DockableGUIContainer moving) {
		final Vec2D mousePos = new Vec2D(mouse.x(), mouse.y());
		layoutEdit = root.getLayoutEdit(moving, Vec2D.ZERO, getContentSize(), mousePos);
	}
	/**
	 * Applies the edit from the last
	 * {@link #generateLayoutEdit(DockableGUIContainer) generated layout edit}
	 * and disposes the moved container.
	 */
	public void commitLayoutEdit() {
		if (layoutEdit != null) {
			layoutEdit.addAction.run(layoutEdit);
			layoutEdit.moving.dispose();
			layoutEdit = null;
		}
	}
	public boolean consumesCharacterInput(final int modifierMask, final int keycode) {
		// This uses the live popup, not the frame snapshot, and any popup takes precedence over
		// the focused GUI, even a non-modal one.
		if (popup != null)
			return popup.consumesCharacterInput(modifierMask, keycode);
		if (currentFocus != null) {
			return currentFocus.consumesCharacterInput(modifierMask, keycode);
		}
		return false;
	}

	/** Runs the task immediately if the GL context is current, otherwise queues it for the GL thread. */
	public void invoke(final Runnable task) {
		if (gl.getContext().isCurrent()) {
			task.run();
		} else {
			glTasks.add(task);
		}
	}
	public void invoke(final boolean wait, final Runnable task) throws InterruptedException {
		if (gl.getContext().isCurrent()) {
			task.run();
		} else {
			if (wait) {
				// The waiting thread blocks on this flag until the GL thread has run the task. The
				// flag is set in a finally block so that a task that throws still releases the
				// waiter.
				MutableBoolean done = new MutableBoolean(false);
				glTasks.put(() -> {
					try {
						task.run();
					} finally {
						synchronized (done) {
							done.value = true;
							done.notify();
						}
					}
				});
				synchronized (done) {
					// The loop re-checks the flag, so a spurious wakeup, or a notify that came
					// before the wait began, cannot end the wait early.
					while (!done.value) {
						done.wait(1000);
					}
				}
			} else {
				glTasks.put(task);
			}
		}
	}
	@Override
	public double getUpdateOrder() {
		return 1;
	}

	@Override
	public boolean updateTrigger() {
		// Queued GL tasks trigger an update so that runGLTasks drains them.
		return !glTasks.isEmpty();
	}

	// ========================================================================
	// Transformations
	// ========================================================================
	/**
	 * Converts {@code count} interleaved x, y pairs in place from normalized
	 * device coordinates to window coordinates.
	 */
	public void ndcToWindow(final float[] coords, int offset, int count) {
		// Each coordinate is an x, y pair, so offset + 2 * count must not exceed coords.length.
		// With viewport x = 0 and width 800, NDC x values -1, 0 and 1 map to 0, 400 and 800.
		int i = offset;
		for (int j = 0; j < count; j++) {
			coords[i] = viewport.x + viewport.width * (1 + coords[i]) / 2;
			coords[i + 1] = viewport.y + viewport.height * (1 + coords[i + 1]) / 2;
			i += 2;
		}
	}
	public void windowToNDC(final float[] coords, int offset, int count) {
		int i = offset;
		for (int j = 0; j < count; j++) {
			coords[i] = (coords[i] - viewport.x) * 2 / viewport.width - 1;
			coords[i + 1] = (coords[i + 1] - viewport.y) * 2 / viewport.height - 1;
			i += 2;
		}
	}
	/**
	 * The y axis is flipped. With a size of 800x600, NDC (-1, 1) maps to (0, 0) and NDC (1, -1)
	 * maps to (800, 600).
	 */
	public void ndcToWorkspace(final float coords[], int offset, int count) {
		final Transform2D transform = new Transform2D();
		transform.setToTranslation(size.x / 2, size.y / 2);
		transform.scale(size.x / 2, -size.y / 2);
		transform.getTransform().transform(coords, offset, coords, offset, count);
	}
	/**
	 * This is the inverse of ndcToWorkspace. With a size of 800x600, (400, 300) maps to (0, 0).
	 */
	public void workspaceToNDC(final float coords[], int offset, int count) {
		final Transform2D transform = new Transform2D();
		transform.setToScale(2 / size.x, -2 / size.y);
		transform.translate(-size.x / 2, -size.y / 2);
		transform.getTransform().transform(coords, offset, coords, offset, count);
	}
	/**
	 * Polls the future every 100 ms and drains queued GL tasks between polls. This lets a
	 * background job that itself waits on GL work through invoke still finish while the GL thread
	 * is waiting for it.
	 */
	public <T> T waitFor(final Future<T> write) throws InterruptedException, ExecutionException {
		while (true) {
			try {
				return write.get(100, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				System.out.println("Waiting for GL Tasks due to timeout");
				runGLTasks();
			}
		}
	}

}
