/*
 * Bridges a component tree (HRoot) into an OpenGL workspace. hovering and focusing pass the mouse
 * position, button changes, wheel and ticks to the root, and unhover and unfocus undo what those
 * calls set. render paints the root into an AWT image only when the root reports its surface
 * dirty, uploads the image to a texture and draws it as a rectangle. The image and texture are
 * rebuilt only when the content size changes. Standard actions go first to the selected component
 * and fall back to the root's navigation.
 */
package owg.y4.gui.bastard;

import com.jogamp.opengl.GL;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import owg.bastardgui.AWTGraphics;
import owg.bastardgui.HComponent;
import owg.bastardgui.HDocumented;
import owg.bastardgui.HRoot;
import owg.bastardgui.PointerButton;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.texture.SizedFormat;
import owg.gl.texture.Tex;
import owg.gl.texture.TexSampler;
import owg.gl.texture.TexSize;
import owg.gl.texture.TexSwizzle;
import owg.gl.texture.TexTarget;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;

public class BastardState extends DisposableImpl implements StandardActionHandler {

	public final Workspace workspace;
	public final HRoot root;
	public final boolean transparent;

	/**
	 * Starts at 0x0, so the first validateGUI call creates the image and texture. render rejects
	 * sizes with a zero side, so a real request never matches this starting value.
	 */
	protected Dimension cachedContentSize = new Dimension();
	protected BufferedImage surfaceImg;
	protected Tex surfaceTex;

	public static final String RMB_NAME = "Right Mouse Button";
	/**
	 * The HTickable selected on the previous focusing call, kept so it can be sent deselected()
	 * once the selection moves away.
	 */
	protected HTickable lastTickable = null;
	/**
	 * Last position sent to root.mouse, or null while not hovering. Null makes the next hovering
	 * call always send a move, and lets unhover clear the hover only once.
	 */
	protected Vec2D lastGUIMouse = null;
	/**
	 * When null, mouse button 2 is not forwarded at all. The right button uses an anonymous
	 * PointerButton whose only difference is that toString returns RMB_NAME.
	 */
	public PointerButton middleMouseButton = null;
	public PointerButton rightMouseButton = new PointerButton() {
		@Override
		public String toString() {
			return RMB_NAME;
		}
	};

	protected BastardState(Workspace workspace, HRoot root, boolean transparent) {
		this.workspace = workspace;
		this.root = root;

		this.transparent = transparent;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (surfaceImg != null)
			surfaceImg.flush();
	}

	/**
	 * A move is sent only when the position differs from the last one. Coordinates are truncated
	 * by the int casts, so (10.7, 3.2) becomes (10, 3). The status bar shows the hovered
	 * component's description, or its title when the description is null, and it changes only when
	 * the component reports itself as documented.
	 */
	public void hovering(Transform2D transform, Vec2D size, Vec2D guiMouse) {
		if (lastGUIMouse == null || !lastGUIMouse.equals(guiMouse))
			root.mouse((int) guiMouse.x, (int) guiMouse.y);
		lastGUIMouse = guiMouse;

		doMouseButtonEvents(guiMouse);

		if (workspace.mouse.wheel() != 0)
			root.scroll((int) guiMouse.x, (int) guiMouse.y, workspace.mouse.wheel());

		if (root.hover instanceof HDocumented) {
			HDocumented doc = (HDocumented) root.hover;
			if (doc.isDocumented()) {
				String description = doc.getDescription();
				if (description == null)
					description = doc.getTitle();
				workspace.statusBar.text = description;
			}
		}
	}

	public void unhover() {
		if (lastGUIMouse != null) {
			root.clearHover();
			lastGUIMouse = null;
		}
	}

	/**
	 * The root is marked focused and repainted once, on the change from unfocused. After that,
	 * each call ticks the selected HTickable and passes whether a popup has focus. When the
	 * selection changed since the previous call, the old tickable gets deselected() unless it is
	 * disposed, and a true result from deselected() triggers a repaint.
	 */
	public void focusing(Transform2D transform, Vec2D size, Vec2D guiMouse) {
		if (!root.focused) {
			root.focused = true;
			root.markSurfaceDirty();
		}

		HComponent s = root.getSelected();
		if (lastTickable != null && lastTickable != s && !lastTickable.isDisposed()) {
			if (lastTickable.deselected())
				root.markSurfaceDirty();
		}
		if (s instanceof HTickable) {
			lastTickable = (HTickable) s;
			lastTickable.tick(workspace.isPopupFocused());
		} else
			lastTickable = null;
	}

	/**
	 * Acts only if focused. deselected() is called without checking its result because the surface
	 * is marked dirty below anyway. Pointer buttons and any drag are released so nothing stays
	 * held in the root while it is unfocused.
	 */
	public void unfocus() {
		if (root.focused) {
			if (lastTickable != null) {
				if (!lastTickable.isDisposed()) {
					lastTickable.deselected();
				}
				lastTickable = null;
			}
			root.focused = false;
			root.releasePointerButtons();
			root.clearDrag();
			root.markSurfaceDirty();
		}
	}

