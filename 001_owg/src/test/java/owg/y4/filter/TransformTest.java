/*
 * Checks the Transform menu's geometry (mirror, flip, rotate, scale, canvas resize, wrapping
 * shift, sprite sheets and deform) by filling images with numbered pixels and asserting where each
 * one lands. seq numbers the pixels through v, and assertLayout checks the size and the number at
 * each position. set stores a filter's state in saved before its first change in a test, and
 * restore copies every stored state back after each test. Actions that leave an edit open are
 * finished with Confirm, Defloat or closeOpenEdit before the pixels are read.
 */
package owg.y4.filter;

import static org.junit.jupiter.api.Assertions.*;
import static owg.y4.filter.ColourTest.*;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

import owg.util.math.Vec2D;
import owg.y4.Y4Harness;
import owg.y4.canvas.Canvas;
import owg.y4.filter.transform.*;
import owg.y4.sheetify.Sheetify;

class TransformTest {
	/** Opaque pixels told apart by their blue channel: 1, 2, 3... */
	static int v(int i) {
		// Blue is (i+1)·0x20, distinct for i 0..6, which covers every image built here (at most 6
		// pixels); even i=0 differs from transparent 0.
		return 0xFF000000 | (i + 1) * 0x20;
	}

	static Canvas seq(int w, int h) throws Exception {
		int[] p = new int[w * h];
		for (int i = 0; i < p.length; i++) p[i] = v(i);
		return image(w, h, p);
	}

	/** Checks the size and that pixel i of layer 0 is v(order[i]). */
	static void assertLayout(Canvas c, int w, int h, int... order) throws Exception {
		assertEquals(new Dimension(w, h), c.getSize());
		assertEquals(new Dimension(w, h), c.layers.get(0).getSize());
		// An order of -1 expects a transparent 0, such as the area a resize adds; only the first
		// order.length pixels are checked, so passing no order checks the size only.
		for (int i = 0; i < order.length; i++) assertEquals(order[i] < 0 ? 0 : v(order[i]), px(c, 0, i), "pixel " + i);
	}

	static final java.util.Map<FilterImpl, FilterImpl> saved = new java.util.HashMap<>();

	/** Sets a filter's settings, as its options do; they are put back after the test. */
	static <T extends FilterImpl> T set(Class<T> type, java.util.function.Consumer<T> setter) throws Exception {
		T f = filter(type);
		// putIfAbsent keeps the first clone, so several set calls on one filter in a test still
		// restore its state from before the test.
		saved.putIfAbsent(f, f.clone(type));
		setter.accept(f);
		return f;
	}

	@org.junit.jupiter.api.AfterEach
	void restore() {
		saved.forEach(FilterImpl::copyFrom);
		saved.clear();
	}

	@Test
	void mirrorFlipRotate() throws Exception {
		Canvas c = seq(3, 2);
		Y4Harness.action("./Transform/Mirror");
		// seq(3,2) numbers rows [0,1,2],[3,4,5]; Mirror reverses each row.
		assertLayout(c, 3, 2, 2, 1, 0, 5, 4, 3);
		Y4Harness.action("./Transform/Flip");
		assertLayout(c, 3, 2, 5, 4, 3, 2, 1, 0);
		Rotate r = set(Rotate.class, f -> { f.angle = 90; f.counterclockwise = false; f.interpolation = true; });
		Y4Harness.action("./Transform/Rotate");
		// A clockwise quarter turn of rows [5,4,3],[2,1,0] gives a 2x3 image whose first row is
		// old column 0 read upward: 2, 5.
		assertLayout(c, 2, 3, 2, 5, 1, 4, 0, 3);
		r.counterclockwise = true;
		r.interpolation = false;
		Y4Harness.action("./Transform/Rotate");
		assertLayout(c, 3, 2, 5, 4, 3, 2, 1, 0);
		Y4Harness.action("./Edit/Undo");
		Y4Harness.action("./Edit/Undo");
		// Two undos take back the second rotation and then the first, leaving the flipped layout;
		// a third undoes the flip.
		assertLayout(c, 3, 2, 5, 4, 3, 2, 1, 0);
		Y4Harness.action("./Edit/Undo");
		assertLayout(c, 3, 2, 2, 1, 0, 5, 4, 3);
		Y4Harness.action("./Edit/Redo");
		Y4Harness.action("./Edit/Redo");
		assertLayout(c, 2, 3, 2, 5, 1, 4, 0, 3);
	}

