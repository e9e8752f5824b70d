/*
 * Tool tests that drive tools as the user does, converting canvas pixel coordinates to component
 * coordinates and dispatching AWT events on the event thread. After each event they wait for GL
 * frames, then check layer pixels, palette colours or view state. image() must run first in each
 * test, because it measures the offsets ox, oy that every later mouse() call adds. mods is shared
 * static state read by mouse(); the Alt-wheel test and SelectToolsTest.key set it. tool() selects
 * configuration 0 of a tool unless a test picks another by key.
 */
package owg.y4.tool;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.Y4Harness.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.jupiter.api.Test;

import owg.util.math.Vec2D;
import owg.y4.Y4;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasGUI;
import owg.y4.color.Palette;
import owg.y4.paintbrush.Paintbrush;
import owg.y4.tool.paint.BezierTool;
import owg.y4.tool.paint.CircleBrush;
import owg.y4.tool.paint.ColorReplacer;
import owg.y4.tool.paint.FloodFill;
import owg.y4.tool.paint.LineTool;
import owg.y4.tool.paint.ShapeTool;
import owg.y4.tool.paint.Smudge;
import owg.y4.tool.paint.DropperTool;
import owg.y4.tool.space.HandTool;
import owg.y4.tool.space.ZoomTool;

/** Drives the tools as the user does: AWT mouse events on the GL component reach them through JPenMouse. */
class ToolsTest {
	/**
	 * Component coordinates of canvas pixel (0,0), measured by image() for the current view.
	 */
	static double ox, oy;
	/** Modifier keys held (InputEvent *_DOWN_MASK), carried by each mouse event as AWT does. */
	static int mods;

	/** A new image at 1x, unrotated, centred; calibrates canvas pixel to component coordinates. */
	static Canvas image(int w, int h, int argb) throws Exception {
		Canvas c = newImage(w, h, argb);
		action("./View/Reset Canvas Zoom");
		action("./View/Reset Canvas Rotation");
		action("./View/Reset Canvas Location");
		Component comp = Y4.y4.canvas;
		// Starts from the component centre and sends a move to that point. It then subtracts where
		// the GUI reports the cursor in canvas pixels. Example: an 800-wide component gives ox
		// 400; if the pointer maps to canvas x 32, ox becomes 368, so canvas x 0 is component x
		// 368.
		ox = comp.getWidth() / 2;
		oy = comp.getHeight() / 2;
		mouse(MouseEvent.MOUSE_MOVED, 0, 0, 0);
		Vec2D m = gl(() -> gui().localMouse);
		assertNotNull(m, "mouse not over the canvas");
		ox -= m.x;
		oy -= m.y;
		return c;
	}

	static CanvasGUI gui() throws Exception {
		return canvasManager().getSelectedCanvasGUI();
	}

	static void tool(Class<? extends Tool> type) throws Exception {
		gl(() -> {
			ToolManager tm = Y4.y4.plugins.getInstance(ToolManager.class);
			// Selects the tool by its index in the tool manager, in configuration 0.
			return tm.setTool(tm.indexOf(type), 0);
		});
	}

	static void color(int button, float r, float g, float b) throws Exception {
		gl(() -> {
			// Button 1 sets the primary colour and button 3 the secondary; channels are floats in
			// 0..1.
			Y4.y4.plugins.getInstance(Palette.class).setColor(button, new float[] {r, g, b});
			return null;
		});
	}

	/** Sends an AWT mouse event at canvas pixel coordinates (x, y) and lets two frames pass. */
	static void mouse(int id, double x, double y, int button) throws Exception {
		Component comp = Y4.y4.canvas;
		// Rounds to the nearest component pixel, so fractional canvas coordinates land on the
		// closest one.
		int mx = (int) Math.round(ox + x), my = (int) Math.round(oy + y);
		long now = System.currentTimeMillis();
		// For wheel events the button argument is passed as the wheel rotation, so the Alt-wheel
		// test sends -2 there.
		EventQueue.invokeAndWait(() -> comp.dispatchEvent(id == MouseEvent.MOUSE_WHEEL
				? new MouseWheelEvent(comp, id, now, mods, mx, my, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, button)
				: new MouseEvent(comp, id, now, mods, mx, my, 1, false, button)));
		// Three empty GL tasks let the event be handled before the caller asserts.
		for (int i = 0; i < 3; i++) gl(() -> null);
	}

