/*
 * Runs a Dijkstra-style shortest-path search from one seed over a grid of (width+1) by (height+1)
 * points, and records for each reached point the neighbor it was reached from. The constructor
 * picks the per-step cost. Static gradient costs are used when there are no paths or training is
 * off. Otherwise costs come from histograms of the newest path points, blended with the static
 * term when fewer than trainingLength points exist. doSearch fills backPointers, and returns Void
 * so it fits the Future<Void> that terminateNow waits on or cancels. visit and terminateNow share
 * the object's lock with doSearch's back-pointer writes.
 */
package owg.y4.tool.select.intsci;

import static java.lang.Math.min;
import static owg.util.math.Clamp.clamp;
import static owg.util.math.Clamp.clampH;
import static owg.util.rethrow.Rethrow.rethrow;

import java.awt.Point;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.Future;

/**
 * A search state manages the state of the search for a given start point<br>
 * This is append-only, and operations which modify the state are synchronized<br>
 * (should only be relevant to visit and terminateNow)
 */
public class SearchState {
	public final IntSci context;
	/**
	 * Held weakly, so this state does not stop the earlier one from being garbage-collected.
	 */
	public final Reference<SearchState> previous;

	/**
	 * Points already taken from active. Their cost is final and they are never relaxed again. Set
	 * to null after a full search.
	 */
	private boolean[][] processed;
	/**
	 * Accumulated cost from the seed. Every entry starts at 0, and this array is also the ordering
	 * key of active.
	 */
	private double[][] totalCost;
	/**
	 * The neighbor each point was last reached from. It stays null for the seed and for points not
	 * yet reached, and survives a full search so visit can use it.
	 */
	private Point[][] backPointers;
	/**
	 * Set by terminateNow. doSearch returns as soon as it writes this point's back pointer.
	 */
	private Point target = null;

	/**
	 * Per-channel tables of 256 bins each, for samples on the minus side (histIn) and the plus
	 * side (histOut) of the gradient orthogonal. Values run from 0 (common in training) up to the
	 * training weight.
	 */
	private float[][] histIn;
	private float[][] histOut;
	/**
	 * Table of 512 bins, indexed by round(511 × gradient magnitude).
	 */
	private float[] histogramG;
	/**
	 * Count of training points found by gradHistogram. colorHistogram reads it, so gradHistogram
	 * must run first.
	 */
	private int histogramN;
	/**
	 * Set to 1 − found/trainingLength. It weights the static gradient term in the hybrid costs.
	 */
	private float invHistogramWeight;
	private IntSci.CostFunction cost;
	/**
	 * The frontier, ordered by totalCost. Because the comparator reads that array, a point's cost
	 * must not change while the point is in the set.
	 */
	private TreeSet<Point> active;

	public SearchState(final IntSci intSci, final Point seed, final SearchState lastState) {
		this.context = intSci;

		// one extra row and column, so grid coordinates up to width and height are valid

		this.processed = new boolean[context.height + 1][context.width + 1];
		this.totalCost = new double[context.height + 1][context.width + 1];
		this.backPointers = new Point[context.height + 1][context.width + 1];
		this.active = new TreeSet<>(new Comparator<Point>() {
			@Override
			public int compare(final Point o1, final Point o2) {
				// Ties go to the larger x, then the larger y. Points with equal coordinates always
				// compare 0, so the set treats them as one element and contains/remove work by
				// coordinates.
				if(o1 == o2) return 0;
				// order by: cost, then x and y as tie breakers
				final int r = Double.compare(totalCost[o1.y][o1.x], totalCost[o2.y][o2.x]);
				if(r != 0) {
					return r;
				}
				if(o1.x != o2.x) {
					return o2.x - o1.x;
				}
				return o2.y - o1.y;
			}
		});
		// The seed starts as the only frontier point. Its cost stays 0 and its back pointer stays
		// null.
		this.active.add(seed);
		this.histogramN = 0;
		this.previous = new WeakReference<>(lastState);

		if(context.paths.isEmpty() || !context.training) {
			this.invHistogramWeight = 1;
			this.histogramG = null;
			this.histIn = null;
			this.histOut = null;
			cost = context.neighborhood == Neighborhood.FOUR ? this::staticCost4 : this::staticCost8;
		} else {
			// gradHistogram runs first because it sets histogramN and invHistogramWeight, which
			// the colour tables and the test below read.
			histogramG = gradHistogram();
			histIn = colorHistogram(-1);
			histOut = colorHistogram(1);
			// The weight is 0 only when all trainingLength points were found. For example, 200 of
			// 200 gives dynamic costs, while 150 of 200 gives 0.25 and hybrid costs.
			if(invHistogramWeight == 0) {
				cost = context.neighborhood == Neighborhood.FOUR ? this::dynamicCost4 : this::dynamicCost8;
			} else {
				cost = context.neighborhood == Neighborhood.FOUR ? this::hybridCost4 : this::hybridCost8;
			}
		}
	}

