/*
 * Shows and drives the drop-down part of a menu bar as cascading columns of items, each column a
 * MenuTrace built from one prefix of the menu bar's selected key path. update and render compute
 * the same origin below the selected bar menu, keep it inside the workspace, and walk the visible
 * rows with visit, which descends into whichever submenu is selected. Mouse hits and keyboard
 * StandardActions only change menuBar.selected, and that shared value decides which columns exist
 * on the next call. Running an item, clicking outside or cancelling disposes the popup, and
 * running always happens after dispose.
 */
package owg.y4.gui.workspace.menubar;

import com.jogamp.math.geom.plane.NoninvertibleTransformException;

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
import owg.util.math.Modulo;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.util.rethrow.Rethrow;
import owg.y4.font.SpriteFont;
import owg.y4.gui.bastard.HY4Skin;
import owg.y4.gui.workspace.PopupFrame;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.BaseAction;
import owg.y4.menu.MenuItems;
import owg.y4.menu.MenuKey;
import owg.y4.menu.StandardAction;
import owg.y4.menu.StandardActionHandler;
import owg.y4.plugins.GUIPlugin;

public class MenuPopup extends DisposableImpl implements PopupFrame, StandardActionHandler {
	public final MenuBar menuBar;
	public final Workspace workspace;
	
	public MenuPopup(final MenuBar menuBar) {
		this.menuBar = menuBar;
		this.workspace = menuBar.workspace;
	}
	
	@Override
	public GUIPlugin getPlugin() {
		return workspace;
	}
	
	/**
	 * The first column starts at the first '/' of the selected path; a path without '/' gives
	 * null.
	 */
	protected MenuTrace menuTrace() {
		final int start = menuBar.selected.path.indexOf('/');
		if (start == -1) return null;
		return new MenuTrace(menuBar, start);
	}
	
	protected HY4Skin skin() {
		return workspace.skin;
	}
	
	/**
	 * Receives each visible row with its column, its index in that column and its rectangle in
	 * workspace coordinates; update uses it for hit testing, render for drawing.
	 */
	public static interface LineVisitor<T> {
		/** Return something other than <code>null</code> to terminate traversal. */
		public T visit(MenuTrace trace, int index, MenuItems item, double xPos, double yPos, int lineWidth, int lineHeight);
	}
	
