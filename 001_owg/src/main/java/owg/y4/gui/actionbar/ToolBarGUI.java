/*
 * Draws a dockable toolbar whose buttons are the action paths in the manager's settings, laid out
 * in a single row or, when the vertical setting is on, a single column. visitButtons is the shared
 * layout pass: update uses it to find the button under the mouse, set the status bar text and run
 * an action on click, and render uses it twice, first to build and draw the button backgrounds and
 * then to draw each icon. Hover and press state found in update is kept in fields that render
 * reads to pick the button state bits. Each button's action is looked up again on every update and
 * render.
 */
package owg.y4.gui.actionbar;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.ShaderUniform;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.shaderparam.Transform3D;
import owg.gl.texture.Tex;
import owg.util.color.RGBA;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.workspace.DockedFrame;
import owg.y4.gui.workspace.DockedFrameImpl;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.DockableFloatingFrame;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.input.Mouse;
import owg.y4.menu.BaseAction;
import owg.y4.menu.MenuItems;
import owg.y4.plugins.GUIPlugin;

public class ToolBarGUI extends DisposableImpl implements DockableGUI {
	public final Workspace workspace;
	public final ToolBarManager man;

	/**
	 * hoverIndex is -1 when the mouse is over no button; pressedIndex is -1 when no press is
	 * pending; selectedIndex is only read in this class.
	 */
	int selectedIndex = 0, hoverIndex = 0, pressedIndex = -1;

	public ToolBarGUI(ToolBarManager man) {
		this.workspace = man.workspace;
		this.man = man;
	}

	@Override
	public String getName() {
		return "Toolbar";
	}

	@Override
	public GUIPlugin getPlugin() {
		return man;
	}

	/**
	 * Returning non-null stops the walk, and visitButtons returns that value; x and y are cell
	 * indexes, not pixels.
	 */
	public interface ButtonVisitor<T> {
		T visit(int index, int x, int y, int w, int h);
	}

	/**
	 * The count is capped by how many buttons fit in the settings size: vertical, with a size.y of
	 * 100 and 32-pixel buttons, gives 3, so a list of 5 buttons shows only 3. The cross extent
	 * comes from the size argument.
	 */
	public <T> T visitButtons(Vec2D size, ButtonVisitor<T> visitor) {
		if (man.settings.vertical) {
			int height = Math.min(man.settings.buttons.length, (int) (man.settings.size.y / workspace.skin.toolbarButtonHeight));
			for (int y = 0; y < height; ++y) {
				T t = visitor.visit(y, 0, y, (int) size.x, workspace.skin.toolbarButtonHeight);
				if (t != null) return t;
			}
		} else {
			int width = Math.min(man.settings.buttons.length, (int) (man.settings.size.x / workspace.skin.toolbarButtonWidth));
			for (int x = 0; x < width; ++x) {
				T t = visitor.visit(x, x, 0, workspace.skin.toolbarButtonWidth, (int) size.y);
				if (t != null) return t;
			}
		}
		return null;
	}

	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
		// This local Integer shadows the field; this.hoverIndex below is the field.
		Integer hoverIndex = visitButtons(size, (i, x, y, w, h) -> {
			// Horizontal with w = 32: a mouse x of 70 lies in [64, 96), so index 2 is returned.
			if (localMouse.x >= x * w && localMouse.y >= y * h && localMouse.x < (x + 1) * w && localMouse.y < (y + 1) * h) return i;
			return null;
		});
		MenuItems hoverItems = null;
		if (hoverIndex == null) {
			this.hoverIndex = -1;
		} else {
			this.hoverIndex = hoverIndex;

			hoverItems = MenuItems.gather(man.settings.buttons[hoverIndex], false, e -> e instanceof BaseAction);
			// A path that resolves to no BaseAction is reported as broken in the status bar
			// instead of showing a status text.
			if (hoverItems == null) workspace.statusBar.text = "Broken action: \"" + man.settings.buttons[hoverIndex] + "\"";
			else workspace.statusBar.text = hoverItems.getStatus(workspace.hotkeys);
		}

		Mouse mouse = workspace.mouse;

