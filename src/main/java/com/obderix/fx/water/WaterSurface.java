package com.obderix.fx.water;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;

/** Water surface queries for renderer code: no particles involved, just geometry. */
public final class WaterSurface {

    private static final double DIAGONAL = Math.sqrt(0.5);
    private static final double[] OFFSETS_X = {1.0, DIAGONAL, 0.0, -DIAGONAL, -1.0, -DIAGONAL, 0.0, DIAGONAL};
    private static final double[] OFFSETS_Z = {0.0, DIAGONAL, 1.0, DIAGONAL, 0.0, -DIAGONAL, -1.0, -DIAGONAL};

    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private WaterSurface() {
    }

    /**
     * Exact top surface Y of the water column at the given point, or NaN if no water is found
     * within two blocks below {@code referenceY} or the column continues too far above it.
     * The scan starts near {@code referenceY} so the surface closest to the point is used.
     */
    public static double topY(ClientLevel level, double x, double referenceY, double z) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        int by = Mth.floor(referenceY);

        for (int dy = 0; dy >= -2; dy--) {
            if (!level.getFluidState(POS.set(bx, by + dy, bz)).is(FluidTags.WATER)) {
                continue;
            }
            int top = by + dy;
            while (top - by < 4 && level.getFluidState(POS.set(bx, top + 1, bz)).is(FluidTags.WATER)) {
                top++;
            }
            // Water continues further up: no surface near the reference point.
            if (level.getFluidState(POS.set(bx, top + 1, bz)).is(FluidTags.WATER)) {
                return Double.NaN;
            }
            return top + level.getFluidState(POS.set(bx, top, bz)).getHeight(level, POS);
        }
        return Double.NaN;
    }

    /** True if the block just below the given surface height is water. */
    public static boolean isWaterAt(ClientLevel level, double x, double surfaceY, double z) {
        BlockPos pos = POS.set(Mth.floor(x), Mth.floor(surfaceY - 0.1), Mth.floor(z));
        return level.getFluidState(pos).is(FluidTags.WATER);
    }

    /** Fraction of the 8 compass neighbors at the given radius around (x, z) that are water at the given height. */
    public static float openness(ClientLevel level, double x, double surfaceY, double z, double radius) {
        int open = 0;
        for (int i = 0; i < 8; i++) {
            if (isWaterAt(level, x + OFFSETS_X[i] * radius, surfaceY, z + OFFSETS_Z[i] * radius)) {
                open++;
            }
        }
        return open / 8.0F;
    }
}