	@Override
	public void update(final Transform2D workspaceTransform, final Vec2D workspaceSize, final Vec2D workspaceMouse) {
		// 1. Origin
		final SpriteFont font = skin().menuFont;
		final MenuTrace trace = menuTrace();
		
		final Vec2D origin;
		try {
			final float[] tmp = new float[2];
			tmp[0] = (float) menuBar.selectedX;
			tmp[1] = (float) menuBar.height;
			// The point (selectedX, bar height) is the bottom edge under the selected bar menu; it
			// goes from bar space to screen space, then into workspace space.
			menuBar.transform.getTransform().transform(tmp, 0, tmp, 0, 1);
			workspaceTransform.getTransform().inverseTransform(tmp, 0, tmp, 0, 1);
			// Move in bounds
			final double nw = trace.getLineWidth(font);
			final double nh = trace.getLineHeight(font) * trace.items.length;
			// Only shifts left or up: with x 300, width 115 and workspace width 380, 415 > 380 so
			// x becomes 265.
			if (tmp[0] + nw > workspaceSize.x) tmp[0] = (float) (workspaceSize.x - nw);
			if (tmp[1] + nh > workspaceSize.y) tmp[1] = (float) (workspaceSize.y - nh);
			origin = new Vec2D(tmp, 0);
		} catch (final NoninvertibleTransformException err) {
			Rethrow.rethrow(err);
			return;
		}
		
		// 2. Mouse input
		final boolean lClick = workspace.mouse.pressing(1);
		final boolean lRelease = workspace.mouse.releasing(1);
		final boolean anyClick = lClick
			|| workspace.mouse.pressing(2)
			|| workspace.mouse.pressing(3)
			;
		// Hit testing runs only on movement or a button event, so a selection made with the
		// keyboard is not overwritten while the mouse rests.
		if (workspace.mouse.moved() || anyClick || lRelease) {
			MenuItems selected = visit(trace, origin, workspaceSize,
				(menu, index, item, x, y, w, h) -> {
					// Half-open bounds make a point on the edge shared by two rows match only the
					// lower one.
					if (workspaceMouse.x >= x && workspaceMouse.y >= y && workspaceMouse.x < x+w && workspaceMouse.y < y+h) return item;
					return null;
				}
			);
			if (selected == null) {
				// A press of any of the three buttons outside every column closes the popup; a
				// plain move or release falls through to the bar test.
				if (anyClick) {
					dispose();
					return;
				}
				// Check whether the mouse is over one of the menu bar's menus
				final float[] tmp = new float[2];
				workspaceMouse.toArray(tmp, 0);
				try {
					workspaceTransform.getTransform().transform(tmp, 0, tmp, 0, 1);
					menuBar.transform.getTransform().inverseTransform(tmp, 0, tmp, 0, 1);
				} catch (final NoninvertibleTransformException err) {
					Rethrow.rethrow(err);
				}
				selected = menuBar.autoSelect(menuBar.gatherMenus(), new Vec2D(tmp, 0));
			}
			if (selected != null) {
				menuBar.selected = selected.key;
				// Running on either press or release lets a press on the bar, drag and release on
				// an item run it.
				if ((lClick || lRelease) && selected.isRunnable()) {
					dispose();
					selected.run();
					return;
				}
			}
		}
		
		if (menuBar.selected != null) {
			// Looks up the item for the selected key with a predicate accepting only BaseAction
			// instances and, if one is found, shows its status text with its hotkeys.
			final MenuItems selected = MenuItems.gather(menuBar.selected, item -> item instanceof BaseAction);
			if (selected != null) workspace.statusBar.text = selected.getStatus(workspace.hotkeys);
		}
	}
	
