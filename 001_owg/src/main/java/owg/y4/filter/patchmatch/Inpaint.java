package owg.y4.filter.patchmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Fills a hole in an image with patches from the rest of it, coarse to fine (Wexler-style
 * completion with PatchMatch as the nearest-neighbour search).
 * <p>
 * A pyramid halves the image until the hole vanishes or the image gets too small; a coarse pixel
 * is known if any of its four children is, with their mean colour. At each level, every pixel
 * whose (2r+1)^2 patch touches the hole (a target) is matched to a source patch that lies fully
 * inside the image and outside the hole, by PatchMatch: propagation from the scan-order neighbours
 * and a random search in halving windows around the best match. Each hole pixel then becomes the
 * weighted mean of what the overlapping matched patches put there (weight exp(-d/2s^2), d the
 * mean squared patch difference and s^2 its 75th percentile), and matching and voting repeat a few
 * times. The next finer level starts from the upsampled result and matches.
 * <p>
 * The same input, radius, seed and finishLevel always give the same result: everything runs in
 * one thread in a fixed order with one seeded random generator. inpaint keeps its working state in
 * locals, so calls may overlap.
 */
public class Inpaint {

	/** Receives progress from the thread that runs {@link Inpaint#inpaint}. */
	public interface Callback {
		/** progressEstimate is the finished fraction (0..1) of the level being computed. */
		void levelProgress(int level, int levelCount, String message, double progressEstimate);
		/** The whole image of a finished level, packed ARGB, width x height (halved per level). */
		void levelComplete(int level, int levelCount, int[] argb, int width, int height);
	}

	protected final int[] argb;
	protected final int width, height;
	protected final boolean[] hole;

