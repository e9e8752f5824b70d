package owg.y4.filter.color.quant;

import owg.y4.canvas.CanvasManager;
import owg.y4.filter.MultiLayerFilterImpl;
import owg.y4.menu.Action;
import owg.y4.menu.RootMenu;

/**
 * Settings of the colour quantisation filter: which palette the colours are reduced to and how
 * the rounding error is dithered. Each edit works on a clone and copies its values back here.
 */
public class Quantization extends MultiLayerFilterImpl {

	public static enum PaletteType {
		EVEN_DISTRIBUTION("Even Distribution"),
		OPTIMIZED_OCTREE("Optimised Octree"),
		;
		public final String name;
		PaletteType(String name) {this.name = name;}
		@Override public String toString() {return name;}
	}

	public static enum DitherType {
		NONE("None"),
		FLOYD_STEINBERG("Floyd-Steinberg"),
		ORDERED("Ordered"),
		;
		public final String name;
		DitherType(String name) {this.name = name;}
		@Override public String toString() {return name;}
	}

	/**
	 * Threshold matrices for ordered dithering, in channel units. Each is the n x n Bayer index
	 * matrix spread evenly over 0..64 (cell centres), and bias -32 centres the offsets on 0, so they
	 * span about one step of the default 6-level palette (255/5 = 51).
	 */
	public static enum BayerMatrix {
		BAYER_2X2("2x2", 2),
		BAYER_4X4("4x4", 4),
		BAYER_8X8("8x8", 8),
		;
		public final String name;
		public final int[][] map;
		public final int bias = -32;
		BayerMatrix(String name, int n) {
			this.name = name;
			int[][] b = bayer(n);
			map = new int[n][n];
			for (int y = 0; y < n; y++) for (int x = 0; x < n; x++)
				map[y][x] = (2 * b[y][x] + 1) * 32 / (n * n);
		}
		/**
		 * Index matrix of size n (a power of 2), built by doubling: each cell v of the half-size
		 * matrix becomes the 2x2 block 4v + [0 2; 3 1].
		 */
		static int[][] bayer(int n) {
			if (n == 1) return new int[][] {{0}};
			int[][] h = bayer(n / 2), b = new int[n][n];
			for (int y = 0; y < n; y++) for (int x = 0; x < n; x++)
				b[y][x] = 4 * h[y % (n / 2)][x % (n / 2)] + new int[][] {{0, 2}, {3, 1}}[y / (n / 2)][x / (n / 2)];
			return b;
		}
		@Override public String toString() {return name;}
	}

	public PaletteType palette = PaletteType.EVEN_DISTRIBUTION;
	public int rVals = 6;
	public int gVals = 6;
	public int bVals = 6;
	public int maxColors = 256;
	public DitherType dither = DitherType.NONE;
	public BayerMatrix matrix = BayerMatrix.BAYER_4X4;

	@Override
	public void getActions(CanvasManager canvasManager, RootMenu menu) {
		new Action(menu.color, "Quantise Colours").order(40).enablement(canvasManager::ensureCanvasEditable).transaction(canvasManager, canvas -> {
			return new QuantizeEdit(canvas, this);
		});
	}
}