	@Override
	public void render(final Transform2D transform, final Vec2D workspaceSize) {
		final SpriteFont font = skin().menuFont;
		final MenuTrace trace = menuTrace();
		
		final Vec2D origin;
		{
			// Repeats the origin computation from update so drawn rows match the rectangles used
			// for hit testing.
			final float[] o = new float[] { (float) menuBar.selectedX, (float) menuBar.height };
			try {
				menuBar.transform.getTransform().transform(o, 0, o, 0, 1);
				transform.getTransform().inverseTransform(o, 0, o, 0, 1);
				// Move in bounds
				final double nw = trace.getLineWidth(font);
				final double nh = trace.getLineHeight(font) * trace.items.length;
				if (o[0] + nw > workspaceSize.x) o[0] = (float) (workspaceSize.x - nw);
				if (o[1] + nh > workspaceSize.y) o[1] = (float) (workspaceSize.y - nh);
			} catch (final NoninvertibleTransformException err) {
				Rethrow.rethrow(err);
				return;
			}
			origin = new Vec2D(o, 0);
		}
		
		// 2. Buttons
		final AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR);
		// All button backgrounds go into one triangle-strip model, uploaded with stream usage,
		// drawn once and disposed again each frame.
		final ModelBuilder2F builder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[]{ color });
		visit(trace, origin, workspaceSize, (menu, index, item, x, y, w, h) -> {
			// Bit 1 marks the selected row and bit 4 additionally marks it as an open submenu;
			// putButton reads these flags.
			int bits = 0;
			if (menuBar.isSelected(item)) {
				bits |= 1;
				if (item.key.isMenu) bits |= 4;
			}
			skin().putButton(builder, color, x, y, w, h, skin().color("CONTROL_BG"), skin().color("CONTROL_FG"), bits);
			return null;
		});
		final VertexArrayObject vao = builder.build(workspace.gl, BufferUsage.STREAM_DRAW);
		vao.render(workspace.colorTex2DArray, transform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
		vao.dispose();
		
		// 3. Icons + names
		final HY4Skin skin = menuBar.workspace.skin;
		visit(trace, origin, workspaceSize, (menu, index, item, x, y, w, h) -> {
			// icon
			final String iName = item.getIconName();
			final Tex icon = menuBar.workspace.textures.getOrDefault(iName, null);
			if (icon != null) {
				// Centres the icon inside the insets: with h 20, insets 2 and a scaled icon height
				// 12 the offset is 2 + (20 - 2 - 12 - 2) * 0.5 = 4.
				final Transform2D iconTransform = transform.clone().translate(
					x + menuBar.insets.left,
					y + menuBar.insets.top + (h - menuBar.insets.top - skin.scale(icon.height) - menuBar.insets.bottom) * 0.5
				);
				iconTransform.scale(skin.scale(icon.width), skin.scale(icon.height));
				menuBar.workspace.rect.render(
					menuBar.workspace.colorTex2DArray, iconTransform,
					VertexAttribute.COLOR.float4(1, 1, 1, 1),
					ShaderSampler.COLOR.binding(icon)
				);
			}
			//text
			float[] fg = skin().color("CONTROL_FG").toFloat();
			// A non-empty result from testEnablement marks the item as disabled, so its text and
			// markers are dimmed.
			if (item.testEnablement().length > 0) {
				fg = RGBA.modulated(fg, 0.33f, 0.33f);
			}
			final Transform2D textTransform = transform.clone();
			// Text starts after the left inset and lPad, the widest icon of the column, so names
			// line up even on rows without an icon.
			textTransform.translate(
				x + menuBar.insets.left + menu.lPad,
				y + menuBar.insets.top + (h - menuBar.insets.top - font.charHeight - menuBar.insets.bottom) * 0.5
			);
			font.render(
				workspace.colorTex2DArray, item.name, 0, textTransform,
				VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(font.texture)
			);
			textTransform.translate(0, font.charHeight + (menuBar.insets.top + menuBar.insets.bottom));
			// Submenus get a right-pointing triangle at the right edge; checkbox items get the
			// checkbox image there instead.
			if (item.key.isMenu) {
				final Tex tex = workspace.textures.get("triRight");
				final Transform2D iconTransform = transform.clone();
				iconTransform.translate(
					x + w - skin.scale(tex.width) - menuBar.insets.right, y + 1 +
					(h - skin.scale(tex.height)) / 2
				);
				iconTransform.scale(skin.scale(tex.width), skin.scale(tex.height));
				workspace.rect.render(
					workspace.colorTex2DArray,
					iconTransform,
					VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(tex)
				);
			} else if (item.checkbox != null) {
				// todo: text color
				final Tex tex = workspace.textures.get("checkbox");
				final Transform2D iconTransform = transform.clone();
				iconTransform.translate(
					x + w - skin.scale(tex.width) - menuBar.insets.right, y + 1 +
					(h - skin.scale(tex.height)) / 2
				);
				iconTransform.scale(
					skin.scale(tex.width), skin.scale(tex.height)
				);
				final Transform3D tm = new Transform3D(ShaderUniform.TEXTURE_MATRIX0);
				// A checked box shifts the texture matrix by one along its third axis, so the
				// checked and unchecked states are read from different layers of the array
				// texture.
				if (item.checkbox.getAsBoolean()) tm.translate(0, 0, 1);
				workspace.rect.render(
					workspace.colorTex2DArrayTM, iconTransform,
					tm, VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(tex)
				);
			}
			return null;
		});
	}
	
	/**
	 * Rows stack down from the origin at lineH each; after a row is visited, a selected submenu
	 * row opens the next column beside it, so a parent row is always visited before its child
	 * column and before the rows below it.
	 */
	protected <T> T visit(final MenuTrace trace, final Vec2D origin, final Vec2D workspaceSize, final LineVisitor<T> visitor) {
		final SpriteFont font = skin().menuFont;
		final double x = origin.x;
		final double y = origin.y;
		final int lineW = trace.getLineWidth(font);
		final int lineH = trace.getLineHeight(font);
		for (int i = 0; i < trace.items.length; ++ i) {
			final T t = visitor.visit(trace, i, trace.items[i], x, y + lineH * i, lineW, lineH);
			if (t != null) return t;
			if (trace.items[i].key.isMenu && menuBar.isSelected(trace.items[i])) {
				final MenuTrace next = new MenuTrace(menuBar, trace.path.length());
				double nx = origin.x + lineW;
				double ny = origin.y + lineH * i;
				final double nw = next.getLineWidth(font);
				final double nh = next.getLineHeight(font) * next.items.length;
				// The child column flips to the left of its parent when it would pass the right
				// edge: origin.x 265, lineW 115 and width 100 in a 380-wide workspace give 165.
				if (nx + nw > workspaceSize.x) nx = origin.x - nw;
				if (ny + nh > workspaceSize.y) ny = workspaceSize.y - nh;
				final T t1 = visit(next, new Vec2D(nx, ny), workspaceSize, visitor);
				if (t1 != null) return t1;
			}
		}
		return null;
	}
	
	/**
	 * One popup column: the children of one prefix of the selected path plus the sizes shared by
	 * every row so the column has one width.
	 */
	public static class MenuTrace {
		public final MenuBar menuBar;
		public final String path;
		public final MenuItems[] items;
		public final int maxChars;
		public final int lPad;
		public final int rPad;
		
		public MenuTrace(final MenuBar menuBar, final int start) {
			this.menuBar = menuBar;
			
			// For the path "./File/Open" and start 1, end is 6 and the column lists the children
			// of "./File"; visit then passes 6 as the next start to get "./File/Open".
			int end = menuBar.selected.path.indexOf('/', start + 1);
			if (end == -1) end = menuBar.selected.path.length();
			this.path = menuBar.selected.path.substring(0, end);
			items = MenuItems.gatherChildren(menuBar.selected.path.substring(0, end), null);
			int mc = 0, rp = 0, lp = 0;
			for (final MenuItems i : items) {
				final HY4Skin skin = menuBar.workspace.skin;
				final int chars = i.name.length();
				// TODO if is runnable, display checkbox etc
				if (i.key.isMenu) rp = Math.max(rp, skin.scale(menuBar.workspace.textures.<Tex>get("triRight").width) + 8);
				if (i.checkbox != null) rp = Math.max(rp, skin.scale(menuBar.workspace.textures.<Tex>get("checkbox").width) + 8);
				
				final String iName = i.getIconName();
				final Tex icon = menuBar.workspace.textures.getOrDefault(iName, null);
				if (icon != null) lp = Math.max(lp, skin.scale(icon.width) + 5);
				
				mc = Math.max(mc, chars);
			}
			maxChars = mc;
			lPad = lp;
			rPad = rp;
		}
		
		public int getLineWidth(final SpriteFont font) {
			// Width counts characters times charWidth: insets 4 and 4, lPad 21, 10 characters of
			// width 7 and rPad 16 give 115.
			return menuBar.insets.left + lPad + maxChars * font.charWidth + rPad + menuBar.insets.right;
		}
		
		public int getLineHeight(final SpriteFont font) {
			return menuBar.insets.top + font.charHeight + menuBar.insets.bottom;
		}
	}
	
	
	
	protected void navigateHorizontal(final int dx) {
		final MenuItems[] items = menuBar.gatherMenus();
		if (items.length == 0) return;
		int index = index(items);
		// Wraps around: with 4 bar menus, index 3 and dx 1 gives mod(4, 4) = 0.
		index = Modulo.mod(index + dx, items.length);
		menuBar.selected = items[index].key;
	}

	@Override
	public String testEnablement(final StandardAction action, final String defaultMessage) {
		// Actions handled by this popup remain enabled
		switch (action) {
			case NAVIGATE_LEFT:
			case NAVIGATE_RIGHT:
			case NAVIGATE_UP:
			case NAVIGATE_DOWN:
			case TRIGGER:
			case CONFIRM:
			case CANCEL:
				return null;
			default:
				return defaultMessage;
		}
	}
	
	@Override
	public boolean handle(final StandardAction action) {
		// Returning false leaves unhandled actions to other handlers.
		switch (action) {
			case NAVIGATE_LEFT: navigateLeft(); return true;
			case NAVIGATE_RIGHT: navigateRight(); return true;
			case NAVIGATE_UP: navigateUp(); return true;
			case NAVIGATE_DOWN: navigateDown(); return true;
			case TRIGGER: trigger(); return true;
			case CONFIRM: trigger(); return true;
			case CANCEL: dispose(); return true;
			default: return false;
		}
	}
	
	public void navigateLeft() {
		// 1. If root page
		final int sep = menuBar.selected.path.lastIndexOf('/');
		final String parentPath = menuBar.selected.path.substring(0, sep);
		// A parent such as "./File" has a single '/', so the selection lies in a top-level column
		// and the previous bar menu is chosen; otherwise the parent submenu is selected, closing
		// the deepest column.
		if (parentPath.lastIndexOf('/') == parentPath.indexOf('/')) {
			navigateHorizontal(-1);
		// 2. else move up menu
		} else menuBar.selected = new MenuKey(parentPath, true);
	}
	
	public void navigateRight() {
		// 1. If root page
		if (menuBar.selected.path.indexOf('/') == menuBar.selected.path.lastIndexOf('/')) navigateHorizontal(1);
		// 2. else move down menu hierarchy
		else if (!menuBar.selected.isMenu) navigateHorizontal(1);
		else {
			final MenuItems[] children = MenuItems.gatherChildren(menuBar.selected.path, null);
			if (children.length == 0) navigateHorizontal(1);
			else menuBar.selected = children[0].key;
		}
	}
	
	protected void navigateVertical(final int dy) {
		final MenuItems[] items = getSiblings();
		if (items.length == 0) return;
		int index = index(items);
		// With nothing selected in the column, down starts at the first item and up at the last;
		// otherwise the index wraps, so index 0 with dy -1 among 5 items gives 4.
		if (index == -1) {
			index = dy > 0 ? 0 : items.length - 1;
		} else index = Modulo.mod(index + dy, items.length);
		menuBar.selected = items[index].key;
	}
	
	public void navigateUp() {
		navigateVertical(-1);
	}
	
	public void navigateDown() {
		navigateVertical(1);
	}
	
	protected MenuItems[] getSiblings() {
		final int sep = menuBar.selected.path.lastIndexOf('/');
		final String parentPath = menuBar.selected.path.substring(0, sep);
		final String containerPath;
		// Horizontal menu
		if (parentPath.equals(".")) {
			containerPath = menuBar.selected.path;
		} else {
			containerPath = parentPath;
		}
		return MenuItems.gatherChildren(containerPath, null);
	}
	
	protected int index(final MenuItems[] siblings) {
		// Linear search; -1 means no sibling is selected.
		for (int i = 0; i < siblings.length; ++ i) {
			if (menuBar.isSelected(siblings[i])) return i;
		}
		return -1;
	}
	
	public void trigger() {
		final MenuItems selected = MenuItems.gather(menuBar.selected, null);
		// Only runnable items act; the popup is disposed before the item runs.
		if (selected.isRunnable()) {
			dispose();
			selected.run();
		}
	}
	
	@Override
	public boolean isModal() {
		// Not modal.
		return false;
	}
}
