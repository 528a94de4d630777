/*
 * Spawns at most one tumbleweed per attempt so that it rolls toward the camera through dry biomes.
 * It is called every client tick and does nothing unless there is a level, the master and
 * tumbleweed options are on, the weather clock has started and the camera is ready. A countdown
 * spaces attempts 25 to 54 ticks apart, and the population is capped by a quality-scaled maximum
 * and the ambient budget, with no spawns when rain is above 0.3. The spawn point lies 36 to 56
 * blocks back along the travel direction and up to 35 blocks to either side, on ground that is
 * desert or badlands and not fluid.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class Tumbleweeds {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final int MAX = 6;
    /**
     * Static countdown shared by every call; it starts at 0, so the first call that passes the
     * checks tries to spawn at once.
     */
    private static int timer;

    private Tumbleweeds() {}

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        ModConfig cfg = ModConfig.get();
        if (level == null || !cfg.masterEnabled || !cfg.tumbleweeds || WeatherClock.elapsed() == 0 || !mc.gameRenderer.mainCamera().isInitialized()) return;
        // The countdown runs only after the early checks pass, so it pauses while spawning is
        // disabled.
        if (--timer > 0) return;
        timer = 25 + RANDOM.nextInt(30);
        // At quality 0.5 the cap is round(6 * 0.5) = 3, and it is never below 1.
        int cap = Math.max(1, Math.round(MAX * Perf.quality()));
        if (FxManager.count(FxCategory.TUMBLEWEED) >= cap || !FxManager.hasAmbientBudget() || level.getRainLevel(1F) > 0.3F) return;

        Vec3 camera = mc.gameRenderer.mainCamera().position();
        double time = level.getGameTime();
        // The heading wanders up to 0.9 radians around a base angle that comes from the level
        // seed, so tumbleweeds spawned near the same time share roughly one direction.
        double angle = Math.sin(time * 0.0003D) * 0.9D + WeatherClock.unit(WeatherClock.seed(level), 31) * Mth.TWO_PI;
        double dirX = Math.cos(angle), dirZ = Math.sin(angle);
        double along = 36D + RANDOM.nextDouble() * 20D;
        double across = (RANDOM.nextDouble() - 0.5D) * 70D;
        // Steps back along the heading and sideways along the perpendicular, so the tumbleweed
        // heads toward the camera.
        double x = camera.x - dirX * along - dirZ * across;
        double z = camera.z - dirZ * along + dirX * across;
        int bx = Mth.floor(x), bz = Mth.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) return;
        // The heightmap ignores leaves, so pos is the first block above the ground, and
        // pos.below() is the top block itself, which must not be fluid.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        BlockPos pos = new BlockPos(bx, ground, bz);
        if (!dry(level.getBiome(pos)) || !level.getFluidState(pos.below()).isEmpty()) return;
        if (FxManager.canSpawn(x, ground + 0.4D, z))
            FxManager.add(new TumbleweedParticle(level, x, ground + 0.4D, z, dirX, dirZ));
    }

    private static boolean dry(Holder<Biome> biome) {
        return biome.is(Biomes.DESERT) || biome.is(BiomeTags.IS_BADLANDS);
    }
}
