/*
 * Opens a Swing window over an image and drives an IntSci live-wire selection from the mouse. On
 * the event thread it loads the image, converts it to 4-byte ABGR and copies the raster bytes into
 * an array, then runs CPU preprocessing and builds IntSci with an eight-way neighborhood and a
 * cancellable pool. Mouse moves snap the pointer and call update; left clicks add a seed and right
 * clicks undo, and each change repaints. Nothing is traced until the first seed exists, because
 * moves are ignored while lastState is null.
 */
package owg.y4.tool.select.intsci;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import owg.util.math.MinMax;
import owg.util.mutablecells.MutableInteger;
import owg.y4.misc.CancellableThreadPoolExecutor;

public class IntSciTest {
	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeLater(() -> {
			try {
				final // TODO Custom fancy executor for small stuff with one core (??), one for big stuff
						CancellableThreadPoolExecutor exec = new CancellableThreadPoolExecutor(1,
								Math.max(1, Runtime.getRuntime().availableProcessors() - 1), 60000L);
				BufferedImage image = ImageIO.read(new File("jacob_sheep_perfect_specimen.jpg"));

				// Redrawing into a new image gives a raster with four bytes per pixel, which
				// matches the width*height*4 array filled below.
				if (image.getType() != BufferedImage.TYPE_4BYTE_ABGR) {
					BufferedImage tmp = image;
					image = new BufferedImage(tmp.getWidth(), tmp.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
					var g = image.createGraphics();
					g.drawImage(tmp, 0, 0, null);
					g.dispose();
					tmp.flush();
				}

				var rgba = new byte[image.getWidth() * image.getHeight() * 4];
				image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), rgba);

				long t0 = System.currentTimeMillis();
				// FIXME move GPU profiling to GPUImagePreprocessor OH GODDDDDDD THIS CLASS HIERARCHY.
				var images = new CPUImagePreprocessor(rgba, image.getWidth(), image.getHeight(), Neighborhood.EIGHT);
				final IntSci is = new IntSci(rgba, image.getWidth(), image.getHeight(), Neighborhood.EIGHT, exec,
						images);
				System.out.println("PREPROCESSING COMPLETED IN " + (System.currentTimeMillis() - t0));
				var f = new JFrame();
				f.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				BufferedImage shownImage = image;
				var panel = new JPanel() {
					public long lastPathTime = Long.MIN_VALUE;
					{
						addMouseMotionListener(new MouseAdapter() {
							@Override
							public void mouseMoved(MouseEvent e) {
								long time = System.currentTimeMillis();
								// Moves are throttled to one update per 16 ms: if the last one ran
								// at 1000, a move at 1010 is dropped and one at 1016 runs with dt
								// 16.
								if (time < lastPathTime + 16) {
									return;
								}
								// TODO Simple, ultimate magnetic lasso etc

								// TODO 0.25*height as max length etc

								// TODO cooling as function of the length that the completed path has the surrounding area of lead pipes.


								if (is.lastState != null) {
									final Point target = is.snap(e.getPoint());
									is.update(target, time - lastPathTime);
									repaint();
								}
								// The time is stored even before any seed exists, so the first
								// traced move does not get an unbounded dt.
								lastPathTime = time;
							}
						});
						addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e) {
								if (e.getButton() == MouseEvent.BUTTON1) {
									Point seed;
									// With control held, the seed is the auto candidate that
									// cooling proposed, which may be null and is then skipped.
									boolean auto = e.isControlDown();
									if (auto) {
										seed = is.liveWireState.autoCandidate;
									} else {
										seed = is.snap(e.getPoint());
									}
									if (seed != null) {
										is.addSeed(seed, auto, false);
										// Resetting the time makes the next move's dt count from
										// the click and holds off moves for 16 ms.
										lastPathTime = System.currentTimeMillis();
										repaint();
									}
								} else if (e.getButton() == MouseEvent.BUTTON3) {
									if (is.canUndo()) {
										is.undo();
										repaint();
									}
								}
							}
						});
					}

					@Override
					protected void paintComponent(Graphics g) {
						// TODO development test where paths are "Recalled" and the sources are lost
						g.drawImage(shownImage, 0, 0, null);
						for (DecoratedPoint s : is.seeds) {
							if (s.auto) {
								g.setColor(Color.BLUE);
							} else {
								g.setColor(Color.red);
							}
							// A 4x4 box drawn from one pixel up-left of the seed; auto seeds are
							// blue and manual seeds red.
							g.drawRect(Math.round(s.point.x - 1), Math.round(s.point.y - 1), 4, 4);

						}
						var ac = is.liveWireState.autoCandidate;
						if (ac != null) {
							// Alpha is the smaller of 1 and the redraw and time ratios, so the
							// candidate cross fades in as cooling nears the auto-seed thresholds:
							// redraw 9 of 18 and time 6 of 6 gives 0.5.
							float multiplier = MinMax.min(1f, (float)is.liveWireState.maxRedrawHistory / is.redrawThresholdHigh, (float)is.liveWireState.maxTimeHistory / is.timeThresholdHigh);
							g.setColor(new Color(0f, 0f, 1f, multiplier));
							g.drawRect(ac.x - 4, ac.y - 1, 8, 2);
							g.drawRect(ac.x - 1, ac.y - 4, 2, 8);
						}
						Point target = is.liveWireState.target;
						if (target != null) {
							g.setColor(Color.RED);
							g.drawRect(target.x - 4, target.y - 1, 8, 2);
							g.drawRect(target.x - 1, target.y - 4, 2, 8);
						}
						g.setColor(Color.BLACK);
						// XOR mode inverts image pixels under the path, and a line from a point to
						// itself sets one pixel.
						g.setXORMode(Color.WHITE);
						is.visitPaths((p) -> {
							g.drawLine( p.x, p.y,  p.x, p.y);
						});
						// TODO some sort of double-buffering corruption besterfuk.
						var state = is.lastState;
						if (state == null) {
							return;
						}
						assert target != null;
						// TODO SYNC for each path segment ==> WEIRD
						MutableInteger i = new MutableInteger(0);
						// The callback throws once it runs more times than there are grid nodes,
						// so an overlong chain ends painting instead of running on.
						final var threshold = (is.width + 1) * (is.height + 1);
						state.visit((pp) -> {
							g.drawLine(pp.x, pp.y, pp.x, pp.y);
							i.value++;
							if (i.value > threshold) {
								throw new RuntimeException();
							}
						}, target);
					}
				};
				panel.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
				f.add(panel);
				f.pack();
				f.setLocationRelativeTo(null);
				f.setVisible(true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}
}