	public Void doSearch() throws InterruptedException {
		// active is null after a completed search, so a repeat call returns at once.
		if(this.active == null) return null;
		while(!this.active.isEmpty()) {

			// Lets cancel(true) in terminateNow stop the loop. interrupted() also clears the flag.
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}

			// The cheapest frontier point. Its accumulated cost is final from here on.
			final Point q = this.active.pollFirst();
			processed[q.y][q.x] = true;

			for(int i = 0; i < context.neighborhood.D.length; i++) {
				final Point r = new Point(q.x + context.neighborhood.X[i], q.y + context.neighborhood.Y[i]);
				// Bounds include width and height, matching the extra row and column.
				if(r.x < 0 || r.y < 0 || r.x > context.width || r.y > context.height) continue;

				if(!processed[r.y][r.x]) {
					// NOTE: totalCost[y][x] = accumulated cost to reach grid point [y,x].
					final double tmpCost = totalCost[q.y][q.x] + cost.cost(q, r, i);
					boolean containsR;
					// A cheaper route to a point in active must remove that point before its cost
					// changes, or the cost-ordered TreeSet could no longer find it. Unreached
					// points still hold 0, so they go to the contains check instead.
					if(tmpCost < totalCost[r.y][r.x]) {
						this.active.remove(r);
						containsR = false;
					} else {
						containsR = this.active.contains(r);
					}
					// A point already in active at an equal or lower cost is left unchanged.
					if(!containsR) {
						totalCost[r.y][r.x] = tmpCost;
						// The write and the target check share a lock with terminateNow.
						// terminateNow therefore either sees this back pointer already set, or
						// sets target before this check.
						synchronized(this) {
							backPointers[r.y][r.x] = q;
							// This early return leaves the work arrays allocated.
							if(r.equals(this.target)) return null;
						}
						this.active.add(r);
					}
				}
			}
		}
		// Frees the work data after a full search. backPointers is kept for visit.
		this.processed = null;
		this.totalCost = null;
		this.active = null;
		this.histogramG = null;
		this.histIn = null;
		this.histOut = null;
		return null;
	}

	/**
	 * Cost of stepping onto b: zero-crossing cost, plus the cheaper side's colour cost at each of
	 * two offsets along b's gradient orthogonal, plus the trained gradient cost.
	 * gradientOrthogonals holds x,y pairs per grid point with row stride width+1, while hsva uses
	 * stride width and 4 bytes per pixel.
	 */
	protected double dynamicCost4(final Point a, final Point b, final int dirIndex) {
		final int oi = (b.y * (context.width + 1) + b.x) * 2;
		final float orthX = context.gradientOrthogonals[oi];
		final float orthY = context.gradientOrthogonals[oi + 1];

		// For example, b=(10,5), orth=(1,0) and colorOffset0=1.5 give floor(8.5)=8 for the inside
		// sample and floor(11.5)=11 for the outside one.
		final int i0X = clampH((int) Math.floor(b.x - context.colorOffset0 * orthX), 0, context.width);
		final int i0Y = clampH((int) Math.floor(b.y - context.colorOffset0 * orthY), 0, context.height);
		final int i0 = (i0Y * context.width + i0X) * 4;
		final int o0X = clampH((int) Math.floor(b.x + context.colorOffset0 * orthX), 0, context.width);
		final int o0Y = clampH((int) Math.floor(b.y + context.colorOffset0 * orthY), 0, context.height);
		final int o0 = (o0Y * context.width + o0X) * 4;

		final int i1X = clampH((int) Math.floor(b.x - context.colorOffset1 * orthX), 0, context.width);
		final int i1Y = clampH((int) Math.floor(b.y - context.colorOffset1 * orthY), 0, context.height);
		final int i1 = (i1Y * context.width + i1X) * 4;
		final int o1X = clampH((int) Math.floor(b.x + context.colorOffset1 * orthX), 0, context.width);
		final int o1Y = clampH((int) Math.floor(b.y + context.colorOffset1 * orthY), 0, context.height);
		final int o1 = (o1Y * context.width + o1X) * 4;

		// For example, magnitude 0.5 gives round(255.5)=256.
		final int grad = Math.round(511f * context.gradientMagnitude[b.y * (context.width + 1) + b.x]);

		// A sample whose fourth byte is 0 costs 1. & 0xff turns each byte into a bin index from 0
		// to 255.
		return context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ min(
				context.hsva[i0 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i0] & 0xff], histIn[1][context.hsva[i0 + 1] & 0xff], histIn[2][context.hsva[i0 + 2] & 0xff])
				, context.hsva[o0 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o0] & 0xff], histOut[1][context.hsva[o0 + 1] & 0xff], histOut[2][context.hsva[o0 + 2] & 0xff])
				)
			+ min(
				context.hsva[i1 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i1] & 0xff], histIn[1][context.hsva[i1 + 1] & 0xff], histIn[2][context.hsva[i1 + 2] & 0xff])
				, context.hsva[o1 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o1] & 0xff], histOut[1][context.hsva[o1 + 1] & 0xff], histOut[2][context.hsva[o1 + 2] & 0xff])
				)
			+ histogramG[grad];
	}

	/**
	 * Same as dynamicCost4, plus the direction cost for dirIndex, with the gradient term scaled by
	 * D[dirIndex].
	 */
	protected double dynamicCost8(final Point a, final Point b, final int dirIndex) {
		final int oi = (b.y * (context.width + 1) + b.x) * 2;
		final float orthX = context.gradientOrthogonals[oi];
		final float orthY = context.gradientOrthogonals[oi + 1];

		final int i0X = clampH((int) Math.floor(b.x - context.colorOffset0 * orthX), 0, context.width);
		final int i0Y = clampH((int) Math.floor(b.y - context.colorOffset0 * orthY), 0, context.height);
		final int i0 = (i0Y * context.width + i0X) * 4;
		final int o0X = clampH((int) Math.floor(b.x + context.colorOffset0 * orthX), 0, context.width);
		final int o0Y = clampH((int) Math.floor(b.y + context.colorOffset0 * orthY), 0, context.height);
		final int o0 = (o0Y * context.width + o0X) * 4;

		final int i1X = clampH((int) Math.floor(b.x - context.colorOffset1 * orthX), 0, context.width);
		final int i1Y = clampH((int) Math.floor(b.y - context.colorOffset1 * orthY), 0, context.height);
		final int i1 = (i1Y * context.width + i1X) * 4;
		final int o1X = clampH((int) Math.floor(b.x + context.colorOffset1 * orthX), 0, context.width);
		final int o1Y = clampH((int) Math.floor(b.y + context.colorOffset1 * orthY), 0, context.height);
		final int o1 = (o1Y * context.width + o1X) * 4;

		final int grad = Math.round(511f * context.gradientMagnitude[b.y * (context.width + 1) + b.x]);

		return context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ context.gradientDirectionCost[dirIndex][b.y * (context.width + 1) + b.x]
			+ min(
				context.hsva[i0 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i0] & 0xff], histIn[1][context.hsva[i0 + 1] & 0xff], histIn[2][context.hsva[i0 + 2] & 0xff])
				, context.hsva[o0 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o0] & 0xff], histOut[1][context.hsva[o0 + 1] & 0xff], histOut[2][context.hsva[o0 + 2] & 0xff])
				)
			+ min(
				context.hsva[i1 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i1] & 0xff], histIn[1][context.hsva[i1 + 1] & 0xff], histIn[2][context.hsva[i1 + 2] & 0xff])
				, context.hsva[o1 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o1] & 0xff], histOut[1][context.hsva[o1 + 1] & 0xff], histOut[2][context.hsva[o1 + 2] & 0xff])
				)
			+ context.neighborhood.D[dirIndex] * histogramG[grad];
	}

	/**
	 * Like dynamicCost4, but the near-offset pair counts half. The gradient term adds
	 * invHistogramWeight × (1 − magnitude). For example, weight 0.25 and magnitude 0.8 add 0.05 to
	 * histogramG[grad].
	 */
	protected double hybridCost4(final Point a, final Point b, final int dirIndex) {
		final int oi = (b.y * (context.width + 1) + b.x) * 2;
		final float orthX = context.gradientOrthogonals[oi];
		final float orthY = context.gradientOrthogonals[oi + 1];

		final int i0X = clampH((int) Math.floor(b.x - context.colorOffset0 * orthX), 0, context.width);
		final int i0Y = clampH((int) Math.floor(b.y - context.colorOffset0 * orthY), 0, context.height);
		final int i0 = (i0Y * context.width + i0X) * 4;
		final int o0X = clampH((int) Math.floor(b.x + context.colorOffset0 * orthX), 0, context.width);
		final int o0Y = clampH((int) Math.floor(b.y + context.colorOffset0 * orthY), 0, context.height);
		final int o0 = (o0Y * context.width + o0X) * 4;

		final int i1X = clampH((int) Math.floor(b.x - context.colorOffset1 * orthX), 0, context.width);
		final int i1Y = clampH((int) Math.floor(b.y - context.colorOffset1 * orthY), 0, context.height);
		final int i1 = (i1Y * context.width + i1X) * 4;
		final int o1X = clampH((int) Math.floor(b.x + context.colorOffset1 * orthX), 0, context.width);
		final int o1Y = clampH((int) Math.floor(b.y + context.colorOffset1 * orthY), 0, context.height);
		final int o1 = (o1Y * context.width + o1X) * 4;

		final int grad = Math.round(511f * context.gradientMagnitude[b.y * (context.width + 1) + b.x]);

		return context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ Math.min(
				context.hsva[i0 + 3] == 0 ? .5 : .5 * mean(histIn[0][context.hsva[i0] & 0xff], histIn[1][context.hsva[i0 + 1] & 0xff], histIn[2][context.hsva[i0 + 2] & 0xff])
				, context.hsva[o0 + 3] == 0 ? .5 : .5 * mean(histOut[0][context.hsva[o0] & 0xff], histOut[1][context.hsva[o0 + 1] & 0xff], histOut[2][context.hsva[o0 + 2] & 0xff])
				)
			+ Math.min(
				context.hsva[i1 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i1] & 0xff], histIn[1][context.hsva[i1 + 1] & 0xff], histIn[2][context.hsva[i1 + 2] & 0xff])
				, context.hsva[o1 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o1] & 0xff], histOut[1][context.hsva[o1 + 1] & 0xff], histOut[2][context.hsva[o1 + 2] & 0xff])
				)
			+ (histogramG[grad] + invHistogramWeight
				* (1 - context.gradientMagnitude[b.y * (context.width + 1) + b.x]));
	}

	/**
	 * Like hybridCost4, but both offset pairs count fully, the direction cost is added, and the
	 * blended gradient term is scaled by D[dirIndex].
	 */
	protected double hybridCost8(final Point a, final Point b, final int dirIndex) {
		final int oi = (b.y * (context.width + 1) + b.x) * 2;
		final float orthX = context.gradientOrthogonals[oi];
		final float orthY = context.gradientOrthogonals[oi + 1];

		final int i0X = clampH((int) Math.floor(b.x - context.colorOffset0 * orthX), 0, context.width);
		final int i0Y = clampH((int) Math.floor(b.y - context.colorOffset0 * orthY), 0, context.height);
		final int i0 = (i0Y * context.width + i0X) * 4;
		final int o0X = clampH((int) Math.floor(b.x + context.colorOffset0 * orthX), 0, context.width);
		final int o0Y = clampH((int) Math.floor(b.y + context.colorOffset0 * orthY), 0, context.height);
		final int o0 = (o0Y * context.width + o0X) * 4;

		final int i1X = clampH((int) Math.floor(b.x - context.colorOffset1 * orthX), 0, context.width);
		final int i1Y = clampH((int) Math.floor(b.y - context.colorOffset1 * orthY), 0, context.height);
		final int i1 = (i1Y * context.width + i1X) * 4;
		final int o1X = clampH((int) Math.floor(b.x + context.colorOffset1 * orthX), 0, context.width);
		final int o1Y = clampH((int) Math.floor(b.y + context.colorOffset1 * orthY), 0, context.height);
		final int o1 = (o1Y * context.width + o1X) * 4;

		final int grad = Math.round(511f * context.gradientMagnitude[b.y * (context.width + 1) + b.x]);

		return context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ context.gradientDirectionCost[dirIndex][b.y * (context.width + 1) + b.x]
			+ min(
				context.hsva[i0 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i0] & 0xff], histIn[1][context.hsva[i0 + 1] & 0xff], histIn[2][context.hsva[i0 + 2] & 0xff])
				, context.hsva[o0 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o0] & 0xff], histOut[1][context.hsva[o0 + 1] & 0xff], histOut[2][context.hsva[o0 + 2] & 0xff])
				)
			+ min(
				context.hsva[i1 + 3] == 0 ? 1 : mean(histIn[0][context.hsva[i1] & 0xff], histIn[1][context.hsva[i1 + 1] & 0xff], histIn[2][context.hsva[i1 + 2] & 0xff])
				, context.hsva[o1 + 3] == 0 ? 1 : mean(histOut[0][context.hsva[o1] & 0xff], histOut[1][context.hsva[o1 + 1] & 0xff], histOut[2][context.hsva[o1 + 2] & 0xff])
				)
			+ context.neighborhood.D[dirIndex] * (histogramG[grad] + invHistogramWeight
				* (1 - context.gradientMagnitude[b.y * (context.width + 1) + b.x]));
	}

	/**
	 * The weights sum to 1, so the result stays between the smallest and largest input.
	 */
	protected static float mean(final float h, final float s, final float v) {
		return .3f * h + .3f * s + .4f * v;
	}

	/**
	 * For example, magnitude 0.9 gives zeroCrossingCost + 0.1.
	 */
	protected double staticCost4(final Point a, final Point b, final int dirIndex) {
		// a: boundary pixel
		// b: neighbor of a (either in N4 or N8 neighborhood)

		final double r = context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ 1 * (1f - context.gradientMagnitude[b.y * (context.width + 1) + b.x]);
		return r;
	}

	/**
	 * Adds the direction cost, and scales the gradient term by D[dirIndex].
	 */
	protected double staticCost8(final Point a, final Point b, final int dirIndex) {
		// a: boundary pixel
		// b: neighbor of a (either in N4 or N8 neighborhood)

		final double r = context.zeroCrossingCost[b.y * (context.width + 1) + b.x]
			+ context.gradientDirectionCost[dirIndex][b.y * (context.width + 1) + b.x]
			+ context.neighborhood.D[dirIndex] * 1.0 * (1f - context.gradientMagnitude[b.y * (context.width + 1) + b.x]);
		return r;
	}

	/**
	 * dir −1 samples the side that dynamic and hybrid costs read from histIn, and +1 the histOut
	 * side.
	 */
	protected float[][] colorHistogram(final float dir) {
		final int LEN = 256;
		final float[][] r = new float[3][LEN];
		// Walks points newest first: the last path from its end, then earlier paths, skipping
		// empty ones. It stops after trainingLength points or when the paths run out.
		int pi = context.paths.size() - 1;
		Iterator<Point> it = context.paths.get(pi).descendingIterator();
		for(int i = 0; i < context.trainingLength; i++) {
			while(!it.hasNext()) {
				if(--pi < 0) break;
				it = context.paths.get(pi).descendingIterator();
			}
			if(!it.hasNext()) break;
			// For example, with trainingLength 100, i=0 weighs 1 and i=50 weighs 0.25.
			final float weight = (float) Math.pow(1 - (double) i / context.trainingLength, 2);
			final Point p = it.next();

			final int oi = (p.y * (context.width + 1) + p.x) * 2;
			final float orthX = context.gradientOrthogonals[oi];
			final float orthY = context.gradientOrthogonals[oi + 1];

			// For example, offsets 1.5 to 4 sample at 1.5, 2.5 and 3.5.
			for(float off = context.colorOffset0; off <= context.colorOffset1; off += 1) {
				final int sX = clampH((int) Math.floor(p.x + dir * off * orthX), 0, context.width);
				final int sY = clampH((int) Math.floor(p.y + dir * off * orthY), 0, context.height);
				final int hsvBase = (sY * context.width + sX) * 4;
				if(context.hsva[hsvBase + 3] == 0) {
					continue;
				}

				for(int j = 0; j < 3; j++) {
					final int value = context.hsva[hsvBase + j] & 0xff;
					r[j][value] += weight;
				}
			}
		}
		// normalize
		for(int j = 0; j < 3; j++) {
			float max = 0;
			// Eight passes; only the last pass's maximum is kept.
			for(int i = 0; i < 8; i++) {
				max = boxSmooth(r[j], LEN);
			}
			// The most frequent bin becomes 0 and an empty bin becomes hw, so fewer training
			// points lower every colour cost. A channel with no samples stays all 0.
			if(max > 0) {
				final float hw = (float) histogramN / context.trainingLength;
				for(int i = 0; i < LEN; i++) {
					r[j][i] = hw * (1 - clamp(r[j][i] / max, 0f, 1f));
				}
			}
		}
		return r;
	}

	/**
	 * Same newest-first walk as colorHistogram, but weights fall linearly, e.g. i=50 of 100 weighs
	 * 0.5. The table is smoothed 24 times.
	 */
	protected float[] gradHistogram() {
		final int LEN = 512;
		final float[] r = new float[LEN]; // bucket index is the gradient magnitude scaled by 511
		int pi = context.paths.size() - 1;
		Iterator<Point> it = context.paths.get(pi).descendingIterator();
		for(int i = 0; i < context.trainingLength; i++) {
			while(!it.hasNext()) {
				if(--pi < 0) break;
				it = context.paths.get(pi).descendingIterator();
			}
			if(!it.hasNext()) break;
			final Point p = it.next();
			histogramN++;
			// This assumes magnitudes from 0 to 1 for the 512 bins.
			final int grad = Math.round(context.gradientMagnitude[p.y * (context.width + 1) + p.x] * 511f);
			r[grad] += 1 - (float) i / context.trainingLength;
		}
		// smooth repeatedly, keeping the max value of the last pass
		float max = 0;
		for(int i = 0; i < 24; i++) {
			max = boxSmooth(r, LEN);
		}
		final float hw = (float) histogramN / context.trainingLength;
		// For example, 150 points found of 200 gives hw 0.75 and weight 0.25.
		invHistogramWeight = 1 - hw;
		// When max is 0 every bin is 0, and the table is returned unchanged.
		if(max > 0) {
			for(int i = 0; i < r.length; i++) {
				r[i] = hw * (1 - clamp(r[i] / max, 0f, 1f));
			}
			return r;
		}
		return r;
	}

	/**
	 * Edges count their own value twice and the total is preserved. lastValue keeps the
	 * pre-overwrite value, so each window reads unsmoothed neighbors. For example, [3,0,0] becomes
	 * [2,1,0] and returns 2.
	 */
	protected static float boxSmooth(final float[] histogram, final int length) {
		// simple moving average with window size 3, in place; returns the maximum smoothed value
		final int LEN = length;
		float sum = histogram[0] * 2;
		assert sum >= 0 : sum;
		float max = 0;
		float lastValue = histogram[0];
		for(int i = 0; i < LEN; i++) {
			// At the last bin the right neighbor repeats the bin itself.
			final int rt = i < LEN - 1 ? 1 : 0;
			sum += histogram[i + rt];
			final float v = sum / 3f;
			final float sub = lastValue;
			lastValue = histogram[i];
			histogram[i] = v;
			if(v > max) {
				max = v;
			}
			sum -= sub;
		}
		return max;
	}

	/**
	 * Calls visitor from pp back along the pointers to the seed, pp first. An unreached pp is
	 * visited alone. The lock keeps doSearch from changing pointers during the walk.
	 */
	public void visit(final PathVisitor visitor, Point pp) {
		synchronized(this) { // visit(...) and its iteration through backPointers [no writes]
			for(; pp != null; pp = this.backPointers[pp.y][pp.x]) {
				visitor.visit(pp);
			}
		}
	}

	public void terminateNow(final Future<Void> task, final Point target) {
		boolean incomplete;
		synchronized(this) {
			// Check and set happen under one lock with doSearch's pointer write.
			incomplete = this.backPointers[target.y][target.x] == null;
			if(incomplete) {
				this.target = target;
			}
		}
		if(incomplete) {
			try {
				// Waits for doSearch to return on reaching target. Any failure is passed to
				// rethrow. If target is the seed, its pointer is never set, so this waits for the
				// whole search.
				task.get(); // blocks here
			} catch(final Exception err) {
				rethrow(err);
			}
		} else {
			// Target already reached: the interrupt makes doSearch throw InterruptedException at
			// its next loop check.
			task.cancel(true);
		}
		this.target = null;
	}
}
