/*
 * Implements a movable, resizable desktop frame around a RectangleGUI, with a beveled border and a
 * caption bar drawn around the content. Each update first clamps the frame so part of it stays on
 * the desktop. It then advances any drag in progress, starts new drags from hover plus button 1,
 * writes the position and content size into the content's GUI settings, and forwards the update
 * with content-local mouse coordinates. Rendering rebuilds the border mesh and title text only
 * when their cached inputs change, then draws border, background, content and title in that order.
 * Border and title-bar sizes are read from the workspace skin on every call.
 */
package owg.y4.gui.workspace.desktop;

import com.jogamp.opengl.util.GLBuffers;

import java.nio.FloatBuffer;

import owg.bastardgui.HColor;
import owg.gl.AttribArray;
import owg.gl.BufferUsage;
import owg.gl.DataType;
import owg.gl.DrawCommand;
import owg.gl.PrimitiveType;
import owg.gl.VertexArrayObject;
import owg.gl.VertexBufferObject;
import owg.gl.shader.ShaderSampler;
import owg.gl.shader.VertexAttribute;
import owg.gl.shaderparam.Transform2D;
import owg.gl.text.Text;
import owg.gl.text.TextImpl;
import owg.util.color.RGBA;
import owg.util.math.Clamp;
import owg.util.math.MinMax;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;
import owg.y4.font.SpriteFont;
import owg.y4.gui.PlacementMode;
import owg.y4.gui.RectangleGUI;
import owg.y4.gui.RectangleGUISettings;
import owg.y4.gui.bastard.HY4Skin;
import owg.y4.gui.workspace.GUILocation;
import owg.y4.gui.workspace.Workspace;

/**
 * This implementation handles movement and resizing of the frame window. All other logic is defined by
 * {@link RectangleGUI} instances.
 */
public class FloatingFrameImpl extends DisposableImpl implements FloatingFrame
{
	public final Workspace workspace;
	/**
	 * Top-left corner of the whole frame, including its border, in desktop coordinates. It is
	 * replaced rather than mutated, so drag snapshots can keep the old instance.
	 */
	public Vec2D position;
	/**
	 * Outer frame size, including both borders and the title bar. Use getContentSize for the area
	 * given to the content.
	 */
	public Vec2D size;
	public final RectangleGUI gui;

	/**
	 * Focus state the current border mesh was built with. render also uses it to pick the title
	 * colour, so it is only current after validateBorder has run.
	 */
	protected boolean borderFocused = false;
	protected VertexArrayObject borderVAO = null;
	/**
	 * Inputs the border mesh was last built from. validateBorder rebuilds the mesh when any of
	 * these, or the focus state, differ.
	 */
	protected Vec2D cachedSize = Vec2D.ZERO;
	protected int cachedBorderWidth = 0;
	protected int cachedBorderHeight = 0;
	protected int cachedTitleBarHeight = 0;

	/**
	 * Inputs the title text was last built from: the font identity, the available width and the
	 * raw (untruncated) title.
	 */
	protected SpriteFont cachedTitleFont = null;
	protected double cachedTitleWidth;
	protected String cachedTitle = null;
	protected Text titleVAO = null;

	/**
	 * Mouse position, frame position and frame size captured when a drag starts. frameDragMouse is
	 * non-null exactly while a drag is active.
	 */
	protected Vec2D frameDragMouse = null;
	protected Vec2D frameDragPos = null;
	protected Vec2D frameDragSize = null;
	/**
	 * Edges being dragged: -1 for the left/top edge, +1 for the right/bottom edge, 0 for none.
	 * Both 0 during a drag means the frame is being moved.
	 */
	protected int frameDragRX = 0;
	protected int frameDragRY = 0;
	/**
	 * Fill colour drawn behind the content; null skips the background.
	 */
	public HColor backgroundColor;