	@Test
	void rotatePresetsTurnTheChosenWay() throws Exception {
		set(Rotate.class, f -> { f.angle = 0; f.counterclockwise = false; f.interpolation = false; });
		Canvas c = seq(3, 2);
		Y4Harness.action("./Transform/Rotate");
		for (int b = 0; b < 3; b += 2) {
			int button = b;
			Y4Harness.gl(() -> {
				// Builds the options GUI of the open RotateEdit and presses button 0, then button
				// 2, of its HExpandingGrid.
				var options = ((RotateEdit) c.undoMan.getOpenEdit()).createEditOptions(c.man.getEditOptionsGUI());
				for (var h : ((owg.bastardgui.HContainer) options).toArray())
					if (h instanceof owg.bastardgui.HExpandingGrid) ((owg.bastardgui.HButton) ((owg.bastardgui.HContainer) h).toArray()[button]).trigger();
				options.dispose();
				return null;
			});
			// After button 0 the layout is the original turned clockwise (first row 3, 0); after
			// button 2 it equals the original turned counterclockwise.
			if (b == 0) assertLayout(c, 2, 3, 3, 0, 4, 1, 5, 2);
			else assertLayout(c, 2, 3, 2, 5, 1, 4, 0, 3);
		}
	}

	@Test
	void scale() throws Exception {
		// Scale mode with factor (2,1) doubles only the width, on every layer.
		Scale s = set(Scale.class, f -> { f.scale = true; f.keepAspectRatio = false; f.target = owg.y4.undo.MultiLayerEdit.Target.ALL_LAYERS; });
		s.sizeOrScale = new Vec2D(2, 1);
		s.filtering = Scale.Filtering.NEAREST_NEIGHBOR;
		Canvas c = image(2, 1, 0xFF000000, 0xFFFFFFFF);
		Y4Harness.action("./Transform/Scale");
		assertEquals(new Dimension(4, 1), c.getSize());
		// Nearest neighbour repeats each source pixel twice; area averaging gives the ramp 0, 64,
		// 191, 255.
		int[] nearest = {0, 0, 255, 255}, smooth = {0, 64, 191, 255};
		for (int i = 0; i < 4; i++) assertEquals(nearest[i], px(c, 0, i) & 0xFF);
		s.filtering = Scale.Filtering.AREA_AVERAGING;
		c = image(2, 1, 0xFF000000, 0xFFFFFFFF);
		Y4Harness.action("./Transform/Scale");
		for (int i = 0; i < 4; i++) assertEquals(smooth[i], px(c, 0, i) & 0xFF, 1, "smooth " + i);
		s.sizeOrScale = new Vec2D(0.5, 0.5);
		// Halving 4x2: the left block (black, white, black, white) averages to opaque 0x808080;
		// the right block (two opaque greys, two transparent) gives alpha 0x80 with colour
		// 0x808080, so transparent pixels do not darken the colour.
		c = image(4, 2, 0xFF000000, 0xFFFFFFFF, 0xFF808080, 0xFF808080, 0xFF000000, 0xFFFFFFFF, 0, 0);
		Y4Harness.action("./Transform/Scale");
		assertLayout(c, 2, 1);
		assertColour(0xFF808080, px(c, 0, 0), 1);
		assertColour(0x80808080, px(c, 0, 1), 1);
	}

