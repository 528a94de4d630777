/*
 * Produces a puddle density field that repeats every PERIOD blocks. exactDensity mixes
 * domain-warped value noise whose lattice wraps with floorMod, which makes the field tileable.
 * createDensity samples it once, at class load, into a 256x256 grid of 8 samples per block, and
 * density reads that grid back with bilinear interpolation that wraps at the edges. threshold
 * turns a fill level into a cutoff, which mask uses for soft coverage and intersects uses for a
 * yes/no test over a square. offsetX and offsetZ shift the pattern by height.
 */
package com.obderix.fx.water;

import net.minecraft.util.Mth;

/** Tileable puddle density field with a period of 32 blocks, precomputed
 *  once into a 256x256 grid and sampled bilinearly. */
public final class PuddleNoise {
    public static final int PERIOD = 32;
    public static final int FRAMES = 16;
    public static final int FRAME_SIZE = 256;

    private static final float[] DENSITY = createDensity();

    private PuddleNoise() {
    }

    /** X and Z use different multipliers so the two axes shift independently. */
    public static int offsetX(double height) {
        // Height is counted in half-block steps; height 1.5 gives 3*11 = 33, which wraps to 1.
        return Math.floorMod((int) Math.floor(height * 2.0) * 11, PERIOD);
    }

    public static int offsetZ(double height) {
        // Height 1.5 gives 3*19 = 57, which wraps to 25.
        return Math.floorMod((int) Math.floor(height * 2.0) * 19, PERIOD);
    }

    public static double density(double u, double v) {
        // The half-cell shift matches the cell-centre sampling in createDensity. At u=0, px is
        // -0.5, so the result blends grid columns 255 and 0 equally.
        double px = u * FRAME_SIZE / PERIOD - 0.5;
        double pv = v * FRAME_SIZE / PERIOD - 0.5;
        int x0 = (int) Math.floor(px);
        int y0 = (int) Math.floor(pv);
        double tx = px - x0;
        double ty = pv - y0;
        int xa = Math.floorMod(x0, FRAME_SIZE);
        int xb = (xa + 1) % FRAME_SIZE;
        int ya = Math.floorMod(y0, FRAME_SIZE) * FRAME_SIZE;
        int yb = (Math.floorMod(y0, FRAME_SIZE) + 1) % FRAME_SIZE
                * FRAME_SIZE;
        double top = DENSITY[ya + xa] * (1.0 - tx)
                + DENSITY[ya + xb] * tx;
        double bottom = DENSITY[yb + xa] * (1.0 - tx)
                + DENSITY[yb + xb] * tx;
        return top * (1.0 - ty) + bottom * ty;
    }

    private static float[] createDensity() {
        float[] values = new float[FRAME_SIZE * FRAME_SIZE];
        for (int y = 0; y < FRAME_SIZE; y++) {
            for (int x = 0; x < FRAME_SIZE; x++) {
                double u = (x + 0.5) * PERIOD / FRAME_SIZE;
                double v = (y + 0.5) * PERIOD / FRAME_SIZE;
                values[y * FRAME_SIZE + x] =
                        (float) exactDensity(u, v);
            }
        }
        return values;
    }

    private static double exactDensity(double u, double v) {
        // The warp offsets fall in [-1.5, 1.5] blocks.
        double warpU = noise(u, v, 8, 51L) * 3.0 - 1.5;
        double warpV = noise(u, v, 8, 97L) * 3.0 - 1.5;
        double river = noise(u + warpU, v + warpV, 4, 13L);
        double cell = noise(u, v, 8, 31L);
        double broad = noise(u, v, 32, 73L);
        // The weights sum to 1 and each noise lies in [0, 1), so the result stays in [0, 1).
        return river * 0.72 + cell * 0.20 + broad * 0.08;
    }

    public static double threshold(double fill) {
        // The clamped fill maps 0 to a cutoff of 0.82 and 1 to 0.52.
        return 0.82 - Mth.clamp(fill, 0.0, 1.0) * 0.30;
    }

    /** Coverage from 0 to 1 with a narrow transition around the threshold;
     *  zero when there is no fill. */
    public static double mask(double u, double v, double fill) {
        if (fill <= 0.0) {
            return 0.0;
        }
        // Coverage rises from 0 to 1 over 0.045 of density above the cutoff; density 0.69 against
        // a cutoff of 0.67 gives about 0.44.
        double coverage = (density(u, v) - threshold(fill)) / 0.045;
        return Mth.clamp(coverage, 0.0, 1.0);
    }

    public static boolean intersects(double centerU, double centerV,
            double radius, double fill) {
        // Checks a (samples+1)-square grid, at least 3x3; a radius of 0.5 gives 81 points. The
        // 0.02 margin can report a hit where mask is still zero.
        int samples = Math.max(2, (int) Math.ceil(radius * 16));
        for (int dy = 0; dy <= samples; dy++) {
            for (int dx = 0; dx <= samples; dx++) {
                double u = centerU - radius + radius * 2.0 * dx / samples;
                double v = centerV - radius + radius * 2.0 * dy / samples;
                if (density(u, v) > threshold(fill) - 0.02) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double noise(double x, double y, int cells, long seed) {
        // The lattice has `cells` cells per PERIOD, and value wraps the indices, so every octave
        // tiles.
        double px = x * cells / PERIOD;
        double py = y * cells / PERIOD;
        int x0 = (int) Math.floor(px);
        int y0 = (int) Math.floor(py);
        double tx = smooth(px - x0);
        double ty = smooth(py - y0);
        double a = value(x0, y0, cells, seed);
        double b = value(x0 + 1, y0, cells, seed);
        double c = value(x0, y0 + 1, cells, seed);
        double d = value(x0 + 1, y0 + 1, cells, seed);
        return Mth.lerp(tx, a, b) * (1.0 - ty) + Mth.lerp(tx, c, d) * ty;
    }

    private static double smooth(double value) {
        // This quintic fade has zero slope and curvature at 0 and 1, which hides cell seams.
        return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
    }

    private static double value(int x, int y, int cells, long seed) {
        // Hashes the wrapped lattice coordinates with the seed and mixes the bits with shifts and
        // multiplies.
        long hash = Math.floorMod(x, cells) * -7046029254386353131L
                ^ Math.floorMod(y, cells) * 7146057691288625177L ^ seed;
        hash = (hash ^ (hash >>> 30)) * -4658895280553007687L;
        hash = (hash ^ (hash >>> 27)) * -7723592293110705685L;
        hash ^= hash >>> 31;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (hash >>> 11) * (1.0 / (1L << 53));
    }
}