	public FloatingFrameImpl(Workspace workspace, RectangleGUI gui, Vec2D position, PlacementMode mode)
	{
		// workspace and gui must be assigned before the bw/bh/tbh calls below, because those read
		// the skin and the content's resizability.
		this.workspace = workspace;
		this.gui = gui;
		assert position != null;
		final var settings = gui.getGUISettings();
		if (mode == PlacementMode.USER_CURSOR) {
			// Shifts the frame up and left so the given cursor point lands half a title-bar height
			// inside the caption bar, just past the top-left border.
			this.position = position.added(-bw() - tbh() / 2, -bh() - tbh() / 2);
		} else {
			this.position = position;
		}

		final var size = settings.getSize();
		final GUILocation location = settings.getLocation();
		// A stored size is a content size, so the border and title bar are added back. A zero
		// size, or a location that is not on the desktop, falls back to the preferred size.
		if (size.isZero() || location.type != GUILocation.Type.DESKTOP) {
			this.size = getPreferredSize();
		} else {
			this.size = size.added(2 * bw(), 2 * bh() + tbh());
		}
		// Ties this frame's disposal to the content's.
		gui.bindDisposal(this);
		backgroundColor = skin().color("CONTROL_BG");
	}

	@Override
	public RectangleGUI getContent()
	{
		return gui;
	}

	@Override
	public boolean hover(final Vec2D desktopSize, Vec2D desktopMouse)
	{
		// Returns true for any point inside the outer frame rectangle. The hover goes to the
		// content when the point is inside the content area, otherwise to the frame itself (border
		// or caption), which update uses to decide on dragging.
		if (desktopMouse.x >= position.x //
				&& desktopMouse.y >= position.y //
				&& desktopMouse.x < position.x + size.x //
				&& desktopMouse.y < position.y + size.y //
		) {
			// Converts to content-local coordinates by removing the frame position, the left
			// border and the top border plus title bar.
			final Vec2D guiMouse
					= new Vec2D(desktopMouse.x - position.x - bw(), desktopMouse.y - position.y - bh() - tbh());
			final Vec2D guiSize = getContentSize();
			boolean mouseInGUI //
					= guiMouse.x >= 0 //
							&& guiMouse.y >= 0 //
							&& guiMouse.x < guiSize.x //
							&& guiMouse.y < guiSize.y;
			workspace.requestHover(mouseInGUI ? this.gui : this);
			return true;
		} else {
			return false;
		}
	}

	protected HY4Skin skin()
	{
		return workspace.skin;
	}

	/**
	 * Border thickness is 8 skin-scaled units when the content can be resized horizontally, and 4
	 * when it cannot; bh applies the same rule vertically.
	 */
	public int bw()
	{
		return skin().scale(gui.isResizableX() ? 8 : 4);
	}

	public int bh()
	{
		return skin().scale(gui.isResizableY() ? 8 : 4);
	}

	/**
	 * Title-bar height follows the title font: its character height plus 3.
	 */
	public int tbh()
	{
		return skin().titleBarFont.charHeight + 3;
	}

	/**
	 * Example: a 200x150 frame with bw = bh = 8 and tbh = 15 leaves 184 x 119 for the content.
	 */
	public Vec2D getContentSize()
	{
		return new Vec2D(size.x - 2 * bw(), size.y - 2 * bh() - tbh());
	}