	@Test
	void resizeCanvas() throws Exception {
		// The resulting layout places the old image at the bottom (fracY 1, 2 rows into 3) and one
		// pixel right of the left edge (fracX 0 plus shiftX 1).
		ResizeCanvas r = set(ResizeCanvas.class, f -> { f.scale = false; f.keepAspectRatio = false; f.fracX = 0; f.fracY = 1; f.shiftX = 1; f.shiftY = 0; });
		r.sizeOrScale = new Vec2D(4, 3);
		Canvas c = seq(2, 2);
		Y4Harness.action("./Transform/Canvas Resize");
		// The resize only previews until Confirm.
		assertEquals(new Dimension(2, 2), c.getSize(), "applied on confirm");
		Y4Harness.action("./View/Navigate/Confirm");
		assertLayout(c, 4, 3, -1, -1, -1, -1, -1, 0, 1, -1, -1, 2, 3, -1);
		Y4Harness.action("./Edit/Undo");
		assertLayout(c, 2, 2, 0, 1, 2, 3);
		Y4Harness.action("./Transform/Canvas Resize");
		// Cancel leaves the image as it was.
		Y4Harness.action("./View/Navigate/Cancel");
		assertLayout(c, 2, 2, 0, 1, 2, 3);
	}

	@Test
	void wrappingShift() throws Exception {
		set(WrappingShift.class, f -> { f.pixelShift = new Vec2D(1, 1); f.fractDominant = false; });
		Canvas c = seq(3, 2);
		Y4Harness.action("./Transform/Wrapping Shift");
		// Each pixel moves to ((x+1)%3, (y+1)%2), so the new first row is old row 1 shifted right:
		// 5, 3, 4.
		assertLayout(c, 3, 2, 5, 3, 4, 2, 0, 1);
	}

	@Test
	void spriteSheets() throws Exception {
		Sheetify s = set(Sheetify.class, f -> { f.tileCols = 3; f.tileRows = 1; f.rows = 1; f.automation = Sheetify.Automation.FRAMES; f.cellWidth = 1; f.cellHeight = 2;
			f.xOffset = f.yOffset = f.xSpacing = f.ySpacing = 0; });
		Canvas c = seq(1, 2);
		Y4Harness.action("./Transform/Sprite Sheet/Tile Image");
		// The 1x2 image repeated three times across gives 3x2.
		assertLayout(c, 3, 2, 0, 0, 0, 1, 1, 1);
		c = seq(2, 1);
		Y4Harness.action("./Edit/Copy Layer");
		Y4Harness.action("./Colour/Negative");
		// Two 2x1 layers, the original and its negated copy, are placed side by side into one 4x1
		// layer.
		Y4Harness.action("./Transform/Sprite Sheet/From Layers");
		assertEquals(1, c.layers.size());
		assertLayout(c, 4, 1, 0, 1);
		// ~v(0) | 0xFF000000 is pixel 0 with RGB inverted and alpha kept.
		assertEquals(~v(0) | 0xFF000000, px(c, 0, 2));
		s.cellWidth = 2;
		s.cellHeight = 1;
		// 2x1 cells split the 4x1 sheet back into two layers, the second named "Frame 1".
		Y4Harness.action("./Transform/Sprite Sheet/To Layers");
		Y4Harness.action("./View/Navigate/Confirm");
		assertEquals(2, c.layers.size());
		assertEquals("Frame 1", c.layers.get(1).getName());
		assertLayout(c, 2, 1, 0, 1);
		assertEquals(~v(1) | 0xFF000000, px(c, 1, 1));
	}

	/** Deforms the whole layer onto the quad (top right, top left, bottom left, bottom right), as dragging its handles does, and confirms. */
	static void deform(Canvas c, DeformEdit.Filtering filtering, double... quad) throws Exception {
		set(Deform.class, f -> f.filtering = filtering);
		Y4Harness.action("./Transform/Deform");
		Y4Harness.gl(() -> {
			// loop is DeformEdit's private array of handle positions, replaced directly;
			// closeOpenEdit commits the deform, which leaves a floating layer for Defloat to
			// merge.
			var loop = DeformEdit.class.getDeclaredField("loop");
			loop.setAccessible(true);
			Vec2D[] l = (Vec2D[]) loop.get(c.undoMan.getOpenEdit());
			for (int i = 0; i < 4; i++) l[i] = new Vec2D(quad[2 * i], quad[2 * i + 1]);
			c.undoMan.closeOpenEdit();
			return null;
		});
		Y4Harness.action("./Selection/Defloat");
	}

