/*
 * Keeps floating frames on a desktop, grouped into layers that are kept in a TreeMap keyed by
 * FrameLayer. createContainer wraps the desktop in a SplitContainer that forwards hover, update
 * and render to it, and accepts dropped content only away from its docking border. Calls to add
 * are queued until the first update, which records the desktop size and then runs the queue, so
 * cascade placement always has a size to work with. Hover asks layers from the highest key down,
 * so the topmost layer gets the mouse first, while update and render go from the lowest key up
 * inside a scissor box.
 */
package owg.y4.gui.workspace.desktop;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.TreeMap;

import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.util.observables.DisposeListenerList;
import owg.y4.gui.DockableGUIContainer;
import owg.y4.gui.FloatableGUI;
import owg.y4.gui.GUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.LayoutEdit;
import owg.y4.gui.workspace.SplitContainer;
import owg.y4.gui.workspace.Workspace;
import owg.y4.plugins.GUIPlugin;

public class Desktop extends DisposableImpl implements GUI {
	/**
	 * Settings starts out holding a reference to this same array, not a copy of it.
	 */
	public static final int[] DEFAULT_DOCK_COORDINATE = {1, 1};

	public static class Settings {
		public int[] dockCoordinate = DEFAULT_DOCK_COORDINATE;
	}

	public final Workspace workspace;
	public final GL3 gl;
	/**
	 * Goes up once for each frame placed by cascading and is never reset here, so later frames
	 * keep moving along the diagonal.
	 */
	public int cascadeCounter = 0;
	/**
	 * The last desktop size given to hover or update, and null until one of them has run.
	 */
	public Vec2D size;
	/**
	 * Holds adds made before the first update; it is set to null once drained, which makes add run
	 * at once from then on.
	 */
	protected ArrayList<Runnable> pending = new ArrayList<>();

	protected final TreeMap<FrameLayer, DesktopLayer> layers = new TreeMap<>();

	public Desktop(Workspace workspace) {
		this.workspace = workspace;
		this.gl = workspace.gl;
	}

	@Override
	public GUIPlugin getPlugin() {
		return workspace;
	}

