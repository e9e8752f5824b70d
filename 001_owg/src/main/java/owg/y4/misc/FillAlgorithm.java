package owg.y4.misc;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import owg.util.math.IntDiv;
import owg.util.rethrow.Rethrow;

/**
 * Fills a byte mask with the values returned by a pluggable test function (see {@link #createTestFunction()}). Offers a fill over the whole rectangle, split into horizontal bands, and a concurrent tile-based flood fill.
 */
@SuppressWarnings("all")
public abstract class FillAlgorithm {
	/**
	 * The function that actually tests the source image and returns either zero for a failed test, or a nonzero fill value for a successful test.
	 */
	public static interface TestFunction {
		/**
		 * @param x
		 *     The X coordinate in absolute source image coordinates.
		 * @param y
		 *     The Y coordinate in absolute source image coordinates.
		 * @return
		 *     Zero for a failed test, nonzero for a successful test.
		 */
		public byte test(int x, int y);
	}
	
	/**
	 * Result of one flood-fill tile task. The bounding box is inclusive: mx1m1 and my1m1 are the
	 * last covered coordinates, not exclusive ends. The marks are fills that fall in neighbouring
	 * tiles, which the caller applies.
	 */
	protected static class Marks {
		public int mx0, my0, mx1m1, my1m1;
		public final ArrayList<Mark> marks = new ArrayList<>(2048);
		
		/**
		 * The box is seeded with the start point, so merging results can never shrink the region
		 * below it.
		 */
		public Marks(int centerX, int centerY) {
			this.mx0 = centerX;
			this.my0 = centerY;
			this.mx1m1 = centerX;
			this.my1m1 = centerY;
		}
	}
	
	protected static class Mark {
		public final Point tile;
		public final int x, y;
		public final byte fill;
		
		public Mark(Point tile, int x, int y, byte fill) {
			this.tile = tile;
			this.x = x;
			this.y = y;
			this.fill = fill;
		}
	}
	
	/**
	 * Chunked queue of pixels waiting to be expanded. Once CAPACITY entries are used, a new chunk
	 * is chained through next, so growing never copies arrays.
	 */
	protected static class CandidateBuffer {
		public static final int CAPACITY = 2048 * 4;
		
		int length = 0;
		int[]
			candidateX = new int[CAPACITY],
			candidateY = new int[CAPACITY];
		
		public CandidateBuffer next;
		
		public CandidateBuffer add(int x, int y) {
			if (length >= CAPACITY) {
				if (next == null) next = new CandidateBuffer();
				
				return next.add(x, y);
			} else {
				candidateX[length] = x;
				candidateY[length] = y;
				
				//return the buffer that was written to, so the caller can keep track of the tail of the chain
				++length;
				return this;
			}
		}
	}
	
	/**
	 * Pending work for one tile, identified by its grid position.
	 */
	protected static class Tile {
		public final Point tile;
			
		public CandidateBuffer candidates = new CandidateBuffer();
		public Future<Marks> nextMarks = null;
		
		public Tile(Point tile) {
			this.tile = tile;
		}
	}
	
	protected abstract TestFunction createTestFunction();
	protected abstract void position(int x, int y);
	
