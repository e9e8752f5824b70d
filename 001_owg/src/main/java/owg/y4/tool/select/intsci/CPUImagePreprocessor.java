/*
 * Derives per-pixel and per-corner data from an RGBA byte image stored four bytes per pixel in row
 * order. The constructor submits two pool tasks: one builds a zero-crossing map from a per-channel
 * 3x3 Laplacian, the other converts colours to HSVA bytes. Meanwhile the calling thread computes
 * gradient magnitudes, unit orthogonals and, for Neighborhood.EIGHT, direction costs. Corner
 * arrays use a (width+1) by (height+1) grid indexed y*(width+1)+x. The zero-crossing and HSVA
 * getters block until their task finishes, and disposal shuts the pool down.
 */
package owg.y4.tool.select.intsci;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import owg.util.color.RGB;
import owg.util.math.Vec2D;
import owg.util.observables.DisposableImpl;

public class CPUImagePreprocessor extends DisposableImpl implements ImagePreprocessor {

    public final byte[] rgba;
    public final int width;
    public final int height;
    public final Neighborhood neighborhood;

    protected final Future<byte[]> zc;
    protected final Future<byte[]> cs;
    protected final float[][] gradientDirectionCost;
    protected final float[] gradientMagnitude;
    /**
     * Two floats per corner: the unit vector perpendicular to the winning channel's gradient, or
     * (0,0).
     */
    protected float[] gradientOrthogonals;

    public CPUImagePreprocessor(byte[] rgba, int width, int height, Neighborhood neighborhood) {
        ExecutorService threadPool = Executors.newCachedThreadPool();
        addDisposeTask(threadPool::shutdown);
        // Kept by reference and read by both tasks and this thread at once, so it must not change
        // meanwhile.
        this.rgba = rgba;
        this.width = width;
        this.height = height;
        this.neighborhood = neighborhood;
        zc = threadPool.submit(() -> {
            // L is 9*centre minus the 3x3 sum, which is eight times the centre less its
            // neighbours, so it fits a short.
            short[][][] L = new short[height][width][4];
            // d and u reach rows y-1 and y+1, or are 0 on the edge rows so the edge row stands in
            // for the missing one.
            for (int i = 0, h = width * 4, y = 0; y < height; y++) {
                int d = y > 0 ? -h : 0;
                int u = y < height - 1 ? h : 0;
                // Sliding three-column window, seeded with column 0 twice to stand for the missing
                // left neighbour; l drops that copy at x=0, and r is 0 on the last pixel.
                int[] sum = new int[4];
                for (int k = 0; k < sum.length; k++)
                    sum[k] += 2 * ((rgba[i + k] & 0xFF) + (rgba[i + d + k] & 0xFF) + (rgba[i + u + k] & 0xFF));
                for (int x = 0, l = 0; x < width; x++, l = -4) {
                    int r = x < width - 1 ? 4 : 0;
                    for (int k = 0; k < sum.length; k++) {
                        sum[k] += (rgba[i + k + r] & 0xFF) + (rgba[i + d + k + r] & 0xFF) + (rgba[i + u + k + r] & 0xFF);
                        L[y][x][k] = (short) (9 * (rgba[i + k] & 0xFF) - sum[k]);
                        sum[k] -= (rgba[i + k + l] & 0xFF) + (rgba[i + d + k + l] & 0xFF) + (rgba[i + u + k + l] & 0xFF);
                    }
                    i += 4;
                }
            }
            byte[] Z = new byte[(height + 1) * (width + 1)];
            for (int y = 1; y < height; y++)
                l: for (int x = 1; x < width; x++) {
                    boolean h = false;
                    for (int k = 0; k < 4; k++) {
                        int[] pnz = new int[3];
                        // Counts how many of the four pixels around the corner are positive,
                        // negative or zero.
                        pnz[si(L[y - 1][x - 1][k])]++;
                        pnz[si(L[y - 1][x][k])]++;
                        pnz[si(L[y][x - 1][k])]++;
                        pnz[si(L[y][x][k])]++;
                        // Mixed classes mean this channel crosses zero: 5, -2, 5, 5 counts 3, 1,
                        // 0, so the corner keeps cost 0; only interior corners with no crossing in
                        // any channel get 3.
                        if (pnz[0] < 4 && pnz[1] < 4 && pnz[2] < 4) {
                            h = true;
                            continue l;
                        }
                    }
                    if (!h) Z[y * (width + 1) + x] = 3;
                }
            return Z;
        });
        cs = threadPool.submit(() -> {
            float[] rgb = new float[3];
            float[] hsv = new float[3];
            byte[] hsva = new byte[height * width * 4];
            for (int i = 0, y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    if (rgba[i + 3] != 0) {
                        rgb[0] = (rgba[i] & 0xFF) / 255f;
                        rgb[1] = (rgba[i + 1] & 0xFF) / 255f;
                        rgb[2] = (rgba[i + 2] & 0xFF) / 255f;
                        RGB.toHSL(rgb, hsv);
                        // 1.0 becomes the byte -1, which reads back as 255 with & 0xFF; alpha-0
                        // pixels stay all 0.
                        hsva[i] = (byte) (hsv[0] * 255);
                        hsva[i + 1] = (byte) (hsv[1] * 255);
                        hsva[i + 2] = (byte) (hsv[2] * 255);
                        hsva[i + 3] = rgba[i + 3];
                    }
                    i += 4;
                }
            return hsva;
        });
        float maxG = 0;
        float minG = Float.MAX_VALUE;
        // X[y][x] is pixel x minus pixel x-1 in row y, and Y[y][x] is row y minus row y-1 in
        // column x, per channel and scaled to -1..1; edge entries stay 0.
        float[][][] X = new float[height][width + 1][4];
        float[][][] Y = new float[height + 1][width][4];
        for (int i = 0, y = 0; y < height; y++) {
            for (int x = 1; x < width; x++)
                for (int k = 0; k < 4; k++) {
                    X[y][x][k] = ((rgba[i + 4] & 0xFF) - (rgba[i] & 0xFF)) / 255f;
                    i++;
                }
            // Skips the row's last pixel so i starts the next row at x=0.
            i += 4;
        }
        for (int i = 0, y = 1; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int k = 0; k < 4; k++) {
                    Y[y][x][k] = ((rgba[i + 4 * width] & 0xFF) - (rgba[i] & 0xFF)) / 255f;
                    i++;
                }
        gradientMagnitude = new float[(height + 1) * (width + 1)];
        gradientOrthogonals = new float[(height + 1) * (width + 1) * 2];
        for (int y = 1; y < height; y++)
            for (int x = 1; x < width; x++)
                for (int k = 0, i = y * (width + 1) + x; k < 4; k++) {
                    // Sums the differences on both sides of the corner: 0 on the left and 255 on
                    // the right in both rows gives x2=2, y2=0, M=2 and orthogonal (0,-1).
                    float x2 = X[y - 1][x][k] + X[y][x][k];
                    float y2 = Y[y][x - 1][k] + Y[y][x][k];
                    float M = (float) Math.sqrt(x2 * x2 + y2 * y2);
                    // The strongest channel sets both outputs; minG and maxG see each magnitude
                    // that reaches the running maximum.
                    if (M >= gradientMagnitude[i]) {
                        maxG = Math.max(maxG, M);
                        minG = Math.min(minG, M);
                        gradientMagnitude[i] = Math.max(gradientMagnitude[i], M);
                        if (M > 0) {
                            gradientOrthogonals[2 * i + 0] = y2 / M;
                            gradientOrthogonals[2 * i + 1] = -x2 / M;
                        }
                    }
                }
        // Skipped when the tracked magnitudes are all equal or no interior corner exists; border
        // corners stay 0.
        if (maxG > minG) {
            for (int x = 1; x < width; x++)
                for (int y = 1; y < height; y++)
                    gradientMagnitude[y * (width + 1) + x] =
                            (gradientMagnitude[y * (width + 1) + x] - minG) / (maxG - minG);
        }
        if (neighborhood == Neighborhood.EIGHT) {
            gradientDirectionCost = new float[neighborhood.length][(height + 1) * (width + 1)];
            for (int y = 0; y <= height; y++)
                for (int x = 0; x <= width; x++)
                    for (int k = 0; k < neighborhood.length; k++) {
                        Vec2D u = neighborhood.U[k];
                        // The corner one step back along direction k; off the grid its orthogonal
                        // counts as (0,0).
                        int x1 = x - neighborhood.X[k];
                        int y1 = y - neighborhood.Y[k];
                        float ox = 0f;
                        float oy = 0f;
                        if (x1 >= 0 && y1 >= 0 && x1 <= width && y1 <= height) {
                            ox = gradientOrthogonals[2 * (y1 * (width + 1) + x1) + 0];
                            oy = gradientOrthogonals[2 * (y1 * (width + 1) + x1) + 1];
                        }
                        // s1 turns the start orthogonal towards u, and the same sign applies at
                        // the end corner, so an orthogonal that flips between them raises θ2.
                        double s1 = 0 <= u.dot(ox, oy) ? 1 : -1;
                        double dp1 = s1 * u.dot(ox, oy);
                        double θ1 = facos(dp1);
                        ox = gradientOrthogonals[2 * (y * (width + 1) + x) + 0];
                        oy = gradientOrthogonals[2 * (y * (width + 1) + x) + 1];
                        double dp2 = s1 * u.dot(ox, oy);
                        double θ2 = facos(dp2);
                        // 9.42477796076938 is 3 * pi
                        float W = (float) (3.0 * (θ1 + θ2) * 2 / 9.42477796076938);
                        gradientDirectionCost[k][y * (width + 1) + x] = W;
                    }
        } else {
            gradientDirectionCost = null;
        }
    }

