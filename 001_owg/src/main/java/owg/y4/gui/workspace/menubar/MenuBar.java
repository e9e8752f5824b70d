/*
 * Draws and drives a horizontal bar of top-level menus that can be docked or floated in the
 * workspace. Each frame, update gathers the menus, picks the selected one from Alt plus a mnemonic
 * key or from the mouse, toggles the popup on click and records the selected menu's left edge;
 * render then redoes the same layout to draw button backgrounds, labels and mnemonic underlines.
 * Update, autoSelect and render each compute a menu's width the same way, as left inset plus name
 * length times character width plus right inset, and must stay in step. The popup field is shared
 * state, set by openPopup and cleared by a dispose listener.
 */
package owg.y4.gui.workspace.menubar;

import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.FloatBuffer;
import java.util.HashSet;

import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.Y4;
import owg.y4.font.SpriteFont;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.RectangleGUISettingsImpl;
import owg.y4.gui.bastard.HY4Skin;
import owg.y4.gui.workspace.DockedFrame;
import owg.y4.gui.workspace.DockedFrameImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.DockableFloatingFrame;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.Menu;
import owg.y4.menu.MenuItem;
import owg.y4.menu.MenuItems;
import owg.y4.menu.MenuKey;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.GUIPlugin;

public class MenuBar extends DisposableImpl implements DockableGUI {
	public static final GUILocation DEFAULT_LOCATION = new GUILocation(new int[2]);
	
	public final Workspace workspace;
	
	protected Insets insets;
	protected MenuKey 
		selected;
	public Transform2D transform;
	public double height, selectedX;
	
	protected MenuPopup popup;
	
	
	public static class Settings extends RectangleGUISettingsImpl {
		public Settings() {
			setLocation(DEFAULT_LOCATION);
		}
	}
	
	
	public MenuBar(Workspace workspace) {
		this.workspace = workspace;
		
		insets = skin().insets(8, 5, 8, 3);
	}

	@Override public GUIPlugin getPlugin() {
		return workspace;
	}

	protected HY4Skin skin() {
		return workspace.skin;
	}

	@Override public String getName() {
		return "Menu Bar";
	}

	@Override public boolean isResizableX() {
		return false;
	}

	@Override public boolean isResizableY() {
		return true;
	}

	@Override public boolean isFrameFocusable() {
		return false;
	}

	@Override public DockedFrame createDockedFrame() {
		return new DockedFrameImpl(workspace, this);
	}

	@Override public FloatingFrame createFrame(Vec2D atPosition, PlacementMode mode, Vec2D desktopSize) {
		return new DockableFloatingFrame(workspace, this, atPosition, mode);
	}

	@Override public RectangleGUISettings getGUISettings() {
		return workspace.menuBarSettings;
	}

	@Override public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
		if (localMouse.x >= 0 && localMouse.y >= 0 && localMouse.x < size.x && localMouse.y < size.y)
			workspace.requestHover(this);
		
		// Transform and height are stored before the size check, so autoSelect always tests
		// against the latest height, even for an empty frame.
		this.transform = transform;
		this.height = size.y;
		
		if (size.x <= 0 || size.y <= 0) return;
		
		MenuItems[] menus = gatherMenus();
		
		//selected is null'd here for mouse selection
		//if popup is null and we have pressed evt.VK_ALT
		if (popup == null && workspace.keyboard.modifierMask() == InputEvent.ALT_MASK) {
			//check the mnemonic of the menus
			for (MenuItems m : menus) {
				// The mnemonic character is turned into a key code so the keyboard state can be
				// polled for it.
				int mnemonicKey = KeyEvent.getExtendedKeyCodeForChar(m.mnemonic);
				if (workspace.keyboard.pressing(mnemonicKey)) {
					selected = m.key;
					openPopup();
				}
			}
		}
		
		//near mouse selection
		//if we selected a menu using the key and it hasn't yet
		//been clicked (and thus is being shown) keep the selection
		if (popup == null) {
			// With no popup open, the selection is rebuilt from the mouse every frame; a keyboard
			// selection survives only because openPopup has already made popup non-null.
			selected = null;
			if (workspace.hasHover(this)) {
				MenuItems s = autoSelect(menus, localMouse);
				if (s != null)
					selected = s.key;
			}
		}
		
		// A click toggles the popup: it opens one if none exists, otherwise disposes it, and the
		// dispose listener nulls the field, which the assert checks.
		if (workspace.hasHover(this) && selected != null && workspace.mouse.pressing(1)) {
			if (popup == null)
				openPopup();
			else {
				popup.dispose();
				assert popup == null;
			}
		}
		
