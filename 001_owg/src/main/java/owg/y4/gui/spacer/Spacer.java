/*
 * A dockable and floatable placeholder GUI whose minimum size, dock priorities and location come
 * from a SpacerManager.SpacerSettings object. In any location type other than DESKTOP it draws
 * nothing and only reports its settings' size and priorities to the layout. On the desktop it
 * renders as a button labelled "Delete" and disposes itself when clicked; the SpacerManager's
 * dispose listener then drops its settings. update tracks hover and press state, which render
 * turns into button state bits.
 */
package owg.y4.gui.spacer;

import owg.gl.BufferUsage;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.modelbuilder.AttribBuilder;
import owg.gl.modelbuilder.AttribBuilder4F;
import owg.gl.modelbuilder.ModelBuilder2F;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.font.SpriteFont;
import owg.y4.gui.DockableGUI;
import owg.y4.gui.FloatableGUI;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.workspace.DockedFrame;
import owg.y4.gui.workspace.DockedFrameImpl;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;
import owg.y4.gui.workspace.desktop.DockableFloatingFrame;
import owg.y4.gui.workspace.desktop.FloatingFrame;
import owg.y4.plugins.GUIPlugin;

/**
 * A spacer GUI used to fill space in the dock layout.
 */
public class Spacer extends DisposableImpl implements FloatableGUI, DockableGUI {
	public final SpacerManager man;
	public final Workspace workspace;
	protected final SpacerManager.SpacerSettings settings;

	/**
	 * Both flags are updated only while the spacer sits on the desktop.
	 */
	protected boolean hover = false;
	protected boolean pressed = false;

	/**
	 * Creates a spacer to represent a spacer GUI.
	 *
	 * @param man      the spacer manager that created this spacer
	 * @param settings the settings of this spacer
	 */
	public Spacer(SpacerManager man, SpacerManager.SpacerSettings settings) {
		workspace = man.workspace;
		this.man = man;
		this.settings = settings;
	}

	@Override
	public GUIPlugin getPlugin() {
		return man;
	}

	@Override
	public SpacerManager.SpacerSettings getGUISettings() {
		return settings;
	}

	@Override
	public Vec2D getPreferredFrameSize() {
		// Fits the label plus padding; with charWidth 8 and charHeight 16, "Delete" gives 6 * 8 +
		// 32 = 80 by 16 + 8 = 24.
		return new Vec2D(font().charWidth * text().length() + 32, font().charHeight + 8);
	}

	@Override
	public Vec2D getPreferredDockSize() {
		// In a dock the size comes only from settings, which is 0 by 0 unless changed.
		return new Vec2D(settings.minWidth, settings.minHeight);
	}

	@Override
	public boolean isResizableX() {
		return true;
	}

	@Override
	public boolean isResizableY() {
		return true;
	}

	@Override
	public double getDockPriorityX() {
		return settings.priorityX;
	}

	@Override
	public double getDockPriorityY() {
		return settings.priorityY;
	}

	@Override
	public boolean isFrameFocusable() {
		return true;
	}

	@Override
	public boolean isDockFocusable() {
		return false;
	}

	@Override
	public String getName() {
		return "Spacer";
	}

	@Override
	public void update(Transform2D transform, Vec2D size, Vec2D localMouse) {
		if (settings.location.type == GUILocation.Type.DESKTOP) {
			// Hover needs both the workspace's hover and a mouse position inside [0, size) on each
			// axis.
			hover = workspace.hasHover(this) && localMouse.x >= 0 && localMouse.y >= 0 && localMouse.x < size.x && localMouse.y < size.y;
			if (hover && workspace.mouse.pressing(1)) pressed = true;
			// A click completes only if it is pressed over the spacer and released over it;
			// releasing elsewhere just clears pressed without disposing.
			if (pressed && workspace.mouse.releasing(1)) {
				if (hover) dispose();
				pressed = false;
			}
		}
	}

	/**
	 * Gets the font of the text label.
	 *
	 * @return the font of the text label
	 */
	protected SpriteFont font() {
		return workspace.skin.menuFont;
	}

	/**
	 * Gets the text label.
	 *
	 * @return the text label
	 */
	protected String text() {
		return "Delete";
	}

	@Override
	public void render(Transform2D transform, Vec2D size) {
		if (settings.location.type == GUILocation.Type.DESKTOP) {
			AttribBuilder4F color = new AttribBuilder4F(VertexAttribute.COLOR);
			ModelBuilder2F buttonBuilder = new ModelBuilder2F(PrimitiveType.TRIANGLE_STRIP, new AttribBuilder[] {color});
			// The bits encode hover as 1, focus as 2 and pressed as 4; a spacer that is hovered
			// and pressed passes 5.
			int bits = 0;
			if (hover) bits |= 1;
			if (workspace.hasFocus(this)) bits |= 2;
			if (pressed) bits |= 4;
			workspace.skin.putButton(buttonBuilder, color, 0, 0, size.x, size.y, null, null, bits);
			// The button mesh is built, drawn and disposed again on every frame, which is why the
			// stream usage hint is used.
			VertexArrayObject button = buttonBuilder.build(workspace.gl, BufferUsage.STREAM_DRAW);
			button.render(workspace.colorTex2DArray, transform, ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
			button.dispose();

			// Centres the label; a 100-wide frame with a 48-wide label is shifted by (100 - 48) /
			// 2 = 26.
			transform.translate((size.x - font().charWidth * text().length()) / 2, (size.y - font().charHeight) / 2);
			font().render(workspace.colorTex2DArray, "Delete", 0, transform, VertexAttribute.COLOR.float4(workspace.skin.color("CONTROL_FG").toFloat(), 0), ShaderSampler.COLOR.binding(font().texture));
		}
	}

	@Override
	public FloatingFrame createFrame(Vec2D atPosition, PlacementMode mode, Vec2D desktopSize) {
		// The desktop size is not used; placement is left to DockableFloatingFrame.
		return new DockableFloatingFrame(workspace, this, atPosition, mode);
	}

	@Override
	public DockedFrame createDockedFrame() {
		return new DockedFrameImpl(workspace, this);
	}
}
