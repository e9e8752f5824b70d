package owg.y4.tool.select.intsci;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

import owg.util.math.Clamp;
import owg.util.math.Vec2D;

/**
 * Interactive scissors state over one image: the precomputed cost maps, the seeds placed so far,
 * the traced paths between them, and the live-wire search state.
 */
public class IntSci {
    /**
     * Rounded through float, so this holds the float nearest 1/sqrt(2) (about 0.7071068), not the
     * full double value.
     */
    public static final double INV_SQ = (float)(1.0/Math.sqrt(2.0));

    protected static final int GRADIENT_RES_M1 = 2*256 - 1;

    public final ExecutorService threadPool;
    public final byte[] rgba;
    public final byte[] hsva;
    public final int width;
    public final int height;

    // "Parameter weights"
    public static final byte WZ = 3; // zero crossing
    public static final float WD = 3.0f; // direction
    public static final float WG = 1.0f; // gradient magnitude

    protected interface CostFunction {
        double cost(Point from, Point to, int orientation);
    }

    // These can be functionalized.
    public boolean training = false; // TODO enable by default.
    public int trainingLength = 64; // TODO tweak this.
    public boolean cooling = true;
    /**
     * The low thresholds mark an automatic seed candidate and the high thresholds place it. Redraw
     * counts are capped at redrawThresholdHigh and stored in bytes, so it must stay at or below
     * 127.
     */
    public int redrawThresholdLow = 9;
    public int redrawThresholdHigh = 18;
    public int timeThresholdLow = 3; // 3 is good?
    public int timeThresholdHigh = 6;

    public final Neighborhood neighborhood;
    public int snapRadius = 3;
    public final byte[] zeroCrossingCost;
    public final float[] gradientMagnitude;
    public final float[] gradientOrthogonals;
    public final float[][] gradientDirectionCost;
    /**
     * Holds one path per seed after the first, because the first addSeed runs while lastState is
     * still null.
     */
    public ArrayList<LinkedList<Point>> paths = new ArrayList<>();
    public ArrayList<DecoratedPoint> seeds = new ArrayList<>();

    // The last node that we've already finished processing.
    // TODO figure out if we need null checks.
    public SearchState lastState = null;
    public final LiveWireState liveWireState;
    // TODO how to handle re-seeding at the moment of double? (RE-protocol!)

    public float colorOffset0 = 2.5f;
    public float colorOffset1 = 4.5f;

    /**
     * Every map is taken from the preprocessor before dispose(); the preprocessor is not used
     * after that.
     */
    public IntSci(byte[] rgba, int width, int height, Neighborhood h, ExecutorService exec, ImagePreprocessor images) {
        // TODO FIXME simplify stuff.
        this.threadPool = exec;

        this.rgba = rgba;
        this.width = width;
        this.height = height;

        this.neighborhood = h;

        // XY gradient pack
        this.gradientMagnitude = images.getGradientMagnitude();
        this.gradientOrthogonals = images.getGradientOrthogonals();
        this.gradientDirectionCost = images.getGradientDirectionCost();
        this.zeroCrossingCost = images.getZeroCrossingCost();

        this.hsva = images.getHSVA();

        images.dispose();

        // Must come last because the LiveWireState constructor sizes its grids from width and
        // height.
        this.liveWireState = new LiveWireState(this);
    }