	protected void doMouseButtonEvents(Vec2D guiMouse) {
		// Mouse buttons: 1 = left, 2 = middle, 3 = right
		doMouseButtonsEvents(1, PointerButton.PRIMARY_BUTTON, guiMouse);
		if (middleMouseButton != null) {
			doMouseButtonsEvents(2, middleMouseButton, guiMouse);
		}
		if (rightMouseButton != null) {
			doMouseButtonsEvents(3, rightMouseButton, guiMouse);
		}
	}
	/**
	 * A press and a release of the same button can both arrive in one call, and the press is
	 * always sent first.
	 */
	protected void doMouseButtonsEvents(int mouseButton, PointerButton guiButton, Vec2D guiMouse) {
		if (workspace.mouse.pressing(mouseButton)) {
			root.press(guiButton, (int) guiMouse.x, (int) guiMouse.y);
		}
		if (workspace.mouse.releasing(mouseButton)) {
			root.release(guiButton, (int) guiMouse.x, (int) guiMouse.y);
		}
	}

	protected HY4Skin skin() {
		return workspace.skin;
	}

	/**
	 * On a size change, the root is resized, the old image is flushed, and a new image and a
	 * 2D-array texture are created. Both have an alpha channel only when transparent. The cached
	 * size is updated last so the comparison matches on later calls.
	 */
	protected void validateGUI(Dimension contentSize) {
		if (!cachedContentSize.equals(contentSize)) {
			root.setSize(contentSize);
			if (surfaceImg != null)
				surfaceImg.flush();

			surfaceImg = new BufferedImage(contentSize.width, contentSize.height,
					transparent ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);

			if (surfaceTex != null)
				surfaceTex.dispose();
			surfaceTex = new Tex(workspace.gl, TexTarget.TEXTURE_2D_ARRAY,
					transparent ? SizedFormat.RGBA8 : SizedFormat.RGB8, false, TexSize.get(contentSize),
					TexSampler.CLAMP, TexSwizzle.DEFAULT);
			bindDisposal(surfaceTex);

			cachedContentSize.setSize(contentSize);
		}

		// When the surface is dirty, the root is painted into the image and the image is uploaded
		// to the texture.
		if (root.isSurfaceDirty() && surfaceImg != null) {
			Graphics2D g = surfaceImg.createGraphics();
			// A transparent image is cleared to fully transparent first, because painting with
			// SrcOver would otherwise blend with the pixels from the previous paint. An opaque
			// image is simply painted over.
			if (transparent) {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0, 0, surfaceImg.getWidth(), surfaceImg.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
			}
			root.paint(new AWTGraphics(g));
			g.dispose();

			surfaceTex.setImage(surfaceImg);
		}
	}
	public void render(Transform2D transform, Vec2D size) {
		// The size is truncated, so 99.9 x 0.5 becomes 99 x 0 and the call returns without
		// drawing. This also keeps a zero-size image from ever being created.
		Dimension contentSize = new Dimension((int) size.x, (int) size.y);
		if (contentSize.width <= 0 || contentSize.height <= 0)
			return;

		validateGUI(contentSize);

		// Scales the transform to the texture's pixel size, so the rectangle covers one screen
		// unit per texel.
		transform.scale(surfaceTex.width, surfaceTex.height);

		// Straight-alpha blending is used for this draw only. The blend function is then set to
		// GL_ONE, GL_ONE_MINUS_SRC_ALPHA for later drawing.
		workspace.gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		workspace.rect.render(workspace.colorTex2DArray, transform,
				VertexAttribute.COLOR.float4(1f, 1f, 1f, 1f),
				ShaderSampler.COLOR.binding(surfaceTex));
		workspace.gl.glBlendFunc(GL.GL_ONE, GL.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public String testEnablement(StandardAction action, String defaultMessage) {
		String de = null;
		HComponent s = root.getSelected();
		if (s instanceof StandardActionHandler) {
			de = ((StandardActionHandler) s).testEnablement(action, defaultMessage);
			if (de == null)
				return null;
		}

		switch (action) {
			case NAVIGATE_LEFT:
				break;
			case NAVIGATE_RIGHT:
				break;
			case NAVIGATE_UP:
				break;
			case NAVIGATE_DOWN:
				break;
			case FORCE_LEFT:
				break;
			case FORCE_RIGHT:
				break;
			case FORCE_UP:
				break;
			case FORCE_DOWN:
				break;
			case TRIGGER:
				break;
			case CONFIRM:
				break;
			case CANCEL:
				break;
			default:
				return de == null ? defaultMessage : de;

		}
		return null;
	}

	@Override
	public boolean handle(StandardAction action) {
		HComponent s = root.getSelected();
		if (s instanceof StandardActionHandler && ((StandardActionHandler) s).handle(action)) {
			root.markSurfaceDirty();
			return true;
		}

		switch (action) {
			case NAVIGATE_LEFT:
			case FORCE_LEFT:
				root.navigateLeft();
				return true;
			case NAVIGATE_RIGHT:
			case FORCE_RIGHT:
				root.navigateRight();
				return true;
			case NAVIGATE_UP:
			case FORCE_UP:
				root.navigateUp();
				return true;
			case NAVIGATE_DOWN:
			case FORCE_DOWN:
				root.navigateDown();
				return true;
			case TRIGGER:
				root.trigger();
				return true;
			case CONFIRM:
				root.trigger();
				return true;
			case CANCEL:
				root.secondary();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only a selected HTickable can claim character input. Any other selection leaves the input to
	 * the caller.
	 */
	public boolean consumesCharacterInput(int modifierMask, int keycode) {
		if (root.getSelected() instanceof HTickable && ((HTickable) root.getSelected()).consumesCharacterInput(modifierMask, keycode)) {
			return true;
		}
		return false;
	}
}