	/**
	 * Fills every pixel of the rectangle that passes the test. Each concurrent thread works on an area whose height equals the height of the supplied rectangle, divided by the number of threads.
	 * 
	 * @param subRect
	 *     The portion of the full region to fill, whose origin is the top left corner of the mask.
	 * @param filled
	 *     The pixel array representing the chunk, with its top-left corresponding to the top-left of {@code subRect}. Array positions are considered empty when equal to zero, and considered filled when nonzero. The fill value of a corresponding test triggering a fill is placed into the mask.
	 * @param x
	 *     The starting X coordinate in absolute mask coordinates.
	 * @param y
	 *     The starting Y coordinate in absolute mask coordinates.
	 * @return
	 *     The filled destination rectangle.
	 */
	public Rectangle globalFill(Rectangle subRect, byte[] filled, int x, int y) {
		//ensure the starting point is actually inside the dest rect
		if (x < subRect.x || y < subRect.y || x >= subRect.x+subRect.width || y >= subRect.y+subRect.height) return null;
		
		//the running record of the full filled region
		int rx0 = x, ry0 = y, rx1 = x+1, ry1 = y+1;
		
		//bookkeeping and initialization
		position(x, y);
		
		// Capped by the height so every band gets at least one row. A zero-height rect is already
		// rejected above, so this is at least 1.
		int cores = Math.min(subRect.height, Runtime.getRuntime().availableProcessors());
		ExecutorService executor = Executors.newFixedThreadPool(cores);
		Future<Rectangle>[] modified = new Future[cores];
		
		//running buffers
		Rectangle subRectF = subRect;
		
		// Band edges come from integer division. With height 10 and 4 bands, the rows are 0-2,
		// 2-5, 5-7 and 7-10, each upper bound exclusive.
		for (int c = 0, yNaught = subRect.y; c < cores; yNaught = subRect.y + (++c) * subRect.height / cores) {
			final int
				y0 = yNaught,
				y1 = subRect.y + (c + 1) * subRect.height / cores;
			
			// Bands cover disjoint rows, so tasks never write the same element of filled.
			modified[c] = executor.submit(() -> {
				int
					mx0 = x, my0 = y, mx1m1 = x, my1m1 = y;
				// Each task creates its own test function, so none is shared between threads.
				TestFunction test = createTestFunction();
				
				for (int sy = y0; sy < y1; ++sy) {
					int
						dyBase = (sy - subRectF.y) * subRectF.width;
					
					for (int
						sx = subRectF.x,
						dx = 0;
						dx < subRectF.width;
						
						++dx,
						++sx
					) {
						byte fill = test.test(sx, sy);
						
						if (fill == 0) continue;
						
						if (sx < mx0) mx0 = sx;
						if (sy < my0) my0 = sy;
						if (sx > mx1m1) mx1m1 = sx;
						if (sy > my1m1) my1m1 = sy;
						
						filled[dyBase + dx] = fill;
					}
				}
				
				return new Rectangle(mx0, my0, mx1m1 + 1 - mx0, my1m1 + 1 - my0);
			});
		}
		
		// Results are collected in band order. get blocks until that band is done.
		for (int c = 0; c < cores; ++c) {
			//_do_ something with the results
			try {
				Rectangle r = modified[c].get();
				
				if (r.x < rx0) rx0 = r.x;
				if (r.y < ry0) ry0 = r.y;
				
				rx1 = Math.max(rx1, r.x + r.width);
				ry1 = Math.max(ry1, r.y + r.height);
			} catch (ExecutionException | InterruptedException e) {
				executor.shutdown();
				Rethrow.rethrow(e);
			}
		}
		
		executor.shutdown();
		
		//return the real modified rect
		return new Rectangle(rx0, ry0, rx1 - rx0, ry1 - ry0);
	}
	