	protected void validateBorder()
	{
		// The frame counts as focused when either it or its content holds workspace focus. This
		// changes the caption colours, so it forces a rebuild.
		final boolean focused = workspace.hasFocus(this) || workspace.hasFocus(gui);

		if (cachedSize.equals(size) //
				&& cachedBorderWidth == bw() //
				&& cachedBorderHeight == bh() //
				&& cachedTitleBarHeight == tbh() //
				&& borderFocused == focused //
		) {
			return;
		}

		// Outline colours are the control background mixed halfway with black (shadow) and with
		// white (highlight).
		final var borderFill = skin().color("CONTROL_BG").toFloat();
		final var borderDark = RGBA.mixed(borderFill, RGBA.black(), 0.5f);
		final var borderBright = RGBA.mixed(borderFill, RGBA.white(), 0.5f);
		final float[] captionL;
		final float[] captionR;
		if (focused) {
			captionL = skin().color("ACTIVE_CAPTION_BG_L").toFloat();
			captionR = skin().color("ACTIVE_CAPTION_BG_R").toFloat();
		} else {
			final var caption = skin().color("INACTIVE_CAPTION_BG").toFloat();
			captionL = caption;
			captionR = caption;
		}

		// Despite its name, borderCount is used as the number of vertices per quad. Each vertex is
		// 6 floats (x, y, RGBA), and there are 13 quads, so the buffer holds 13 * 4 * 6 = 312
		// floats.
		final int borderCount = 4;
		final int vStride = 6;
		final FloatBuffer verts = GLBuffers.newDirectFloatBuffer(13 * borderCount * vStride);
		// @formatter:off
		// borders: body outlines
		verts.put( size.xf() - 1.0f ); verts.put( 0.0f ); verts.put(borderDark);
		verts.put( size.xf()        ); verts.put( 0.0f ); verts.put(borderDark);
		verts.put( size.xf() - 1.0f ); verts.put( size.yf() ); verts.put(borderDark);
		verts.put( size.xf()        ); verts.put( size.yf() ); verts.put(borderDark);
		verts.put( 0.0f        ); verts.put( 0.0f        ); verts.put(borderBright);
		verts.put( 0.0f        ); verts.put( 1.0f        ); verts.put(borderBright);
		verts.put( size.xf()   ); verts.put( 0.0f        ); verts.put(borderBright);
		verts.put( size.xf()   ); verts.put( 1.0f        ); verts.put(borderBright);
		verts.put( 0.0f        ); verts.put( 0.0f        ); verts.put(borderBright);
		verts.put( 1.0f        ); verts.put( 0.0f        ); verts.put(borderBright);
		verts.put( 0.0f        ); verts.put( size.yf() ); verts.put(borderBright);
		verts.put( 1.0f        ); verts.put( size.yf() ); verts.put(borderBright);
		verts.put( 0.0f        ); verts.put( size.yf() - 1.0f ); verts.put(borderDark);
		verts.put( 0.0f        ); verts.put( size.yf()        ); verts.put(borderDark);
		verts.put( size.xf()   ); verts.put( size.yf() - 1.0f ); verts.put(borderDark);
		verts.put( size.xf()   ); verts.put( size.yf()        ); verts.put(borderDark);
		// borders: content outlines
		verts.put( size.xf() - bw()               ); verts.put( bh() + tbh() - 1            ); verts.put(borderBright);
		verts.put( size.xf() - bw()         + 1.0f); verts.put( bh() + tbh() - 1            ); verts.put(borderBright);
		verts.put( size.xf() - bw()               ); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderBright);
		verts.put( size.xf() - bw()         + 1.0f); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderBright);
		verts.put( bw()            - 1.0f); verts.put( bh() + tbh() - 1            ); verts.put(borderDark);
		verts.put( bw()                   ); verts.put( bh() + tbh() - 1            ); verts.put(borderDark);
		verts.put( bw()            - 1.0f); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderDark);
		verts.put( bw()                   ); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderDark);
		verts.put( bw()                   - 1.0f); verts.put( bh() + tbh() - 1.0f ); verts.put(borderDark);
		verts.put( bw()                   - 1.0f); verts.put( bh() + tbh()        ); verts.put(borderDark);
		verts.put( size.xf() - bw()       + 1.0f); verts.put( bh() + tbh() - 1.0f ); verts.put(borderDark);
		verts.put( size.xf() - bw()       + 1.0f); verts.put( bh() + tbh()        ); verts.put(borderDark);
		verts.put( bw()                   - 1.0f); verts.put( size.yf() - bh()       ); verts.put(borderBright);
		verts.put( bw()                   - 1.0f); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderBright);
		verts.put( size.xf() - bw()       + 1.0f); verts.put( size.yf() - bh()       ); verts.put(borderBright);
		verts.put( size.xf() - bw()       + 1.0f); verts.put( size.yf() - bh()       + 1.0f ); verts.put(borderBright);
		// borders: body face
		verts.put( 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( 1.0f ); verts.put( bh() - 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( bh() - 1.0f ); verts.put(borderFill);
		verts.put( 1.0f ); verts.put( size.yf()       - bh() + 1.0f ); verts.put(borderFill);
		verts.put( 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( size.yf() - bh() + 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		verts.put( 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( bw() - 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		verts.put( bw() - 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - bw() + 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - bw() + 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		verts.put( size.xf() - 1.0f ); verts.put( size.yf() - 1.0f ); verts.put(borderFill);
		// caption bar
		verts.put( bw() - 1.0f ); verts.put( bh() - 1.0f            ); verts.put(captionL);
		verts.put( bw() - 1.0f ); verts.put( bh() + tbh() - 1.0f ); verts.put(captionL);
		verts.put( size.xf() - bw() + 1.0f ); verts.put( bh() - 1.0f      ); verts.put(captionR);
		verts.put( size.xf() - bw() + 1.0f ); verts.put( bh() + tbh() - 1.0f ); verts.put(captionR);
		// flip sets the limit to the 312 floats written, so the VBO below is sized at 1248 bytes.
		verts.flip();
		// @formatter:on

		final var vbo = new VertexBufferObject(workspace.gl, verts.limit() * Float.BYTES, verts,
				BufferUsage.STATIC_DRAW);
		// The previous mesh is released before it is replaced.
		if (this.borderVAO != null) {
			this.borderVAO.dispose();
		}
		// Each Slice(i * 4, 4) draws quad i as a 4-vertex triangle strip. Position uses floats
		// 0..1 and colour floats 2..5, with a 24-byte stride.
		this.borderVAO
				= new VertexArrayObject(workspace.gl,
						DrawCommand.multiDrawArrays(PrimitiveType.TRIANGLE_STRIP, //
								new DrawCommand.Slice(0 * borderCount, borderCount), //
								new DrawCommand.Slice(1 * borderCount, borderCount), //
								new DrawCommand.Slice(2 * borderCount, borderCount), //
								new DrawCommand.Slice(3 * borderCount, borderCount), //
								new DrawCommand.Slice(4 * borderCount, borderCount), //
								new DrawCommand.Slice(5 * borderCount, borderCount), //
								new DrawCommand.Slice(6 * borderCount, borderCount), //
								new DrawCommand.Slice(7 * borderCount, borderCount), //
								new DrawCommand.Slice(8 * borderCount, borderCount), //
								new DrawCommand.Slice(9 * borderCount, borderCount), //
								new DrawCommand.Slice(10 * borderCount, borderCount), //
								new DrawCommand.Slice(11 * borderCount, borderCount), //
								new DrawCommand.Slice(12 * borderCount, borderCount) //
						), //
						new AttribArray(vbo, VertexAttribute.POSITION, 2, DataType.FLOAT, false, //
								vStride * Float.BYTES, 0L), //
						new AttribArray(vbo, VertexAttribute.COLOR, 4, DataType.FLOAT, false, //
								vStride * Float.BYTES, 2L * Float.BYTES) //
		);
		// The VAO owns the VBO, and the frame owns the VAO, so disposing the frame releases both.
		this.borderVAO.bindDisposal(vbo);
		this.bindDisposal(this.borderVAO);
		this.cachedSize = this.size;
		this.cachedBorderWidth = bw();
		this.cachedBorderHeight = bh();
		this.cachedTitleBarHeight = tbh();
		this.borderFocused = focused;
	}

	/**
	 * Forces the frame to at least its preferred size (exactly that size on non-resizable axes)
	 * and keeps at least minimumVisibleSpace of it on the desktop. Example: on an 800x600 desktop
	 * with minSpace (23, 23), x = 790 becomes 777.
	 */
	protected void validateBounds(final Vec2D desktopSize)
	{
		final var minSize = getPreferredSize();
		final var minSpace = minimumVisibleSpace();
		final double headerHeight = bh() + tbh();

		// keep at least minSpace of the frame visible horizontally
		if (this.position.x > desktopSize.x - minSpace.x) {
			this.position = new Vec2D(desktopSize.x - minSpace.x, this.position.y); // offscreen to the right
		}

		// resizable frames may not be narrower than preferred, fixed ones are exactly preferred
		if (gui.isResizableX()) {
			if (this.size.x < minSize.x) {
				this.size = new Vec2D(minSize.x, this.size.y);
			}
		} else if (this.size.x != minSize.x) {
			this.size = new Vec2D(minSize.x, this.size.y);
		}

		if (this.position.x < minSpace.x - this.size.x) {
			this.position = new Vec2D(minSpace.x - this.size.x, this.position.y); // offscreen to the left
		}

		// keep at least minSpace of the frame visible vertically
		if (this.position.y > desktopSize.y - minSpace.y) {
			// minSpace.y - headerHeight is 0, so on a desktop shorter than minSpace the top stays
			// at 0 instead of going negative.
			this.position //
					= new Vec2D(this.position.x,
							Math.max(minSpace.y - headerHeight, desktopSize.y - minSpace.y));
		}

		// resizable frames may not be shorter than preferred, fixed ones are exactly preferred
		if (gui.isResizableY()) {
			if (this.size.y < minSize.y) {
				this.size = new Vec2D(this.size.x, minSize.y);
			}
		} else if (this.size.y != minSize.y) {
			this.size = new Vec2D(this.size.x, minSize.y);
		}

		if (this.position.y < minSpace.y - this.size.y) {
			this.position
					= new Vec2D(this.position.x, minSpace.y - this.size.y); // offscreen to the top
		}
	}

	@Override
	public void update(Transform2D desktopTransform, final Vec2D desktopSize, Vec2D desktopMouse)
	{
		// Degenerate frames are neither updated nor rendered.
		if (size.x <= 0 || size.y <= 0) {
			return;
		}

		// focus the content when any mouse button is pressed over the frame
		if ((workspace.mouse.pressing(1) //
				|| workspace.mouse.pressing(2) //
				|| workspace.mouse.pressing(3) //
		) && (workspace.hasHover(this) || workspace.hasHover(gui)) //
				&& gui.isFrameFocusable() //
		) {
			workspace.focus(gui);
		}

		// Clamping runs before the drag, so the drag limits below start from a valid position and
		// size.
		validateBounds(desktopSize);

		final var minSize = getPreferredSize();
		final var minSpace = minimumVisibleSpace();
		final double headerHeight = bh() + tbh();

		if (frameDragMouse != null) {
			double px = position.x;
			double py = position.y;
			double sx = size.x;
			double sy = size.y;
			if (frameDragRX == 0 && frameDragRY == 0) {
				// moving
				px = Clamp.clamp(frameDragPos.x + desktopMouse.x - frameDragMouse.x, -size.x + minSpace.x,
						desktopSize.x - minSpace.x);
				py = Clamp.clamp(frameDragPos.y + desktopMouse.y - frameDragMouse.y, -headerHeight + minSpace.y,
						desktopSize.y - minSpace.y);
				final double dbw = skin().dockingBorderWidth();
				if (workspace.settings.layoutEditing //
						&& (desktopMouse.x < dbw //
								|| desktopMouse.y < dbw //
								|| desktopMouse.x >= desktopSize.x - dbw //
								|| desktopMouse.y >= desktopSize.y - dbw) //
				) {
					// Overridable hook, called on every update while the frame is moved within the
					// docking border of any desktop edge during layout editing.
					edgeDrag();
				}
			} else {
				// resizing
				if (frameDragRX > 0) {
					// Right edge: the new width is the start width plus the mouse delta, but never
					// below the preferred width. It also never falls below the width needed to
					// keep minSpace.x of the frame right of the desktop's left edge.
					sx = MinMax.max(minSize.x, frameDragSize.x + desktopMouse.x - frameDragMouse.x,
							minSpace.x - position.x);
				} else if (frameDragRX < 0) {
					// Left edge: the width grows as the mouse moves left, and the x position is
					// recomputed so the right edge stays put. Example: start x 100 with width 200,
					// mouse 30 left, gives width 230 and x 70.
					sx = MinMax.max(minSize.x, frameDragSize.x - desktopMouse.x + frameDragMouse.x,
							position.x + size.x - desktopSize.x + minSpace.x);
					px = frameDragPos.x + frameDragSize.x - sx;
				}
				if (frameDragRY > 0) {
					sy //
							= MinMax.max(minSize.y, frameDragSize.y + desktopMouse.y - frameDragMouse.y,
									minSpace.y - position.y);
				} else if (frameDragRY < 0) {
					sy //
							= MinMax.max(minSize.y, frameDragSize.y - desktopMouse.y + frameDragMouse.y,
									position.y + headerHeight - desktopSize.y + minSpace.y);
					py = frameDragPos.y + frameDragSize.y - sy;
				}
			}
			position = new Vec2D(px, py);
			size = new Vec2D(sx, sy);
			// Moving yields index -1, so the cursor only changes while resizing.
			int i = getResizeCursorIndex(frameDragRX, frameDragRY);
			if (i >= 0) {
				workspace.cursor = workspace.skin.cursors.resize[i];
			}
		}

		// Computed after the drag step, so the content sees the mouse relative to the updated
		// position.
		final Vec2D guiMouse
				= new Vec2D(desktopMouse.x - position.x - bw(), desktopMouse.y - position.y - bh() - tbh());

		int resizeCornerSize = skin().scale(16);
		if (frameDragMouse == null) {
			boolean mouseOnFrame //
					= desktopMouse.x >= position.x //
							&& desktopMouse.y >= position.y //
							&& desktopMouse.x < position.x + size.x //
							&& desktopMouse.y < position.y + size.y //
			;
			// New drags only start when the frame itself, not its content, holds the hover.
			if (workspace.hasHover(this) && mouseOnFrame) {
				final double mx = desktopMouse.x - position.x;
				final double my = desktopMouse.y - position.y;
				frameDragRX = 0;
				frameDragRY = 0;
				// True anywhere inside the borders. Because the content holds the hover over its
				// own area, here this in practice means the caption bar.
				final boolean mouseOnTitle = mx >= bw() //
						&& my >= bh() //
						&& mx < size.x - bw() //
						&& my < size.y - bh();
				if (!mouseOnTitle) {
					if (gui.isResizableX()) {
						// The edge zones extend up to 16 scaled units along each side, so points
						// on a border near a corner set both axes and give a diagonal resize.
						// Capping at half the size keeps the -1 and +1 zones from overlapping on
						// small frames.
						if (mx < Math.min(size.x / 2, resizeCornerSize)) {
							frameDragRX--;
						}
						if (mx >= size.x - Math.min(size.x / 2, resizeCornerSize)) {
							frameDragRX++;
						}
					}
					if (gui.isResizableY()) {
						if (my < Math.min(size.y / 2, resizeCornerSize)) {
							frameDragRY--;
						}
						if (my >= size.y - Math.min(size.y / 2, resizeCornerSize)) {
							frameDragRY++;
						}
					}
				}
				if (frameDragRX != 0 || frameDragRY != 0) {
					int i = getResizeCursorIndex(frameDragRX, frameDragRY);
					workspace.cursor = workspace.skin.cursors.resize[i];
				}
				// On a non-resizable axis the border yields no drag; only the caption or an
				// enabled edge starts one on a button 1 press.
				if ((mouseOnTitle || frameDragRX != 0 || frameDragRY != 0) //
						&& workspace.mouse.pressing(1) //
				) {
					frameDragMouse = desktopMouse;
					frameDragPos = position;
					frameDragSize = size;
				}
			}
		}
		// Releasing button 1 ends the drag and commits the layout edit. This can happen in the
		// same update the drag started.
		if (frameDragMouse != null //
				&& workspace.mouse.releasing(1) //
		) {
			workspace.commitLayoutEdit();
			frameDragMouse = null;
			frameDragPos = null;
			frameDragSize = null;
		}

		// Stores the outer position and the content size, matching how the constructor reads them
		// back.
		RectangleGUISettings settings = gui.getGUISettings();
		settings.setLocation(new GUILocation(position));
		final Vec2D guiSize = getContentSize();
		settings.setSize(guiSize);
		final Transform2D guiTransform
				= desktopTransform.translate(this.position).translate(this.bw(), this.bh() + this.tbh());
		this.gui.update(guiTransform, getContentSize(), guiMouse);
	}

	/**
	 * Extension point for docking behaviour; nothing happens here.
	 */
	protected void edgeDrag()
	{
		// no-op
	}

	/**
	 * The part of the frame that must stay on the desktop: one border plus a title-bar height on
	 * each axis.
	 */
	protected Vec2D minimumVisibleSpace()
	{
		return new Vec2D(this.bw() + this.tbh(), this.bh() + this.tbh());
	}

	/**
	 * Index into the resize cursors, counter-clockwise from east; -1 if not resizing.
	 */
	protected static int getResizeCursorIndex(int rx, int ry)
	{
		// Negative ry means the top edge, since y grows downward.
		if (rx > 0) {
			if (ry > 0) {
				return 7;
			} else if (ry < 0) {
				return 1;
			} else {
				return 0;
			}
		} else if (rx < 0) {
			if (ry > 0) {
				return 5;
			} else if (ry < 0) {
				return 3;
			} else {
				return 4;
			}
		} else {
			if (ry > 0) {
				return 6;
			} else if (ry < 0) {
				return 2;
			} else {
				return -1;
			}
		}
	}

	protected void renderBackground(final Transform2D transform, final Vec2D size)
	{
		if (backgroundColor != null) {
			// The transform is scaled to the content size before the rectangle is drawn, so
			// callers pass a copy.
			transform.scale(size.x, size.y);
			workspace.rect.render(workspace.colorTex2DArray, transform, //
					VertexAttribute.COLOR.float4(backgroundColor.toFloat(), 0), //
					ShaderSampler.COLOR.binding(workspace.textures.noneTexture));
		}
	}

	@Override
	public void render(final Transform2D transform, final Vec2D desktopSize)
	{
		if (size.x <= 0 || size.y <= 0) {
			return;
		}
		// Bounds are clamped again here, so a frame is never drawn partly outside the limits even
		// if update was skipped.
		validateBounds(desktopSize);

		final Vec2D guiSize = this.getContentSize();
		// The frame position is truncated to whole units before drawing.
		transform.translate((int) position.x, (int) position.y);

		// border
		validateBorder();
		borderVAO.render(workspace.colorTex2DArray, transform, //
				ShaderSampler.COLOR.binding(workspace.textures.noneTexture));

		// interior gui
		final var guiTransform = transform.clone();
		guiTransform.translate(bw(), bh() + tbh());
		// interior background
		renderBackground(guiTransform.clone(), guiSize);
		final var settings = gui.getGUISettings();
		settings.setLocation(new GUILocation(position));
		settings.setSize(guiSize);
		gui.render(guiTransform, guiSize);

		// title
		validateTitle();
		// Offsets the title from the caption bar's bottom edge by the font texture height plus 2,
		// and 1 past the left border.
		transform.translate(bw() + 1, bh() + tbh() - 2 - cachedTitleFont.texture.height);
		final float[] captionForeground;
		// Reads the focus state refreshed by validateBorder earlier in this call.
		if (this.borderFocused) {
			captionForeground = skin().color("ACTIVE_CAPTION_FG").toFloat();
		} else {
			captionForeground = skin().color("INACTIVE_CAPTION_FG").toFloat();
		}
		titleVAO.render(workspace.colorTex2DArray, transform, //
				VertexAttribute.COLOR.float4(captionForeground, 0), //
				ShaderSampler.COLOR.binding(cachedTitleFont.texture));
	}

	public SpriteFont titleFont()
	{
		return workspace.skin.titleBarFont;
	}

	/**
	 * Rebuilds the title mesh when the name, the font or the available width changes. A null name
	 * is treated as empty.
	 */
	protected void validateTitle()
	{
		String title = gui.getName();
		if (title == null) {
			title = "";
		}
		final SpriteFont titleFont = titleFont();
		final double titleWidth = this.size.x - 2 * bw();

		if (title.equals(cachedTitle) //
				&& titleFont == cachedTitleFont //
				&& titleWidth == cachedTitleWidth //
		) {
			return;
		}

		if (titleVAO != null) {
			titleVAO.dispose();
		}

		// Example: width 184 and charWidth 8 allow 23 characters. A 30-character title becomes its
		// first 22 characters followed by the '\177' glyph.
		final int maxChars = (int) Math.floor(titleWidth / titleFont.charWidth);
		final String text;

		if (title.length() <= maxChars) {
			text = title;
		} else if (maxChars == 0) {
			text = "";
		} else {
			// truncate and mark with the ellipsis glyph
			final var left = title.substring(0, maxChars - 1);
			text = left + '\177';
		}

		// The text mesh is sized to the final, truncated string length.
		titleVAO = new TextImpl(workspace.gl, text.length(), BufferUsage.STATIC_DRAW);
		titleFont.build(titleVAO, text, -1, -1, 0, 0);
		this.bindDisposal(titleVAO);
		cachedTitle = title;
		cachedTitleFont = titleFont;
		cachedTitleWidth = titleWidth;
	}

	public Vec2D getPreferredSize()
	{
		// The content's preferred size plus both borders and the title bar; validateBounds treats
		// this as the minimum.
		return gui.getPreferredFrameSize().added(bw() * 2, bh() * 2 + tbh());
	}

	@Override
	public String toString()
	{
		return String.format("%s(%s)", getClass().getSimpleName(), gui.getName());
	}
}