	/**
	 * @param argb packed 0xAARRGGBB pixels, row by row; not modified
	 * @param mask mask[y][x] is true where the image is to be filled
	 */
	public Inpaint(int[] argb, int width, int height, boolean[][] mask) {
		this.argb = argb;
		this.width = width;
		this.height = height;
		hole = new boolean[width * height];
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) hole[y * width + x] = mask[y][x];
	}

	/** One pyramid level; img holds known pixels, hole pixels are 0 until filled. */
	protected static class Level {
		final int w, h;
		final int[] img;
		final boolean[] hole;
		/** Number of hole pixels in the window [0,x) x [0,y), at y*(w+1)+x. */
		final int[] holeSum;
		Level(int w, int h, int[] img, boolean[] hole) {
			this.w = w;
			this.h = h;
			this.img = img;
			this.hole = hole;
			holeSum = new int[(w + 1) * (h + 1)];
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
				holeSum[(y + 1) * (w + 1) + x + 1] = (hole[y * w + x] ? 1 : 0) + holeSum[y * (w + 1) + x + 1] + holeSum[(y + 1) * (w + 1) + x] - holeSum[y * (w + 1) + x];
		}
		/** Hole pixels in the patch of radius r around (x,y), clipped to the image. */
		int holes(int x, int y, int r) {
			int x0 = Math.max(0, x - r), y0 = Math.max(0, y - r), x1 = Math.min(w, x + r + 1), y1 = Math.min(h, y + r + 1);
			return holeSum[y1 * (w + 1) + x1] - holeSum[y0 * (w + 1) + x1] - holeSum[y1 * (w + 1) + x0] + holeSum[y0 * (w + 1) + x0];
		}
		/** Whether the patch around (x,y) lies inside the image and has no hole pixel. */
		boolean validSource(int x, int y, int r) {
			return x >= r && y >= r && x < w - r && y < h - r && holes(x, y, r) == 0;
		}
		int[] validSources(int r) {
			int[] list = new int[w * h];
			int n = 0;
			for (int y = r; y < h - r; y++) for (int x = r; x < w - r; x++) if (holes(x, y, r) == 0) list[n++] = y * w + x;
			return Arrays.copyOf(list, n);
		}
		Level half() {
			int nw = (w + 1) / 2, nh = (h + 1) / 2;
			int[] img2 = new int[nw * nh];
			boolean[] hole2 = new boolean[nw * nh];
			for (int y = 0; y < nh; y++) for (int x = 0; x < nw; x++) {
				int n = 0, a = 0, r = 0, g = 0, b = 0;
				for (int yy = 2 * y; yy < Math.min(h, 2 * y + 2); yy++) for (int xx = 2 * x; xx < Math.min(w, 2 * x + 2); xx++) {
					if (hole[yy * w + xx]) continue;
					int c = img[yy * w + xx];
					a += c >>> 24; r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
					n++;
				}
				if (n == 0) hole2[y * nw + x] = true;
				else img2[y * nw + x] = pack((a + n / 2) / n, (r + n / 2) / n, (g + n / 2) / n, (b + n / 2) / n);
			}
			return new Level(nw, nh, img2, hole2);
		}
	}

	protected static int pack(int a, int r, int g, int b) {
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Fills the hole, from the coarsest level down to finishLevel (0 is full size).
	 * @param radius patch radius; patches are (2*radius+1)^2 pixels
	 * @param cb may be null
	 * @return the packed ARGB image of finishLevel, whose size is the full size halved finishLevel
	 * times (rounding up); finishLevel is clamped to the levels that exist
	 * @throws InterruptedException when the thread is interrupted
	 */
	public int[] inpaint(int radius, long seed, int finishLevel, Callback cb) throws InterruptedException {
		int r = Math.max(1, radius);
		Random rnd = new Random(seed);
		ArrayList<Level> levels = new ArrayList<>();
		levels.add(new Level(width, height, argb, hole));
		while (true) {
			Level c = levels.get(levels.size() - 1);
			if ((Math.min(c.w, c.h) + 1) / 2 < 2 * (2 * r + 1)) break;
			Level d = c.half();
			if (d.holes(0, 0, Math.max(d.w, d.h)) == 0 || d.validSources(r).length == 0) break;
			levels.add(d);
		}
		int n = levels.size();
		finishLevel = Math.max(0, Math.min(finishLevel, n - 1));
		int[] img = null, nnf = null;
		for (int l = n - 1; l >= finishLevel; l--) {
			Level prev = l == n - 1 ? null : levels.get(l + 1);
			int[][] res = solve(levels.get(l), prev, img, nnf, r, rnd, l, n, cb);
			img = res[0];
			nnf = res[1];
			if (cb != null) cb.levelComplete(l, n, img, levels.get(l).w, levels.get(l).h);
		}
		return img;
	}

	/** Returns the filled image and the match of every target (-1 elsewhere) of level L. */
	protected int[][] solve(Level L, Level prev, int[] prevImg, int[] prevNnf, int r, Random rnd, int l, int n, Callback cb) throws InterruptedException {
		int w = L.w, h = L.h;
		int[] img = L.img.clone();
		int[] nnf = new int[w * h];
		Arrays.fill(nnf, -1);
		if (prev == null) fillFromBorder(L, img);
		else for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
			if (L.hole[y * w + x]) img[y * w + x] = prevImg[(y / 2) * prev.w + x / 2];
		int[] valid = L.validSources(r);
		if (valid.length == 0) return new int[][] {img, nnf};

		int[] targets = new int[w * h];
		int tn = 0;
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (L.holes(x, y, r) > 0) targets[tn++] = y * w + x;
		targets = Arrays.copyOf(targets, tn);
		if (tn == 0) return new int[][] {img, nnf};

		// Initial matches: the coarser match scaled up, or a random source
		for (int p : targets) {
			int x = p % w, y = p / w, s = -1;
			if (prevNnf != null) {
				int q = prevNnf[(y / 2) * prev.w + x / 2];
				if (q >= 0) {
					int sx = Math.max(r, Math.min(w - 1 - r, 2 * (q % prev.w) + (x & 1)));
					int sy = Math.max(r, Math.min(h - 1 - r, 2 * (q / prev.w) + (y & 1)));
					if (L.validSource(sx, sy, r)) s = sy * w + sx;
				}
			}
			nnf[p] = s >= 0 ? s : valid[rnd.nextInt(valid.length)];
		}

		int[] dist = new int[w * h];
		int em = prev == null ? 6 : 3, pm = 2;
		String msg = "Filling " + w + "x" + h;
		for (int e = 0; e < em; e++) {
			for (int p : targets) dist[p] = dist(img, w, h, p % w, p / w, nnf[p] % w, nnf[p] / w, r, Integer.MAX_VALUE);
			for (int k = 0; k < pm; k++) {
				int dir = (k & 1) == 0 ? 1 : -1;
				for (int i = 0; i < tn; i++) {
					if ((i & 255) == 0 && Thread.interrupted()) throw new InterruptedException();
					int p = targets[dir > 0 ? i : tn - 1 - i];
					int x = p % w, y = p / w;
					// Propagation: the neighbour already visited in this pass, its match shifted back by one
					if (x - dir >= 0 && x - dir < w && nnf[p - dir] >= 0) tryMatch(L, img, nnf, dist, x, y, nnf[p - dir] % w + dir, nnf[p - dir] / w, r);
					if (y - dir >= 0 && y - dir < h && nnf[p - dir * w] >= 0) tryMatch(L, img, nnf, dist, x, y, nnf[p - dir * w] % w, nnf[p - dir * w] / w + dir, r);
					// Random search in windows halving around the best match
					for (int R = Math.max(w, h); R >= 1; R /= 2) {
						int bx = nnf[p] % w, by = nnf[p] / w;
						tryMatch(L, img, nnf, dist, x, y, bx + rnd.nextInt(2 * R + 1) - R, by + rnd.nextInt(2 * R + 1) - R, r);
					}
				}
				if (cb != null) cb.levelProgress(l, n, msg, (e * pm + k + 1) / (double) (em * pm));
			}
			vote(L, img, nnf, dist, targets, r);
		}
		return new int[][] {img, nnf};
	}

	/** Takes source (sx,sy) for target (x,y) if it is valid and closer than the current match. */
	protected static void tryMatch(Level L, int[] img, int[] nnf, int[] dist, int x, int y, int sx, int sy, int r) {
		int w = L.w, p = y * w + x;
		if (!L.validSource(sx, sy, r) || sy * w + sx == nnf[p]) return;
		int d = dist(img, w, L.h, x, y, sx, sy, r, dist[p]);
		if (d < dist[p]) {
			dist[p] = d;
			nnf[p] = sy * w + sx;
		}
	}

	/**
	 * Sum of squared ARGB differences between the patches at (px,py) and (sx,sy), over the offsets
	 * where the target patch is inside the image. Stops early once it reaches limit.
	 */
	protected static int dist(int[] img, int w, int h, int px, int py, int sx, int sy, int r, int limit) {
		int x0 = Math.max(-r, -px), x1 = Math.min(r, w - 1 - px), y0 = Math.max(-r, -py), y1 = Math.min(r, h - 1 - py);
		int d = 0;
		for (int dy = y0; dy <= y1; dy++) {
			int pi = (py + dy) * w + px, si = (sy + dy) * w + sx;
			for (int dx = x0; dx <= x1; dx++) {
				int a = img[pi + dx], b = img[si + dx];
				int da = (a >>> 24) - (b >>> 24), dr = ((a >> 16) & 255) - ((b >> 16) & 255), dg = ((a >> 8) & 255) - ((b >> 8) & 255), db = (a & 255) - (b & 255);
				d += da * da + dr * dr + dg * dg + db * db;
			}
			if (d >= limit) return d;
		}
		return d;
	}

	protected static int patchArea(int w, int h, int x, int y, int r) {
		return (Math.min(w - 1, x + r) - Math.max(0, x - r) + 1) * (Math.min(h - 1, y + r) - Math.max(0, y - r) + 1);
	}

	/** Sets each hole pixel to the weighted mean of the source pixels the overlapping matches map to it. */
	protected static void vote(Level L, int[] img, int[] nnf, int[] dist, int[] targets, int r) {
		int w = L.w, h = L.h;
		float[] m = new float[targets.length], wt = new float[w * h];
		for (int i = 0; i < targets.length; i++) m[i] = dist[targets[i]] / (float) patchArea(w, h, targets[i] % w, targets[i] / w, r);
		float[] sorted = m.clone();
		Arrays.sort(sorted);
		double s2 = Math.max(1, sorted[(int) (0.75 * (sorted.length - 1))]);
		for (int i = 0; i < targets.length; i++) wt[targets[i]] = (float) Math.exp(-m[i] / (2 * s2));
		// Source patches contain no hole pixel, so writing hole pixels in place changes no input
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			int q = y * w + x;
			if (!L.hole[q]) continue;
			double sw = 0, a = 0, rr = 0, g = 0, b = 0;
			for (int oy = -r; oy <= r; oy++) for (int ox = -r; ox <= r; ox++) {
				int px = x - ox, py = y - oy;
				if (px < 0 || py < 0 || px >= w || py >= h) continue;
				int p = py * w + px, c = img[nnf[p] + oy * w + ox];
				sw += wt[p];
				a += wt[p] * (c >>> 24); rr += wt[p] * ((c >> 16) & 255); g += wt[p] * ((c >> 8) & 255); b += wt[p] * (c & 255);
			}
			if (sw > 0) img[q] = pack((int) Math.round(a / sw), (int) Math.round(rr / sw), (int) Math.round(g / sw), (int) Math.round(b / sw));
		}
	}

	/** Starting fill of the coarsest level: the hole is filled inwards, each ring with the mean of its known 8-neighbours. */
	protected static void fillFromBorder(Level L, int[] img) {
		int w = L.w, h = L.h;
		boolean[] known = new boolean[w * h];
		int[] todo = new int[w * h], set = new int[w * h], val = new int[w * h];
		int tn = 0;
		for (int i = 0; i < w * h; i++) if (!(known[i] = !L.hole[i])) todo[tn++] = i;
		while (tn > 0) {
			int sn = 0, rest = 0;
			for (int i = 0; i < tn; i++) {
				int q = todo[i], x = q % w, y = q / w, n = 0, a = 0, r = 0, g = 0, b = 0;
				for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
					if (!known[yy * w + xx]) continue;
					int c = img[yy * w + xx];
					a += c >>> 24; r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
					n++;
				}
				if (n > 0) {
					set[sn] = q;
					val[sn++] = pack((a + n / 2) / n, (r + n / 2) / n, (g + n / 2) / n, (b + n / 2) / n);
				}
				else todo[rest++] = q;
			}
			if (sn == 0) return; // nothing known at all
			for (int i = 0; i < sn; i++) {
				img[set[i]] = val[i];
				known[set[i]] = true;
			}
			tn = rest;
		}
	}
}