	@Test
	void deform() throws Exception {
		Canvas c = seq(2, 1);
		// Giving top right x=0 and top left x=2 swaps left and right, so nearest filtering mirrors
		// the image to 1, 0.
		deform(c, DeformEdit.Filtering.NEAREST, 0, 0, 2, 0, 2, 1, 0, 1);
		assertEquals(1, c.layers.size());
		assertLayout(c, 2, 1, 1, 0);
		c = image(2, 1, 0xFF000000, 0xFFFFFFFF);
		// The quad stretches the image to 4 wide; the 2-wide canvas keeps the left half, where
		// bilinear filtering gives 0x404040 at pixel 1.
		deform(c, DeformEdit.Filtering.BILINEAR, 4, 0, 0, 0, 0, 1, 4, 1);
		assertLayout(c, 2, 1);
		assertEquals(0xFF000000, px(c, 0, 0));
		assertColour(0xFF404040, px(c, 0, 1), 1);
		Y4Harness.action("./Edit/Undo");
		// The first undo takes back the defloat, so the float is a second layer again; the second
		// takes back the deform.
		assertEquals(2, c.layers.size(), "floating");
		Y4Harness.action("./Edit/Undo");
		assertEquals(1, c.layers.size());
		assertEquals(0xFFFFFFFF, px(c, 0, 1));
	}

	@Test
	void activeLayerInsideSelection() throws Exception {
		// Only a and b have red, so only the first two pixels are selected.
		int a = 0xFFFF0001, b = 0xFFFF0002, d = 0xFF000004;
		Canvas c = image(4, 1, a, b, 0xFF000003, d);
		FilterTest.selectRed(c);
		set(MirrorFlip.class, f -> f.mirrorTarget = owg.y4.undo.MultiLayerEdit.Target.ACTIVE_LAYER);
		Y4Harness.action("./Transform/Mirror");
		// Mirroring the active layer inside the selection floats those pixels at offset (0,0);
		// after Defloat a and b have swapped.
		assertEquals(new java.awt.Point(0, 0), c.getFloatOffset());
		Y4Harness.action("./Selection/Defloat");
		for (int i = 0; i < 4; i++) assertEquals(new int[] {b, a, 0xFF000003, d}[i], px(c, 0, i));
		set(Rotate.class, f -> { f.angle = 180; f.interpolation = false; f.target = owg.y4.undo.MultiLayerEdit.Target.ACTIVE_LAYER; });
		Y4Harness.action("./Transform/Rotate");
		Y4Harness.action("./Selection/Defloat");
		// A half turn of the two selected pixels swaps them back.
		for (int i = 0; i < 4; i++) assertEquals(new int[] {a, b, 0xFF000003, d}[i], px(c, 0, i));
		Scale s = set(Scale.class, f -> { f.scale = true; f.keepAspectRatio = false; f.filtering = Scale.Filtering.NEAREST_NEIGHBOR;
			f.target = owg.y4.undo.MultiLayerEdit.Target.ACTIVE_LAYER; });
		s.sizeOrScale = new Vec2D(2, 1);
		Y4Harness.action("./Transform/Scale");
		// Doubling the 2-wide float gives 4 pixels at offset -1 covering x -1..2 (a, a, b, b), so
		// the canvas shows a, b, b and keeps d at x 3.
		assertEquals(new java.awt.Point(-1, 0), c.getFloatOffset());
		Y4Harness.action("./Selection/Defloat");
		assertEquals(new Dimension(4, 1), c.getSize());
		for (int i = 0; i < 4; i++) assertEquals(new int[] {a, b, b, d}[i], px(c, 0, i));
	}
}