    protected static final int si(int i) {
        // Positive gives 0, negative gives 1 through the sign bit, and zero gives 2.
        return i == 0 ? 2 : i >>> 31;
    }

    // Fast approximation of acos
    protected static double facos(double x) {
        // Near 1 it uses acos(x)≈sqrt(2(1-x)); otherwise a, b and c each take one Heron step
        // towards sqrt(2+2x), sqrt(2-2x) and sqrt(2-a), combined as (8c-b)/3, which gives about
        // 1.584 for x=0.
        if (x >= 0.99) return Math.sqrt(1 - x) * 1.415394733244273;
        double a = 1.43 + 0.59 * x;
        a = (a + (2 + 2 * x) / a) / 2;
        double b = 1.65 - 1.41 * x;
        b = (b + (2 - 2 * x) / b) / 2;
        double c = 0.88 - 0.77 * x;
        c = (c + (2 - a) / c) / 2;
        return 8 / 3.0 * c - b / 3.0;
    }

    @Override
    public float[] getGradientMagnitude() {
        return gradientMagnitude;
    }

    @Override
    public float[] getGradientOrthogonals() {
        return gradientOrthogonals;
    }

    @Override
    public float[][] getGradientDirectionCost() {
        return gradientDirectionCost;
    }

    @Override
    public byte[] getZeroCrossingCost() {
        // Blocks until the task ends and wraps any failure or interruption in a RuntimeException.
        try {
            return zc.get();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

    @Override
    public byte[] getHSVA() {
        try {
            return cs.get();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
    }

}