		// A press records the hovered button; a release runs its action only if the mouse is still
		// on that same button, and clears the press in every case.
		if (hoverIndex != null && mouse.pressing(1)) pressedIndex = this.hoverIndex;
		if (pressedIndex >= 0 && mouse.releasing(1)) {
			// The length check guards against the button list having become shorter since the
			// press.
			if (this.hoverIndex == pressedIndex && pressedIndex < man.settings.buttons.length) {
				pressedIndex = -1;
				if (hoverItems != null) {
					if (hoverItems.isRunnable()) hoverItems.run();
				}
			} else pressedIndex = -1;
		}
	}

	@Override
	public void render(Transform2D transform, Vec2D size) {
		// create some buttons
		AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR);
		ModelBuilder2F buttonBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] { color });
		// State bits: 1 for hover, 2 for selected, 4 for a press under the mouse or a checked
		// checkbox, 16 when the action cannot run.
		visitButtons(size, (i, x, y, w, h) -> {
			MenuItems action = MenuItems.gather(man.settings.buttons[i], false, item -> item instanceof BaseAction);
			int bits = 0;
			if (i == selectedIndex) bits |= 2;
			if (i == hoverIndex) {
				bits |= 1;
				if (i == pressedIndex) bits |= 4;
			}
			if (action != null) {
				if (action.checkbox != null && action.checkbox.getAsBoolean()) bits |= 4;
				if (!action.isRunnable()) bits |= 16;
			}
			workspace.skin.putButton(buttonBuilder, color, x * w, y * h, w, h, workspace.skin.color("CONTROL_BG"), workspace.skin.color("CONTROL_FG"), bits);
			return null;
		});
		// The background mesh is rebuilt for each frame as a stream buffer and disposed right
		// after drawing.
		VertexArrayObject buttons = buttonBuilder.build(workspace.gl, BufferUsage.STREAM_DRAW);

		// render them
		buttons.render(workspace.colorTex2DArray, transform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));

		// cleanup
		buttons.dispose();

		// paint the icons
		visitButtons(size, (i, x, y, w, h) -> {
			MenuItems action = MenuItems.gather(man.settings.buttons[i], false, item -> item instanceof BaseAction);
			int image = 0;
			Tex icon;
			float[] fg;
			if (action == null) {
				icon = workspace.textures.get("brokenAction");
				fg = RGBA.white();
			} else {
				// Without an icon texture, the menu font texture is used, with the layer taken
				// from the action's first character minus 0x20: 'C' (0x43) gives 35, and any
				// result outside the texture depth becomes 0x1f.
				icon = workspace.textures.getOrDefault(action.getIconName(), null);
				if (icon == null) {
					fg = workspace.skin.color("CONTROL_FG").toFloat();
					icon = workspace.skin.menuFont.texture;
					image = action.name.charAt(0) - 0x20;
					if (image < 0 || image >= icon.depth) image = 0x1f;
				} else fg = RGBA.white();
			}
			int iconWidth = workspace.skin.scale(icon.width);
			int iconHeight = workspace.skin.scale(icon.height);
			Transform2D iconTransform = transform.clone();
			// Centres the scaled icon in its cell: with w = 32, an iconWidth of 24 and x = 1, it
			// starts at 32 + 4 = 36.
			iconTransform.translate(x * w + (w - iconWidth) * 0.5, y * h + (h - iconHeight) * 0.5);
			iconTransform.scale(iconWidth, iconHeight);
			Transform3D iconTM = new Transform3D(ShaderUniform.TEXTURE_MATRIX0);
			// Offsets the third texture coordinate by image, which selects the glyph layer chosen
			// above; textured icons use 0.
			iconTM.translate(0.0, 0.0, image);
			// if we're disabled, we change the "fg" to fade; so, we're only enabled if the error
			// array is empty
			if (action == null || (action.testEnablement().length > 0)) fg = RGBA.modulated(fg, 0.33f, 0.33f);
			workspace.rect.render(workspace.colorTex2DArrayTM, iconTransform, iconTM, VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(icon));
			return null;
		});
	}

	@Override
	public FloatingFrame createFrame(Vec2D atPosition, PlacementMode mode, Vec2D desktopSize) {
		return new DockableFloatingFrame(workspace, this, atPosition, mode);
	}

	@Override
	public ToolBarManager.ToolbarSettings getGUISettings() {
		return man.settings;
	}

	@Override
	public Vec2D getPreferredFrameSize() {
		// One button per entry along the main axis: 4 buttons 32 pixels high give a vertical frame
		// 128 pixels tall.
		if (man.settings.vertical) return new Vec2D(workspace.skin.toolbarButtonWidth, workspace.skin.toolbarButtonHeight * man.settings.buttons.length);
		else return new Vec2D(workspace.skin.toolbarButtonWidth * man.settings.buttons.length, workspace.skin.toolbarButtonHeight);
	}

	@Override
	public boolean isResizableX() {
		// Only the cross axis can be resized: width for a vertical toolbar, height for a
		// horizontal one.
		return man.settings.vertical;
	}

	@Override
	public boolean isResizableY() {
		return !man.settings.vertical;
	}

	@Override
	public boolean isFrameFocusable() {
		return false;
	}

	@Override
	public DockedFrame createDockedFrame() {
		return new DockedFrameImpl(workspace, this);
	}
}
