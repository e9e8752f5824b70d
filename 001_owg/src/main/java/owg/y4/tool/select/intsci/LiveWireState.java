/*
 * Holds the interactive live-wire state for one IntSci: the background search task, the hover
 * target and per-pixel cooling histories that propose and auto-place seeds. startSearch clears the
 * histories and submits lastState.doSearch to the pool, and cancelSearch and terminateSearch end
 * that task. update walks the path from lastState to the target and raises each pixel's counters.
 */
package owg.y4.tool.select.intsci;

import java.awt.Point;
import java.util.Arrays;
import java.util.concurrent.Future;

public class LiveWireState {
    public final IntSci context;
    public Future<Void> task = null;
    // Interactive
    public Point target = null;

    public Point autoCandidate = null;
    public int maxRedrawHistory = 0;
    public float maxTimeHistory = 0;
    public final float[][] timeHistory;
    public final byte[][] redrawHistory;


    public LiveWireState(IntSci context) {
        this.context = context;
        // Both grids are (height+1) by (width+1), the same node grid used to index
        // gradientMagnitude.
        timeHistory = new float[context.height + 1][context.width + 1];
        redrawHistory = new byte[context.height + 1][context.width + 1];
    }

    public void update(Point target, long dt) {
        // FIXME USE REJOIN PROTOCOL ==> simple implement: cancel ==> re-send.
        this.target = target;
        maxRedrawHistory = 0;
        maxTimeHistory = 0;
        autoCandidate = null;
        if (context.cooling) {
            context.lastState.visit((p) -> {
                maxRedrawHistory = redrawHistory[p.y][p.x];
                // The redraw count saturates at redrawThresholdHigh, so it fits in a byte.
                maxRedrawHistory = Math.min(maxRedrawHistory + 1, context.redrawThresholdHigh);
                redrawHistory[p.y][p.x] = (byte)maxRedrawHistory;
                float c = 0.5f; // FIXME tune todo
                // Time grows by (gradient + 0.5) * dt / 60: a gradient of 1.0 with dt 30 adds
                // 0.75.
                maxTimeHistory = timeHistory[p.y][p.x] + (context.gradientMagnitude[p.y * (context.width + 1) + p.x] + c) * dt / 60f;
                timeHistory[p.y][p.x] = maxTimeHistory;
                // The first pixel on the path that passes both low thresholds becomes the
                // candidate.
                if (autoCandidate == null && maxRedrawHistory >= context.redrawThresholdLow && maxTimeHistory >= context.timeThresholdLow) {
                    autoCandidate = p;
                }
            }, target);

            if (autoCandidate != null && maxRedrawHistory >= context.redrawThresholdHigh && maxTimeHistory >= context.timeThresholdHigh) {
                // addSeed terminates this search and starts a new one from the candidate.
                context.addSeed(autoCandidate, true, false);
            }
        }
    }

    public void cancelSearch() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void terminateSearch(Point target) {
        if (task != null) {
            context.lastState.terminateNow(task, target);
            task = null;
        }
    }

    public void startSearch() {
        // Callers must cancel or terminate the previous task first.
        assert task == null;
        for (int i = 0; i <= context.height; ++i) {
            Arrays.fill(timeHistory[i], 0);
            Arrays.fill(redrawHistory[i], (byte)0);
        }
        maxRedrawHistory = 0;
        maxTimeHistory = 0;
        autoCandidate = null;

        task = context.threadPool.submit(() -> {
            context.lastState.doSearch();
            return null;
        });
    }
}