    /**
     * Maps are indexed on a (width + 1) by (height + 1) grid, so both bounds are inclusive. Each
     * cell scores its gradient minus 0.01 per Manhattan step. For example, from (10,10), a cell at
     * (12,10) with gradient 0.5 scores 0.48. If every score is negative, the input point is
     * returned, clamped.
     */
    public Point snap(Point point) {
        double maxG = 0;
        int x = point.x;
        int y = point.y;

        int minY = Math.max(0, point.y - snapRadius);
        int minX = Math.max(0, point.x - snapRadius);
        int maxY = Math.min(height, point.y + snapRadius);
        int maxX = Math.min(width, point.x + snapRadius);

        for (int dy = minY; dy <= maxY; ++dy) {
            for (int dx = minX; dx <= maxX; ++dx) {
                // TODO 0.01 * (Math.abs(dx - point.x) + Math.abs(dy - point.y)) is inefficient.
                var g = gradientMagnitude[dy * (width + 1) + dx] - 0.01f * (Math.abs(dx - point.x) + Math.abs(dy - point.y));
                // With >=, ties go to the later cell in the row-major scan. A cell scoring exactly
                // 0 still replaces the start point.
                if (g >= maxG) {
                    maxG = g;
                    x = dx;
                    y = dy;
                }
            }
        }


        // TODO return g value but then we have to eat the coordinate snap thing
        return new Point(
                Clamp.clampC(x, 0, width),
                Clamp.clampC(y, 0, height)
        );
    }

    public Point snap(Vec2D point) {
        return snap(new Point((int)Math.round(point.x), (int)Math.round(point.y)));
    }

    /**
     * The first seed can never be undone, so undo always has a seed to restart from.
     */
    public boolean canUndo() {
        // TODO if auto seeds remain after an undo and "take me there" feature should automatically remove.
        if (seeds.size() > 1) {
            return true;
        }
        return false;
    }

    public boolean undo() {
        if (!canUndo()) {
            return false;
        }
        // FIXME deal with cancel etc
        liveWireState.cancelSearch();
        seeds.remove(seeds.size() - 1);
        paths.remove(paths.size() - 1);
        lastState = lastState.previous.get(); // TODO might be held by other computations.
        // If no previous state is left, rebuild one from the remaining last seed, with no
        // predecessor.
        if (lastState == null) {
            // FIXME fast-forward seek through all seeds.
            lastState = new SearchState(this, seeds.get(seeds.size() - 1).point, null);
        }
        liveWireState.startSearch();
        return true;
    }

    // current hover point
    // todo: have a "n" most recent point returned as a cache for the purpose of rendering last n points as full visibility, then logarithmically trailing off

    public void update(Point target, long dt) {
        // TODO complain (in a subgraph) if it takes longer than the frame time to visit the closed.
        // TODO FIXME anchor DP: V,V,V multiplier; norm on L=1 and always keep on [0,1] range.

        // TODO FIXME FORM-SENSITIVE COOLING. <- zeros in middle of width of closed set ==> low cooling, zeros at edge of width of closed set ==> high cooling; w=[1,2] multiplier

        liveWireState.update(target, dt);
    }

    /**
     * Ignores a repeat of the last seed. The running search is ended at target before its path is
     * read from lastState.
     */
    public void addSeed(Point target, boolean auto, boolean terminate) {
        // TODO we need a hashmap to keep track of road except this extends to unsplashed tiles & pruned tiles, so we have to do something else.
        if (!seeds.isEmpty() && seeds.get(seeds.size() - 1).point.equals(target)) {
            return;
        }

        liveWireState.terminateSearch(target);

        if (lastState != null) {
            LinkedList<Point> trace = new LinkedList<>();
            // addFirst stores the points in the reverse of the order visit yields them.
            lastState.visit((pt) -> trace.addFirst(pt), target);
            paths.add(trace);
        }

        lastState = new SearchState(this, target, lastState);
        seeds.add(new DecoratedPoint(target, auto));

        // With terminate set, no search is left running after the seed is added.
        if (!terminate) {
            liveWireState.startSearch();
        }
    }

    public void visitPaths(PathVisitor visitor) {
        for (var path : paths) {
            for (var p : path) {
                visitor.visit(p);
            }
        }
    }

    public void cancel() {
        // TODO also try to cancel at executor service shutdown.
        // "Do I cancel this" where yes I would like to be interrupted if nullable with SHUTDOWN (i.e. force cancel for all threads)
        liveWireState.cancelSearch();
    }
}