	/**
	 * Flood fills from the starting point, processing tiles of the rectangle concurrently.
	 * 
	 * @param subRect
	 *     The portion of the full region to fill, whose origin is the top left corner of the mask.
	 * @param filled
	 *     The pixel array representing the chunk, with its top-left corresponding to the top-left of {@code subRect}. Array positions are considered empty when equal to zero, and considered filled when nonzero. The fill value of a corresponding test triggering a fill is placed into the mask.
	 * @param x
	 *     The starting X coordinate in absolute mask coordinates.
	 * @param y
	 *     The starting Y coordinate in absolute mask coordinates.
	 * @return
	 *     The floodfilled destination rectangle, or null if the starting point is outside the rectangle or fails the test.
	 */
	public Rectangle floodFill(Rectangle subRect, byte[] filled, int x, int y) {
		//ensure the starting point is actually inside the dest rect
		if (x < subRect.x || y < subRect.y || x >= subRect.x+subRect.width || y >= subRect.y+subRect.height) return null;
		
		//the running record of the full filled region
		int rx0 = x, ry0 = y, rx1m1 = x, ry1m1 = y;
		
		//bookkeeping and initialization
		position(x, y);
		
		//number of tiles along each axis, so that no tile is wider or taller than 512 pixels
		int
			tileW = IntDiv.ceilDiv(subRect.width, 512),
			tileH = IntDiv.ceilDiv(subRect.height, 512);
		
		ArrayList<Tile> unprocessed = new ArrayList<>();
		
		Tile startTile = new Tile(new Point(
			(x - subRect.x) * tileW / subRect.width,
			(y - subRect.y) * tileH / subRect.height
		));
		
		// The start is tested before any pool exists, so a failing start returns without creating
		// threads.
		byte startFill = createTestFunction().test(x, y);
		
		if (startFill == 0) return null;
		
		// The start is marked before it is queued, so no neighbour re-adds it.
		filled[(y - subRect.y) * subRect.width + x - subRect.x] = startFill;
		
		startTile.candidates.add(x, y);
		
		unprocessed.add(startTile);
		
		int
			maxThreads = tileW * tileH;
		
		ExecutorService executor = Executors.newFixedThreadPool(Math.min(maxThreads, Runtime.getRuntime().availableProcessors()));
		
		//running buffers
		Rectangle
			subRectF = subRect;
		
		while (!unprocessed.isEmpty()) {
			// Each round submits every pending tile, then waits for all of them before the next
			// round. Two tasks therefore never work on the same tile at once.
			for (Tile t : unprocessed) {
				final Tile tile = t;
				
				tile.nextMarks = executor.submit(new Callable<Marks>() { @Override
				public Marks call() throws Exception {
					// Inclusive tile bounds relative to subRect. With width 1000 and tileW 2, tile
					// 0 spans 0..499 and tile 1 spans 500..999.
					int
						dx0 = tile.tile.x * subRectF.width / tileW,
						dy0 = tile.tile.y * subRectF.height / tileH,
						dx1m1 = (tile.tile.x + 1) * subRectF.width / tileW - 1,
						dy1m1 = (tile.tile.y + 1) * subRectF.height / tileH - 1;
					
					Point
						left  = tile.tile.getLocation(),
						upper = tile.tile.getLocation(),
						right = tile.tile.getLocation(),
						lower = tile.tile.getLocation();
					
					left.translate(-1, 0);
					upper.translate(0, -1);
					right.translate(1, 0);
					lower.translate(0, 1);
					
					//a separate test function for each task
					TestFunction test = createTestFunction();
					Marks result = new Marks(x, y);
					
					//roll to the end of the list
					CandidateBuffer last = tile.candidates;
					
					while (last.next != null) last = last.next;
					
					// c.length is reread on every pass, so candidates appended to the chunk being
					// scanned are still visited. The loop ends when the chain is drained.
					while (tile.candidates != null) {
						//the current head of the candidate list
						CandidateBuffer c = tile.candidates;
						
						for (int i = 0; i < c.length; ++i) {
							int
								x1 = c.candidateX[i], y1 = c.candidateY[i],
								dx = c.candidateX[i] - subRectF.x, dy = c.candidateY[i] - subRectF.y;
							
							byte fill;
							
							// A task writes filled only inside its own tile. A neighbour across a
							// tile edge becomes a Mark that the main thread applies after the
							// round.
							if (
								dx > 0
								&& (fill = test.test(x1 - 1, y1)) != 0
							) {
								// dx <= dx0 means the left neighbour lies in the tile to the left.
								if (dx <= dx0) result.marks.add(new Mark(left, x1 - 1, y1, fill));
								else if (filled[dy * subRectF.width + dx - 1] == 0) {
									last = last.add(x1 - 1, y1);
									filled[dy * subRectF.width + dx - 1] = fill;
								}
								
								//update the bounding box
								if (x1 - 1 < result.mx0) result.mx0 = x1 - 1;
							}
							if (
								dy > 0
								&& (fill = test.test(x1, y1 - 1)) != 0
							) {
								if (dy <= dy0) result.marks.add(new Mark(upper, x1, y1 - 1, fill));
								else if (filled[(dy - 1) * subRectF.width + dx] == 0) {
									last = last.add(x1, y1 - 1);
									filled[(dy - 1) * subRectF.width + dx] = fill;
								}
								
								//update the bounding box
								if (y1 - 1 < result.my0) result.my0 = y1 - 1;
							}
							if (
								dx < subRectF.width - 1
								&& (fill = test.test(x1 + 1, y1)) != 0
							) {
								// dx >= dx1m1 means the right neighbour lies in the tile to the
								// right.
								if (dx >= dx1m1) result.marks.add(new Mark(right, x1 + 1, y1, fill));
								else if (filled[dy * subRectF.width + dx + 1] == 0) {
									last = last.add(x1 + 1, y1);
									filled[dy * subRectF.width + dx + 1] = fill;
								}
								
								//update the bounding box
								if (x1 + 1 > result.mx1m1) result.mx1m1 = x1 + 1;
							}
							if (
								dy < subRectF.height - 1
								&& (fill = test.test(x1, y1 + 1)) != 0
							) {
								if (dy >= dy1m1) result.marks.add(new Mark(lower, x1, y1 + 1, fill));
								else if (filled[(dy + 1) * subRectF.width + dx] == 0) {
									last = last.add(x1, y1 + 1);
									filled[(dy + 1) * subRectF.width + dx] = fill;
								}
								
								//update the bounding box
								if (y1 + 1 > result.my1m1) result.my1m1 = y1 + 1;
							}
						}
						
						//free the head
						tile.candidates = tile.candidates.next;
					}
					
					return result;
				}});
			}
			
			//construct the next iteration of the unprocessed tiles, then replace the original
			
			HashMap<Point, Tile>
				nextUnprocessed = new HashMap<>();
			
			// Marks are applied on this thread only, after every task of the round has finished.
			try {
				for (Tile t : unprocessed) {
					Marks nextMarks = t.nextMarks.get();
					
					if (nextMarks.mx0 < rx0) rx0 = nextMarks.mx0;
					if (nextMarks.my0 < ry0) ry0 = nextMarks.my0;
					if (nextMarks.mx1m1 > rx1m1) rx1m1 = nextMarks.mx1m1;
					if (nextMarks.my1m1 > ry1m1) ry1m1 = nextMarks.my1m1;
					
					for (Mark mark : nextMarks.marks) {
						//check the bit again before adding it, or the new destination will end up with a bunch of stuff you already traced
						if (filled[(mark.y - subRect.y) * subRect.width + mark.x - subRect.x] != 0) continue;

						// Marking before queueing means a pixel reported by several tiles is
						// queued only once.
						filled[(mark.y - subRect.y) * subRect.width + mark.x - subRect.x] = mark.fill;
						
						Tile tile = nextUnprocessed.get(mark.tile);
						
						if (tile == null) {
							tile = new Tile(mark.tile);
							
							nextUnprocessed.put(mark.tile, tile);
						}
						tile.candidates.add(mark.x, mark.y);
					}
				}
			} catch (ExecutionException | InterruptedException err) {
				executor.shutdown();
				Rethrow.rethrow(err);
			}
			
			//clear the unprocessed list, accumulate with new tiles
			unprocessed.clear();
			
			// The fill ends when a round produces no new pixel in any tile.
			if (nextUnprocessed.isEmpty()) break;
			
			unprocessed.addAll(nextUnprocessed.values());
		}
		
		executor.shutdown();
		
		//return the real modified rect
		return new Rectangle(rx0, ry0, rx1m1 + 1 - rx0, ry1m1 + 1 - ry0);
	}
}
