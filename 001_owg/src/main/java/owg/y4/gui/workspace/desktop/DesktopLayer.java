/*
 * Keeps a layer's frames in drawing order, with the last one on top. Each inserted frame gets a
 * dispose listener that removes it from the list, and hover and render first move the frame with
 * the focused content to the end.
 */
package owg.y4.gui.workspace.desktop;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;

import owg.gl.shaderparam.Transform2D;
import owg.util.asserter.Asserter;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.util.observables.DisposeListener;
import owg.y4.gui.workspace.Workspace;

public class DesktopLayer extends DisposableImpl {
	public final Workspace workspace;
	public final GL3 gl;
	public final ArrayList<FloatingFrame> frames = new ArrayList<>();
	/**
	 * Asserts that the disposed frame was still in the list.
	 */
	protected final DisposeListener remover = d -> Asserter.check(frames.remove(d));

	public DesktopLayer(GL3 gl, Workspace workspace) {
		this.workspace = workspace;
		this.gl = gl;
	}

	@Override
	public void dispose() {
		super.dispose();
		for (var f : frames) {
			// The listener is removed before disposing, so the frame doesn't remove itself from
			// the list while it is being iterated.
			f.disposeListeners().remove(remover);
			f.dispose();
		}
	}

	public void insert(FloatingFrame frame) {
		frames.add(frame);
		frame.disposeListeners().add(this, remover);

	}

	public boolean hover(Vec2D desktopSize, Vec2D desktopMouse) {
		sort();
		for (int j = frames.size() - 1; j >= 0; j--) {
			var f = frames.get(j);
			if (f.hover(desktopSize, desktopMouse))
				return true;
		}

		return false;
	}

	void update(Transform2D transform, Vec2D desktopSize, Vec2D desktopMouse) {
		// Iterates over a copy, because an update can dispose a frame and the remover then changes
		// the list; frames disposed earlier in the pass are skipped.
		for (var f : frames.toArray(new FloatingFrame[frames.size()]))
			if (!f.isDisposed())
				f.update(transform.clone(), desktopSize, desktopMouse);
	}

	public void render(Transform2D transform, Vec2D desktopSize) {
		sort();
		for (var f : frames)
			f.render(transform.clone(), desktopSize);

	}

	/** Moves the frame holding the focused GUI to the top of this layer. */
	public void sort() {
		// With nothing focused, the order stays as it is.
		if (workspace.hasFocus(null))
			return;
		for (int i = frames.size() - 1; i >= 0; i--) {
			var frame = frames.get(i);
			if (workspace.hasFocus(frame.getContent())) {
				// Only the topmost frame whose content has focus is moved to the end.
				frames.add(frames.remove(i));
				return;
			}
		}

	}

	public void deleteFrames() {
		// A copy is needed because each dispose removes the frame from the list.
		for (var f : frames.toArray(new FloatingFrame[frames.size()]))
			f.dispose();
	}

}