		// If charWidth were 7 and both side insets 8, "File" would span 0 to 44 and the next menu
		// would start at 44; selectedX takes the start of the selected one.
		float x0 = 0f;
		for (MenuItems items : menus) {
			float x1 = x0 + insets.left + items.name.length()*skin().menuFont.charWidth + insets.right;
			if (isSelected(items))
				selectedX = x0;
			x0 = x1;
		}
	}

	public void openPopup() {
		popup = new MenuPopup(this);
		// The identity check keeps a late dispose event from an older popup from clearing a newer
		// one.
		popup.disposeListeners().add(this, d->{
			if (d == popup)
				popup = null;
		});
		workspace.setPopup(popup);
	}

	public MenuItems autoSelect(MenuItems[] menus, Vec2D localMouse) {
		// There is no right-edge test here: a point past the last menu falls out of the loop and
		// yields null.
		if (localMouse.x < 0 || localMouse.y < 0 || localMouse.y >= height)
			return null;
		
		float x0 = 0f;
		for (MenuItems items : menus) {
			float x1 = x0 + insets.left + items.name.length()*skin().menuFont.charWidth + insets.right;
			// Right edges only grow, so the first menu whose right edge passes the mouse x is the
			// one under the cursor.
			if (localMouse.x < x1)
				return items;
			x0 = x1;
		}

		return null;
	}

	public MenuItems[] gatherMenus() {
		return MenuItems.gatherChildren(".", a->a instanceof Menu);
	}

	@Override public void render(Transform2D transform, Vec2D size) {
		if (size.x <= 0 || size.y <= 0) return;
		
		MenuItems[] menus = gatherMenus();
		SpriteFont font = skin().menuFont;
		
			//menu highlight
			AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR);
			ModelBuilder2F buttonBuilder = new ModelBuilder2F(
				PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {color}
			);
			
			float x0 = 0f;
			float y0 = 0f;
			float y1 = size.yf();
			for (MenuItems items : menus) {
				float x1 = x0 + insets.left + items.name.length()*font.charWidth + insets.right;
				// Bit 1 marks the selected menu; bit 4 gives the pressed look, added only while a
				// popup is open.
				int bits = 0;
				if (isSelected(items)) {
					bits |= 1;
					if (popup != null)//only depress when popup.
						bits |= 4;
				}
				skin().putButton(buttonBuilder, color, x0, y0, x1-x0, y1-y0, skin().color("CONTROL_BG"), skin().color("CONTROL_FG"), bits);
				x0 = x1;
			}
			
			// Any width left after the last menu is filled with plain background as one
			// four-vertex strip.
			if (x0 < size.x) {
				color.set(skin().color("CONTROL_BG").toFloat(), 0);
				buttonBuilder.vertex(x0,        y0);
				buttonBuilder.vertex(x0,        y1);
				buttonBuilder.vertex(size.xf(), y0);
				buttonBuilder.vertex(size.xf(), y1);
				buttonBuilder.slice();
			}
			
			// The mesh is rebuilt and disposed every frame, so it is uploaded as stream data.
			VertexArrayObject buttonVAO = buttonBuilder.build(workspace.gl, BufferUsage.STREAM_DRAW);
			buttonVAO.render(workspace.colorTex2DArray, transform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
			buttonVAO.dispose();
		
		//render menu text
		float[] fg = skin().color("CONTROL_FG").toFloat();
		
		// Text is centred vertically: with height 24, insets 5 and 3 and charHeight 12, it starts
		// at 5 + (24-5-12-3)/2 = 7.
		transform.translate(
			insets.left,
			insets.top + (size.y-insets.top-font.charHeight-insets.bottom)*.5
		);
		
		for (MenuItems items : menus) {
			//Should add shadow?
			font.render(workspace.colorTex2DArray, items.name, 0, transform, VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(font.texture));
			
			//Render the underline of the mnemonic
			int indexL = items.name.indexOf(Character.toUpperCase(items.mnemonic));
			int indexU = items.name.indexOf(Character.toLowerCase(items.mnemonic));
			
			// Takes the earlier of the upper- and lower-case matches; -1 when neither occurs, and
			// then no underline is drawn. For "Edit" with 'i', only the lower-case match at 2
			// exists, so index is 2.
			int index = indexL == -1? indexU : indexU == -1? indexL : Math.min(indexL,indexU);
			if (index >= 0) {
				// A one-character-wide line along the bottom of the glyph cell, under the matched
				// character.
				float[] points = {
					index*font.charWidth, font.charHeight,
					(index+1)*font.charWidth, font.charHeight,
				};
				
				VertexBufferObject vbo = new VertexBufferObject(workspace.gl, Float.BYTES*points.length, FloatBuffer.wrap(points), BufferUsage.STREAM_DRAW);
				VertexArrayObject vao = new VertexArrayObject(workspace.gl, DrawCommand.drawArrays(PrimitiveType.LINES, 0, 2),
					new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, 2*Float.BYTES, 0)
				);
				vao.render(workspace.colorTex2DArray, transform, VertexAttribute.COLOR.float4(fg, 0), ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
				vbo.dispose();
				vao.dispose();
			}
			
			// The same transform is moved on by one full menu width, so each label keeps its
			// left-inset offset inside its own button.
			transform.translate(items.name.length()*font.charWidth + (insets.right+insets.left), 0);
		}
	}

	public boolean isSelected(MenuItems items) {
		return isSelected(items.key);
	}

	/**
	 * True for an exact path match with the same isMenu flag, or when selected lies under key's
	 * path. With selected "File/Recent", key "File" matches, but key "Fil" does not, thanks to the
	 * added slash.
	 */
	public boolean isSelected(MenuKey key) {
		if (selected == null)
			return false;
		//Do [selected] keystrokes exist in [key]?
		if (selected.path.equals(key.path))
			if (selected.isMenu == key.isMenu)
				return true;
			else
				return false;
		else
			return selected.path.startsWith(key.path+"/");
	}

	@Override public Vec2D getPreferredFrameSize() {
		// Each distinct top-level menu name across all action plugins is counted once. Width is
		// total characters times charWidth plus both side insets per menu; height is one text line
		// plus top and bottom insets.
		HashSet<String> coverage = new HashSet<>();
		int chars = 0;
		for (ActionPlugin p : Y4.y4.plugins.getActionPlugins()) {
			RootMenu actions = p.getActions();
			for (MenuItem a : actions.children)
				if (a instanceof Menu)
					if (coverage.add(a.name))
						chars += a.name.length();
		}
		return new Vec2D(
			chars*skin().menuFont.charWidth + (insets.left + insets.right)*coverage.size(),
			insets.top + skin().menuFont.charHeight + insets.bottom
		);
	}

}
