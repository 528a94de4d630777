/*
 * Spawns falling-leaf particles near the camera each time tick is called. It returns early when
 * there is no level, the feature is off, the weather clock reads zero, the camera is not ready, or
 * live leaves already reach the density-scaled target. Otherwise it probes random positions in a
 * box around the camera. A probe yields a leaf only if it hits a leaf block in a loaded chunk,
 * passes a gust- and density-scaled chance, and has air directly below it. color picks the tint,
 * and tick brightens it before handing a LeafParticle to FxManager.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;
import com.obderix.weather.WeatherWind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Individual leaves detaching from canopy blocks. Random blocks around the camera are
 * probed, and leaves spawn along the bottom edge of leaf blocks in loaded chunks only.
 */
public final class FallingLeaves {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared by tick and color for every block and biome lookup, so each set call overwrites the
     * position the previous lookup used.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    /**
     * Horizontal half-width of the probe box: x and z each range over camera plus or minus 20, a
     * 41-block span.
     */
    private static final int RADIUS = 20;

    private FallingLeaves() {
    }

    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        ModConfig config = ModConfig.get();
        if (level == null || !config.masterEnabled || !config.fallingLeaves)
            return;
        if (WeatherClock.elapsed() == 0 || !client.gameRenderer.mainCamera().isInitialized())
            return;

        // Canopy gusts raise both the number of probes and the chance that a probed leaf block sheds.
        int target = Math.round(140 * config.leafDensity * Perf.quality());
        // For example, leafDensity 1 and quality 0.5 give a target of round(70) = 70 live leaves.
        if (FxManager.count(FxCategory.LEAF) >= target || !FxManager.hasAmbientBudget())
            return;

        Vec3 camera = client.gameRenderer.mainCamera().position();
        float gust = config.canopyGusts ? WeatherWind.gust(level, 1.0F) : 0.0F;
        // A gust of 0.5 adds round(12) = 12 probes, for 28 in total, or 20 when simplified.
        int probes = (FxManager.simplify() ? 8 : 16) + Math.round(gust * 24.0F);
        for (int i = 0; i < probes; i++) {
            int x = Mth.floor(camera.x) + RANDOM.nextInt(RADIUS * 2 + 1) - RADIUS;
            int z = Mth.floor(camera.z) + RANDOM.nextInt(RADIUS * 2 + 1) - RADIUS;
            // The vertical offset runs from -8 to +15, so more of the box lies above the camera
            // than below it.
            int y = Mth.floor(camera.y) + RANDOM.nextInt(24) - 8;
            // x >> 4 turns a block coordinate into its chunk coordinate; probes in unloaded chunks
            // or outside the world height are skipped before any block is read.
            if (!level.hasChunk(x >> 4, z >> 4) || y < level.getMinY() || y >= level.getMaxY())
                continue;
            BlockState state = level.getBlockState(POS.set(x, y, z));
            if (!state.is(BlockTags.LEAVES))
                continue;
            // The shed chance is (0.22 + 0.5 * gust) * leafDensity; with no gust and density 1, a
            // probed leaf block sheds about 22% of the time.
            if (RANDOM.nextFloat() > (0.22f + gust * 0.5f) * config.leafDensity)
                continue;
            if (!level.getBlockState(POS.set(x, y - 1, z)).isAir())
                continue; // not the bottom of this leaf cluster
            // The leaf starts inside the middle 0.7 of the block's footprint and 0.05 below its
            // bottom face.
            double px = x + 0.15 + RANDOM.nextDouble() * 0.7;
            double py = y - 0.05;
            double pz = z + 0.15 + RANDOM.nextDouble() * 0.7;
            if (!FxManager.canSpawn(px, py, pz))
                continue;
            float[] c = color(level, state, x, y, z);
            // This brightens the tint by 10 to 50 percent, and the clamps below hold each channel
            // within 0 to 1.
            float jitter = 1.1f + RANDOM.nextFloat() * 0.4f;
            FxManager.add(new LeafParticle(level, px, py, pz,
                Mth.clamp(c[0] * jitter, 0, 1), Mth.clamp(c[1] * jitter, 0, 1), Mth.clamp(c[2] * jitter, 0, 1)));
        }
    }

    /** Rough leaf tint by species, falling back to the biome foliage color at this leaf. */
    static float[] color(ClientLevel level, BlockState state, int x, int y, int z) {
        // Matching uses substrings of the registry path, tested in this order, so any name
        // containing azalea takes that branch and then picks the flowering or plain tint.
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (name.contains("cherry"))
            return new float[] {1.0f, 0.72f, 0.84f};
        if (name.contains("pale_oak"))
            return new float[] {0.80f, 0.84f, 0.76f};
        if (name.contains("azalea"))
            return name.contains("flowering") ? new float[] {0.95f, 0.62f, 0.80f} : new float[] {0.45f, 0.68f, 0.30f};
        if (name.contains("spruce"))
            return new float[] {0.32f, 0.52f, 0.34f};
        if (name.contains("birch"))
            return new float[] {0.55f, 0.76f, 0.32f};
        if (name.contains("mangrove"))
            return new float[] {0.42f, 0.60f, 0.28f};
        // The packed RGB foliage int is split into 0 to 1 channels, e.g. 0x48B518 becomes 72/255,
        // 181/255 and 24/255.
        int foliage = level.getBiome(POS.set(x, y, z)).value().getFoliageColor();
        return new float[] {((foliage >> 16) & 0xFF) / 255f, ((foliage >> 8) & 0xFF) / 255f, (foliage & 0xFF) / 255f};
    }
}