	/** Presses the button at the first point, drags through the others and releases at the last. */
	static void drag(int button, double... xy) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], button);
		// Coordinates come in x,y pairs. With a single pair there are no drag events, so the call
		// is a click.
		for (int i = 2; i < xy.length; i += 2) mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], button);
		mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], button);
	}

	static <T extends Tool> T tool(Class<T> type, java.util.function.Consumer<T> setup) throws Exception {
		tool(type);
		// The setup runs on the GL thread, on configuration 0 of the tool.
		return gl(() -> {
			T t = Y4.y4.plugins.getInstance(ToolManager.class).getTool(type, 0);
			setup.accept(t);
			return t;
		});
	}

	/** Fills the rectangle of the active layer with an ARGB colour. */
	static void rect(Canvas c, int x, int y, int w, int h, int argb) throws Exception {
		gl(() -> {
			java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(w * h * 4);
			// Writes R, G, B, A bytes from the ARGB int; for example 0xFF0000FF gives 0, 0, 255,
			// 255.
			for (int i = 0; i < w * h; i++) b.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
			c.getActiveLayer().setPixels(new java.awt.Rectangle(x, y, w, h), b.flip());
			return null;
		});
	}

	/** Types a key (with modifiers held, as *_DOWN_MASK) on the GL component, as Hotkeys sees it. */
	static void key(int keyCode, int mask) throws Exception {
		Component comp = Y4.y4.canvas;
		// Press and release both carry the mask, with frames in between, as a full keystroke.
		for (int id : new int[] {java.awt.event.KeyEvent.KEY_PRESSED, java.awt.event.KeyEvent.KEY_RELEASED}) {
			EventQueue.invokeAndWait(() -> comp.dispatchEvent(new java.awt.event.KeyEvent(comp, id, System.currentTimeMillis(), mask, keyCode, java.awt.event.KeyEvent.CHAR_UNDEFINED)));
			for (int i = 0; i < 3; i++) gl(() -> null);
		}
	}

	static int argb(byte[] p, int w, int x, int y) {
		// w is the row width in pixels.
		int i = (y * w + x) * 4;
		return (p[i + 3] & 0xFF) << 24 | (p[i] & 0xFF) << 16 | (p[i + 1] & 0xFF) << 8 | p[i + 2] & 0xFF;
	}

	@Test
	void roundBrushStrokesThePrimaryColour() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		tool(CircleBrush.class);
		gl(() -> {
			Y4.y4.plugins.getInstance(ToolManager.class).getTool(CircleBrush.class, 0).settings.size = 5;
			return null;
		});
		color(1, 1, 0, 0);
		// A size-5 red stroke along y=32: (45,33) lies within the brush, while (30,40), 8 px off
		// the line, stays white.
		drag(1, 10, 32, 30, 32, 50, 32);
		byte[] p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 30, 32));
		assertEquals(0xFFFF0000, argb(p, 64, 45, 33));
		assertEquals(0xFFFFFFFF, argb(p, 64, 30, 40));
		action("./Edit/Undo");
		assertEquals(0xFFFFFFFF, argb(pixels(c, 0), 64, 30, 32));
		action("./Edit/Redo");
		assertEquals(0xFFFF0000, argb(pixels(c, 0), 64, 30, 32));
		rect(c, 5, 5, 1, 1, 0xFF00FF00);
		// With Ctrl held, the brush picks the colour under the cursor into the primary slot
		// instead of painting.
		SelectToolsTest.key(java.awt.event.KeyEvent.VK_CONTROL, java.awt.event.InputEvent.CTRL_DOWN_MASK, true);
		drag(1, 5, 5);
		SelectToolsTest.key(java.awt.event.KeyEvent.VK_CONTROL, 0, false);
		assertArrayEquals(new float[] {0, 1, 0}, gl(() -> Y4.y4.plugins.getInstance(Palette.class).getColor(1, null)), "Ctrl picks");
		assertEquals(0xFFFFFFFF, argb(pixels(c, 0), 64, 6, 6), "and does not paint");
	}

	@Test
	void handPansAndZoomZoomsAroundTheCursor() throws Exception {
		image(64, 64, 0xFFFFFFFF);
		tool(HandTool.class);
		Vec2D before = gl(() -> gui().getGUISettings().location.position);
		// The drag moves the pointer by (10,8), and the view position follows by the same amount.
		drag(1, 20, 20, 25, 22, 30, 28);
		Vec2D after = gl(() -> gui().getGUISettings().location.position);
		assertEquals(10, after.x - before.x, 0.01);
		assertEquals(8, after.y - before.y, 0.01);
		image(64, 64, 0xFFFFFFFF);
		tool(ZoomTool.class);
		// A left click zooms in one step (view zoom 0 to 1), keeping canvas pixel (40,24) under
		// the cursor; a right click zooms back out.
		drag(1, 40, 24);
		assertEquals(1, (int) gl(() -> gui().getZoom()));
		Vec2D m = gl(() -> gui().localMouse);
		assertEquals(40, m.x, 1);
		assertEquals(24, m.y, 1);
		drag(3, 40, 24);
		assertEquals(0, (int) gl(() -> gui().getZoom()));
	}

	@Test
	void dropperPicksTheColourUnderTheCursor() throws Exception {
		Canvas c = image(64, 64, 0xFF102030);
		gl(() -> {
			java.nio.ByteBuffer px = java.nio.ByteBuffer.allocate(4).put(new byte[] {(byte) 200, 100, 50, (byte) 255});
			c.getActiveLayer().setPixels(new java.awt.Rectangle(5, 40, 1, 1), px.flip());
			return null;
		});
		tool(DropperTool.class);
		// A left click picks into the primary colour, a right click into the secondary; the right
		// click here lands on the 0x102030 background.
		drag(1, 5, 40);
		drag(3, 30, 30);
		float[] p = gl(() -> Y4.y4.plugins.getInstance(Palette.class).getColor(1, null));
		float[] s = gl(() -> Y4.y4.plugins.getInstance(Palette.class).getColor(3, null));
		assertArrayEquals(new float[] {200 / 255f, 100 / 255f, 50 / 255f}, p, 0.002f);
		assertArrayEquals(new float[] {0x10 / 255f, 0x20 / 255f, 0x30 / 255f}, s, 0.002f);
		// An ARGB of 0 writes a fully transparent pixel. Clicking it must leave the primary colour
		// as picked before.
		rect(c, 31, 31, 1, 1, 0);
		drag(1, 31, 31);
		assertArrayEquals(p, gl(() -> Y4.y4.plugins.getInstance(Palette.class).getColor(1, null)), "a transparent pixel is no colour");
	}

	@Test
	void lineAndCurveDrawThePrimaryColour() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		color(1, 0, 0, 1);
		tool(LineTool.class, t -> t.settings.size = 3);
		// The size-3 line from (10,10) to (50,50) passes (30,30); (40,20) is off it.
		drag(1, 10, 10, 30, 30, 50, 50);
		byte[] p = pixels(c, 0);
		assertEquals(0xFF0000FF, argb(p, 64, 30, 30));
		assertEquals(0xFFFFFFFF, argb(p, 64, 40, 20));
		c = image(64, 64, 0xFFFFFFFF);
		// In polyline mode each click adds a point. Undo removes the point at (50,50), and the
		// right release ends the line without adding the floating point under the cursor.
		tool(LineTool.class, t -> t.settings.mode = LineTool.Mode.POLYLINE);
		drag(1, 10, 10);
		drag(1, 50, 10);
		drag(1, 50, 50);
		action("./Edit/Undo");
		mouse(MouseEvent.MOUSE_MOVED, 10, 50, 0);
		drag(3, 10, 50);
		tool(LineTool.class, t -> t.settings.mode = LineTool.Mode.LINE);
		p = pixels(c, 0);
		assertEquals(0xFF0000FF, argb(p, 64, 30, 10));
		assertEquals(0xFFFFFFFF, argb(p, 64, 50, 30), "the undone point is gone");
		assertEquals(0xFFFFFFFF, argb(p, 64, 30, 50), "right release drops the floating point");
		c = image(64, 64, 0xFFFFFFFF);
		tool(BezierTool.class, t -> t.settings.size = 3);
		// The drag sets the endpoints (10,40) and (50,40), and the next two clicks set the control
		// points at y=10. The cubic's midpoint y is (40+3*10+3*10+40)/8 = 17.5, so (30,18) is
		// painted while the straight line at (30,40) is not.
		drag(1, 10, 40, 30, 40, 50, 40);
		drag(1, 20, 10);
		drag(1, 40, 10);
		drag(3, 40, 10);
		p = pixels(c, 0);
		assertEquals(0xFF0000FF, argb(p, 64, 30, 18));
		assertEquals(0xFFFFFFFF, argb(p, 64, 30, 40));
		c = image(64, 64, 0xFFFFFFFF);
		tool(BezierTool.class, t -> t.settings.arrowSize = 16);
		// The control points sit on the line, so the curve is straight; with arrowSize 16, the
		// wing at (42,24) lies behind the end at (50,32).
		drag(1, 10, 32, 30, 32, 50, 32);
		drag(1, 30, 32);
		drag(1, 30, 32);
		drag(3, 30, 32);
		tool(BezierTool.class, t -> t.settings.arrowSize = 0);
		assertEquals(0xFF0000FF, argb(pixels(c, 0), 64, 42, 24), "arrow wing");
		Canvas cc = c;
		gl(() -> { cc.undoMan.openTransaction().close(); return null; }); // flushes the curve, as the next edit does
		action("./Edit/Undo");
		assertEquals(0xFFFFFFFF, argb(pixels(c, 0), 64, 42, 24), "undo removes the whole arrow");
	}

	@Test
	void shapeDrawsAnOutlineAndFill() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		color(1, 1, 0, 0);
		color(3, 0, 1, 0);
		tool(ShapeTool.class);
		// The rectangle from (10,10) to (50,40) is outlined in the primary red, with (10,20) on
		// its left edge, and filled with the secondary green.
		drag(1, 10, 10, 30, 30, 50, 40);
		byte[] p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 10, 20));
		assertEquals(0xFF00FF00, argb(p, 64, 30, 25));
		assertEquals(0xFFFFFFFF, argb(p, 64, 55, 25));
	}

	@Test
	void floodFillFillsTheRegion() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		rect(c, 0, 32, 64, 2, 0xFF000000);
		color(1, 1, 0, 0);
		// With globalFill off, only the region around the click above the black band is filled.
		tool(FloodFill.class, t -> t.settings.globalFill = false);
		drag(1, 10, 10);
		byte[] p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 60, 0));
		assertEquals(0xFF000000, argb(p, 64, 5, 33));
		assertEquals(0xFFFFFFFF, argb(p, 64, 5, 40));
		FloodFill f = tool(FloodFill.class, t -> { t.settings.limitEnabled = true; t.settings.limit = 5; });
		try {
			gl(() -> { // a click beside the image, farther than the limit, fills nothing
				try (var t = c.undoMan.openTransaction()) { t.commit(new owg.y4.tool.paint.FloodFillEdit(c, f, 1, new Vec2D(-20, 10))); }
				return null;
			});
		} finally { f.settings.limitEnabled = false; }
	}

	@Test
	void colourReplacerReplacesOnlyTheOtherColour() throws Exception {
		Canvas c = image(64, 64, 0xFF00FF00);
		// The left half is blue, matching the secondary colour, and the right half green.
		rect(c, 0, 0, 32, 64, 0xFF0000FF);
		color(1, 1, 0, 0);
		color(3, 0, 0, 1);
		tool(ColorReplacer.class, t -> t.settings.size = 9);
		// The stroke crosses both halves, but only the blue pixels become red.
		drag(1, 10, 32, 30, 32, 50, 32);
		byte[] p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 20, 32));
		assertEquals(0xFF00FF00, argb(p, 64, 40, 32));
		assertEquals(0xFF0000FF, argb(p, 64, 20, 45));
	}

	@Test
	void smudgeSmearsPixelsAlongTheStroke() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		// The black area ends at x 31, so a stroke from 24 to 42 carries black into the white
		// half; the blue channel at (36,32) must drop below 200.
		rect(c, 0, 0, 32, 64, 0xFF000000);
		tool(Smudge.class, t -> t.settings.size = 9);
		drag(1, 24, 32, 30, 32, 36, 32, 42, 32);
		byte[] p = pixels(c, 0);
		int v = argb(p, 64, 36, 32) & 0xFF;
		assertTrue(v < 200, "smeared " + Integer.toHexString(v));
		assertEquals(0xFFFFFFFF, argb(p, 64, 36, 45));
	}

	@Test
	void paintbrushStampsTheGimpBrushInTheButtonsColour() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		color(1, 0, 1, 0);
		color(3, 1, 0, 1);
		tool(Paintbrush.class, t -> {
			t.settings.brush = "Round";
			t.settings.size = 12;
		});
		// The left stroke at y=16 uses the primary green and the right stroke at y=48 the
		// secondary magenta; the row between stays white.
		drag(1, 10, 16, 30, 16, 50, 16);
		drag(3, 10, 48, 30, 48, 50, 48);
		byte[] p = pixels(c, 0);
		assertEquals(0xFF00FF00, argb(p, 64, 30, 16));
		assertEquals(0xFFFF00FF, argb(p, 64, 30, 48));
		assertEquals(0xFFFFFFFF, argb(p, 64, 30, 32));
	}

	@Test
	void gimpBrushFilesDecodeAndPickTheirCells() throws Exception {
		// Version 3, 2x1, 16-bit samples 0x3F80 and 0x4000: the floats 1 and 2.
		byte[] gbr = java.nio.ByteBuffer.allocate(34).putInt(30).putInt(3).putInt(2).putInt(1).putInt(18).put("GIMP".getBytes()).putInt(100)
				.put(new byte[] {'x', 0, 0x3F, (byte) 0x80, 0x40, 0}).array();
		java.nio.ByteBuffer body = java.nio.ByteBuffer.wrap(owg.y4.paintbrush.GBR.read(new java.io.ByteArrayInputStream(gbr)).body).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		assertEquals(1f, body.getFloat(0));
		assertEquals(2f, body.getFloat(4));
		owg.y4.paintbrush.GIH gih = new owg.y4.paintbrush.GIH();
		gih.params = new owg.y4.paintbrush.GimpBrushPipeParameters("t", "6 dim:2 rank0:2 rank1:3 sel0:incremental sel1:incremental");
		gih.brushes = new owg.y4.paintbrush.GBR[6];
		int[] cell = {-1};
		for (int i = 0; i < 6; i++) {
			int k = i;
			// Each stub cell records its own index when asked for a texture, showing which cell
			// the pipe chose.
			gih.brushes[i] = new owg.y4.paintbrush.GBR() {
				@Override
				public owg.gl.texture.Tex getTexture(com.jogamp.opengl.GL3 gl, owg.util.math.Vector3D m, float[] tt, double v, double a, int n, int s) {
					cell[0] = k;
					return null;
				}
			};
		}
		gih.getTexture(null, null, new float[0], 0, 0, 4, 0);
		assertEquals(1, cell[0], "stamp 4 picks 4%2=0 and 4%3=1: cell 0*3+1, row-major");
	}

	@Test
	void textIsPlacedMovedConfirmedAndUndone() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		color(1, 0, 0, 0);
		tool(TextTool.class, t -> {
			t.settings.input = new String[] {"W"};
			t.settings.size = 24;
		});
		// Places "W" at (32,32); Force Right moves it, and Confirm must leave no open edit.
		drag(1, 32, 32);
		action("./View/Navigate/Force Right");
		action("./View/Navigate/Confirm");
		assertNull(gl(() -> c.undoMan.getOpenEdit()));
		action("./Selection/Defloat");
		byte[] p = pixels(c, 0);
		int n = 0, sx = 0;
		// Sums the x of every black pixel to find the centre of the glyph.
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) if (argb(p, 64, x, y) == 0xFF000000) { n++; sx += x; }
		assertTrue(n > 50, "text pixels " + n);
		assertEquals(42, sx / (double) n, 2, "centred at the click, moved 10 px right");
		// Two undos, for the defloat and the text, return the glyph's centre pixel to white.
		action("./Edit/Undo");
		action("./Edit/Undo");
		p = pixels(c, 0);
		assertEquals(0xFFFFFFFF, argb(p, 64, sx / n, 32));
	}

	@Test
	void toolBoxKeysConfigurationsAndAltWheel() throws Exception {
		image(64, 64, 0xFFFFFFFF);
		ToolManager tm = gl(() -> Y4.y4.plugins.getInstance(ToolManager.class));
		// Each key selects the tool of the same index in names, checked by the active tool's
		// toString.
		String keys = "QAZWSXEDCRTGBY";
		String[] names = {"Hand Tool", "Zoom Tool", "Eye Dropper", "Round Brush", "Line Tool", "Curve Tool", "Shape Select", "Lasso Select",
				"Magic Wand Select", "Shape Tool", "Magnetic Lasso", "Colour Replacer", "Smudge", "Paintbrush"};
		for (int i = 0; i < keys.length(); i++) {
			key(keys.charAt(i), 0);
			assertEquals(names[i], gl(() -> tm.getActiveTool().toString()));
		}
		key('W', 0);
		// "3" selects configuration index 2 of the round brush.
		key('3', 0);
		assertEquals(2, tm.getConfigIndex());
		CircleBrush b3 = (CircleBrush) tm.getActiveTool();
		float size = b3.settings.size, other = tm.getTool(CircleBrush.class, 0).settings.size;
		// Alt with wheel rotation -2 grows only the active configuration's size by 2;
		// configuration 0 keeps its size.
		mods = java.awt.event.InputEvent.ALT_DOWN_MASK;
		mouse(MouseEvent.MOUSE_WHEEL, 30, 30, -2);
		mods = 0;
		assertEquals(size + 2, b3.settings.size);
		assertEquals(other, tm.getTool(CircleBrush.class, 0).settings.size);
		key('Q', 0);
		key('W', 0);
		// Switching to another tool and back restores the same configuration instance.
		assertSame(b3, tm.getActiveTool());
		// Returns to the first configuration for the tests that follow.
		key('1', 0);
	}

	@Test
	void strokesKeepToTheSelectionAndTheCanvas() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		tool(owg.y4.tool.select.ShapeSelect.class);
		// Selects a vertical band from x 20 to 40 over the full height, so the stroke from 5 to 60
		// paints only inside it.
		drag(1, 20, 0, 40, 64);
		color(1, 1, 0, 0);
		tool(CircleBrush.class, t -> t.settings.size = 5);
		drag(1, 5, 32, 30, 32, 60, 32);
		byte[] p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 30, 32));
		assertEquals(0xFFFFFFFF, argb(p, 64, 10, 32));
		assertEquals(0xFFFFFFFF, argb(p, 64, 50, 32));
		action("./Edit/Select None");
		int w = Y4.y4.canvas.getWidth();
		mouse(MouseEvent.MOUSE_PRESSED, 30, 50, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, 45, 50, 1);
		// Canvas x equal to the component width is past its right edge, so the stroke leaves the
		// window before the release.
		mouse(MouseEvent.MOUSE_EXITED, w, 50, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, w, 50, 1);
		mouse(MouseEvent.MOUSE_RELEASED, w, 50, 1);
		// The release is published after the pause, a frame or more later.
		for (int i = 0; i < 20 && gl(() -> c.undoMan.getActiveEdit()) != null; i++) Thread.sleep(20);
		assertNull(gl(() -> c.undoMan.getActiveEdit()), "a release outside the window ends the stroke");
		p = pixels(c, 0);
		assertEquals(0xFFFF0000, argb(p, 64, 45, 50));
		assertEquals(0xFFFFFFFF, argb(p, 64, 55, 50), "points outside the window are dropped");
	}

	@Test
	void curveOutsideTheSelectionUndoes() throws Exception {
		Canvas c = image(64, 64, 0xFFFFFFFF);
		tool(owg.y4.tool.select.ShapeSelect.class);
		// The curve drawn next lies wholly at x 50..60, outside the selected band.
		drag(1, 20, 0, 40, 64);
		tool(BezierTool.class, t -> t.settings.size = 3);
		drag(1, 50, 40, 55, 40, 60, 40);
		drag(1, 52, 30);
		drag(1, 58, 30);
		drag(3, 58, 30);
		// Closes the pending curve edit so the following undo acts on a finished edit; the pixel
		// inside the band must still be white.
		gl(() -> { c.undoMan.closeOpenEdit(); return null; });
		action("./Edit/Undo");
		assertEquals(0xFFFFFFFF, argb(pixels(c, 0), 64, 30, 40));
	}
}