	public SplitContainer createContainer() {
		// The container's dispose task deletes the frames in every layer, so disposing the
		// container empties the desktop.
		return new SplitContainer() {
			DisposeListenerList disposeListeners2 = new DisposeListenerList(this);

			{
				Desktop.this.bindDisposal(this);
				addDisposeTask(() -> {
					for (var l : layers.values())
						l.deleteFrames();
				});
			}

			@Override
			public DisposeListenerList disposeListeners() {
				return disposeListeners2;
			}

			@Override
			public boolean hover(Vec2D size, Vec2D localMouse) {
				return Desktop.this.hover(size, localMouse);
			}

			@Override
			public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
				Desktop.this.update(transform, size, localMouse);
			}

			@Override
			public void render(Transform2D transform, Vec2D size) {
				Desktop.this.render(transform, size);
			}

			@Override
			public GUIPlugin getPlugin() {
				return Desktop.this.getPlugin();
			}

			@Override
			public void setDockCoordinate(int[] dockCoordinate) {
				// Writes into the workspace's desktop settings, so the docked position is kept
				// there and not in the container.
				Desktop.this.workspace.desktopSettings.dockCoordinate = dockCoordinate;
			}

			@Override
			public Vec2D getPreferredSize() {
				return Vec2D.ZERO;
			}

			@Override
			public double priorityX() {
				return 200;
			}

			@Override
			public double priorityY() {
				return 200;
			}

			@Override
			public LayoutEdit getLayoutEdit(DockableGUIContainer moving, Vec2D offset, Vec2D size,
											Vec2D localMouse) {
				var dbw = Desktop.this.workspace.skin.dockingBorderWidth();
				// Returns null when the mouse is within the docking border of any edge, which
				// leaves the edges for other docking edits; with a border of 8 and a width of 400,
				// only x in [8, 392) is accepted.
				if (localMouse.x < dbw || localMouse.y < dbw || localMouse.x >= size.x - dbw || localMouse.y >= size.y - dbw)
					return null;
				// Applying the edit floats the moved content at the cursor position.
				return new LayoutEdit(moving, edit -> Desktop.this.add(moving.getContent(), localMouse, PlacementMode.USER_CURSOR),
					offset.added(localMouse), null);
				
			}
		};
	}

	public void add(FloatableGUI gui, Vec2D atPosition, PlacementMode mode) {
		if (pending != null)
			pending.add(() -> doAdd(gui, atPosition, mode));
		else
			doAdd(gui, atPosition, mode);
	}

	protected void doAdd(FloatableGUI gui, Vec2D atPosition, PlacementMode mode) {

		// With no position given, a saved desktop location wins; otherwise the frame is cascaded.
		if (atPosition == null) {
			var settings = gui.getGUISettings();
			GUILocation location = settings.getLocation();
			if (location != null && location.type == GUILocation.Type.DESKTOP) {
				atPosition = location.position;
				mode = PlacementMode.GUI_LOCATION;
			} else {
				// Cascade new frames diagonally, wrapping around the desktop bounds
				int spacing = workspace.skin.scale(24);
				// With a scale of 1, a size of 200x100 and a counter of 5: x = 120 % 176 = 120 and
				// y = 120 % 76 = 44, so positions wrap inside the desktop.
				if (size.x <= spacing || size.y <= spacing)
					atPosition = Vec2D.ZERO;
				else
					atPosition = new Vec2D((cascadeCounter * spacing) % (size.x - spacing),
						(cascadeCounter * spacing) % (size.y - spacing));
				// The counter also goes up when the desktop is too small and the position falls
				// back to zero.
				cascadeCounter++;
			}
		}

		insert(gui.createFrame(atPosition, mode, size), gui.getFrameLayer());

	}

	public void insert(FloatingFrame frame, FrameLayer layer) {
		// Layers are created only when their first frame arrives, and each is bound to the
		// desktop's disposal.
		DesktopLayer desktopLayer = layers.get(layer);
		if (desktopLayer == null) {
			desktopLayer = new DesktopLayer(gl, workspace);
			bindDisposal(desktopLayer);
			layers.put(layer, desktopLayer);
		}
		desktopLayer.insert(frame);
	}

	public boolean hover(Vec2D desktopSize, Vec2D desktopMouse) {
		size = desktopSize;
		// A mouse outside the desktop is never passed to the layers.
		if (desktopMouse.x < 0 || desktopMouse.y < 0 || desktopMouse.x >= desktopSize.x
			|| desktopMouse.y >= desktopSize.y)
			return false;
		for (var l : layers.descendingMap().values())
			if (l.hover(desktopSize, desktopMouse))
				return true;

		return false;
	}

	@Override
	public void update(Transform2D transform, Vec2D desktopSize, Vec2D desktopMouse) {
		size = desktopSize;
		// The size is stored before the queue runs, because doAdd reads it for cascading.
		if (pending != null) {
			for (var r : pending)
				r.run();
			pending = null;
		}
		for (var l : layers.values())
			l.update(transform, desktopSize, desktopMouse);
	}

	@Override
	public void render(Transform2D transform, Vec2D size) {
		// The two points (0, size.y) and (size.x, 0) are converted to window pixels, and their
		// differences give the scissor width and height; a zero or negative extent skips drawing.
		float[] scissor = new float[4];
		scissor[1] = size.yf();
		scissor[2] = size.xf();
		transform.getTransform().transform(scissor, 0, scissor, 0, 2);
		workspace.ndcToWindow(scissor, 0, 2);
		int scissorX = (int) scissor[0];
		int scissorY = (int) scissor[1];
		int scissorW = (int) (scissor[2] - scissor[0]);
		int scissorH = (int) (scissor[3] - scissor[1]);
		if (scissorW <= 0 || scissorH <= 0)
			return;
		gl.glScissor(scissorX, scissorY, scissorW, scissorH);
		gl.glEnable(GL3.GL_SCISSOR_TEST);

		for (var l : layers.values())
			l.render(transform, size);

		// The scissor test stays on only while the layers draw.
		gl.glDisable(GL3.GL_SCISSOR_TEST);
	}

}
