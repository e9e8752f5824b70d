/*
 * Analyses the selected canvas's flattened image and shows the results in a popup. The constructor
 * reads every RGBA pixel once. In that pass it counts distinct straight and premultiplied colours,
 * builds per-channel histograms, and records where the first coloured, transparent and translucent
 * pixels are. The text lines and the stacked histogram drawing are then built from those results.
 * The plugin exposes a single colour-menu action, which opens the popup for the selected canvas.
 */
package owg.y4.color;

import com.jogamp.common.util.IntIntHashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.nio.ByteBuffer;

import owg.bastardgui.HButton;
import owg.bastardgui.HColor;
import owg.bastardgui.HComponent;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HText;
import owg.bastardgui.HVBox;
import owg.gl.texture.Tex;
import owg.y4.canvas.Canvas;
import owg.y4.canvas.CanvasManager;
import owg.y4.gui.bastard.BastardPopup;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.Action;
import owg.y4.menu.ActionPlugin;
import owg.y4.menu.RootMenu;
import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.GUIPlugin;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class ColorAnalysis extends PluginImpl implements ActionPlugin, GUIPlugin {
	public class ColorAnalysisPopup extends BastardPopup {
		public final Canvas canvas;
		public ColorAnalysisPopup(final Canvas canvas) {
			super(ColorAnalysis.this);
			this.canvas = canvas;
			
			final int width = canvas.getWidth();
			final int height = canvas.getHeight();
			// Rows 0 to 2 hold red, green and blue counts; row 3 holds alpha counts.
			final int[][] histograms = new int[4][256];
			// The maxima start at 1 rather than 0, so the bar-height division in paint never
			// divides by zero, even for a fully transparent image.
			final int histmax_rgb[] = {1};
			final int histmax_a[] = {1};

			Point firstC = null;
			Point firstA = null;
			Point firstTranslucent = null;

			// Count and build histogram
			final IntIntHashMap colourSet = new IntIntHashMap(256*256);
			// One map serves both counts. Bit 1 of the value marks a key already seen as a
			// straight colour, and bit 2 marks it as a premultiplied colour. A key can therefore
			// be counted once in each set, and a missing key reads as 0, meaning unseen.
			colourSet.setKeyNotFoundValue(0);
			int uniqueStraight = 0;
			int uniquePremul = 0;
			final Tex composite = canvas.compositor.getComposite(1, false);
			// The buffer is sized at four bytes per pixel, which matches the four reads per loop
			// iteration below.
			final ByteBuffer bb = ByteBuffer.allocate(width*height*4);
			composite.getImage(bb);
			int ix = 0;
			while (bb.hasRemaining()) {
				final int r = bb.get() & 0xFF;
				final int g = bb.get() & 0xFF;
				final int b = bb.get() & 0xFF;
				final int a = bb.get() & 0xFF;
				
				// The colour is packed with red in the low byte and alpha in the high byte, giving
				// one int key per colour.
				final int straight = r | g<<8 | b<<16 | a<<24;
				int mask = colourSet.get(straight);
				if ((mask & 1)==0) {
					colourSet.put(straight, mask | 1);
					uniqueStraight++;
				}
				// Integer division truncates the result. For example, r=200 and a=128 gives
				// 25600/255 = 100. Different straight colours with low alpha can therefore
				// collapse to one premultiplied key.
				final int premul = r * a / 255
					| (g * a / 255) << 8
					| (b * a / 255) << 16
					| a << 24;

				mask = colourSet.get(premul);
				if ((mask & 2)==0) {
					colourSet.put(premul, mask | 2);
					uniquePremul++;
				}

				// Fully transparent pixels are left out of the colour histograms, but they are
				// still counted in alpha below.
				if (a>0) {
					// Pixel coordinates come from the running index. With width 10, ix 23 becomes
					// x=3, y=2.
					if (a<255 && firstTranslucent==null) firstTranslucent = new Point(ix%width, ix/width);
					histograms[0][r]++;
					if (histograms[0][r]>histmax_rgb[0]) histmax_rgb[0] = histograms[0][r];
					histograms[1][g]++;
					if (histograms[1][g]>histmax_rgb[0]) histmax_rgb[0] = histograms[1][g];
					histograms[2][b]++;
					if (histograms[2][b]>histmax_rgb[0]) histmax_rgb[0] = histograms[2][b];
				}
				histograms[3][a]++;
				if (histograms[3][a]>histmax_a[0]) histmax_a[0] = histograms[3][a];

				if (firstC==null && (r!=g || g!=b)) firstC = new Point(ix%width, ix/width);
				if (firstA==null && a!=255) firstA = new Point(ix%width, ix/width);
				ix++;
			}


			// Build GUI
			final HVBox vbox = new HVBox(root);
			vbox.bgColor = skin().color("WINDOW_BG");
			vbox.setInsets(16, 16);
			root.add(vbox);

			final HColor WINDOW_FG = skin().color("WINDOW_FG");
			HText description;

			// Textual information
			vbox.add(description = new HText(root, canvas.getName()+" ("+width+"x"+height+")"));
			description.fgColor = WINDOW_FG;
			vbox.add(description = new HText(root,
				firstC==null
					? "Grayscale image (no coloured pixels)"
					: "Colour image (first coloured pixel at: "+firstC.x+", "+firstC.y+")"));
			description.fgColor = WINDOW_FG;
			vbox.add(description = new HText(root,
				firstA==null
					? "No transparency"
					: firstTranslucent!=null
						? "Nonbinary transparency (first partially transparent pixel at: "
							+firstTranslucent.x+", "+firstTranslucent.y+")"
						: "Binary transparency (first transparent pixel at: "+firstA.x+", "+firstA.y+")"
			));
			description.fgColor = WINDOW_FG;
			vbox.add(description = new HText(root, firstA==null
				? uniquePremul+" unique pixels"
				: uniqueStraight+" unique pixels (straight alpha)"));
			description.fgColor = WINDOW_FG;
			if (firstA!=null) vbox.add(description = new HText(root, uniquePremul+" unique pixels (premultiplied alpha)"));
			// When firstA is null nothing was added above, so this line only re-sets the colour on
			// the previous text.
			description.fgColor = WINDOW_FG;

			// Graphical information
			final Dimension HDIM = new Dimension(353, 353);
			final HColor[] HCOL = {() -> Color.RED, () -> Color.GREEN, () -> Color.BLUE, () -> Color.BLACK};
			final int divRGB = histmax_rgb[0];
			final int divA = histmax_a[0];
			vbox.add(new HComponent(root) {
				@Override
				public void paint(HGraphics g) {
					// Oblique frame around the stacked histograms
					g.setBlendMode(0.25f);
					g.setColor(HCOL[3]);
					// The loop body runs twice, for offsets 0 and 256, drawing the near and far
					// edges of the frame.
					for (int i = 0; i<=256; i+=256) {
						g.drawLine(0, i+96, 96, i);
						g.drawLine(97, i, 351, i);
						g.drawLine(1, i+96, 255, i+96);
						g.drawLine(256, i+96, 352, i);
						g.drawLine(i, 97, i, 351);
						g.drawLine(i+96, 1, i+96, 255);
					}

					g.setBlendMode(0.5f);
					for (int i = 0; i<4; i++) {
						// Each histogram is shifted 32 pixels left and down from the previous one.
						// Red starts at (96, 256) and alpha ends at (0, 352).
						final int x0 = 96-32*i;
						final int y0 = 256+32*i;
						g.setColor(HCOL[i]);
						// Bars are scaled so the largest count reaches 256 pixels. A count of 50
						// against a maximum of 200 gives a bar 64 pixels tall.
						for (int x = 0; x<256; x++) g.drawLine(x0+x, y0, x0+x, y0-(int)Math.round(256.0*histograms[i][x]/(i==3 ? divA : divRGB)));
					}
				}
				@Override
				public Dimension getPreferredSize() { return HDIM; }
			});

			vbox.add(new HButton(root, "OK") {
				@Override
				protected boolean fire() {
					ColorAnalysisPopup.this.dispose();
					return true;
				}
			});
		}
	}




	Workspace workspace = require(owg.y4.gui.workspace.Workspace.class);
	CanvasManager canvasMan = require(CanvasManager.class);



	// ACTION PLUGIN


	@Override
	public RootMenu getActions() {
		// The menu is built lazily on the first call, and later calls return the same instance.
		if (root==null) {
			root = new RootMenu();
			new Action(root.color, "Analyse Colours")
				.order(1111)
				.description("Get information about the colours in the image")
				.enablement(() -> canvasMan.ensureCanvasOpenAndNoDialog())
				.action(() -> workspace.setPopup(new ColorAnalysisPopup(canvasMan.getSelectedCanvas())));
		}
		return root;
	}
	RootMenu root;



	// GUI PLUGIN


	@Override public void resetLayout() {}
}
