/*
 * Spawns glowing bubble rings, and sometimes faint smoke puffs, on open lava surfaces near the
 * camera each time tick runs. Random points in a box around the camera are tested, and only lava
 * blocks with nothing solid or liquid above them get a particle. Sampling stops when the attempts
 * run out, the ambient budget is spent or the LAVA category reaches its cap. A static random
 * source and one mutable position are reused across calls instead of being allocated per sample.
 */
package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public final class LavaAmbience {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private LavaAmbience() {}

    public static void tick(Minecraft mc) {
        ModConfig cfg = ModConfig.get();
        // Returns early when there is no level, the effect is switched off, the clock reads zero
        // or the camera has no position yet.
        if (mc.level == null || !cfg.masterEnabled || !cfg.lavaAmbience || WeatherClock.elapsed() == 0 || !mc.gameRenderer.mainCamera().isInitialized()) return;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // Floor of 12 keeps some lava visible at low quality: quality 0.05 gives 7, raised to 12;
        // quality 1 gives 140.
        int cap = Math.max(12, Math.round(140F * Perf.quality()));
        // Example: density 1 and quality 1 give 80 attempts, halved to 40 when simplified.
        int attempts = Math.round((80F * cfg.lavaDensity) * Perf.quality() * (FxManager.simplify() ? 0.5F : 1F));
        for (int i = 0; i < attempts && FxManager.hasAmbientBudget() && FxManager.count(FxCategory.LAVA) < cap; i++) {
            // Samples a 32 by 24 by 32 block box centred on the camera.
            POS.set(camera.x + (RANDOM.nextDouble() - 0.5D) * 32D, camera.y + (RANDOM.nextDouble() - 0.5D) * 24D, camera.z + (RANDOM.nextDouble() - 0.5D) * 32D);
            // Shifting by 4 turns block coordinates into chunk coordinates, so positions in
            // unloaded chunks are skipped.
            if (!mc.level.hasChunk(POS.getX() >> 4, POS.getZ() >> 4)) continue;
            FluidState fluid = mc.level.getFluidState(POS);
            if (!fluid.is(FluidTags.LAVA)) continue;
            BlockPos above = POS.above();
            // Covered or submerged lava is skipped, because the block above must hold no fluid and
            // have no collision shape.
            if (!mc.level.getFluidState(above).isEmpty() || !mc.level.getBlockState(above).getCollisionShape(mc.level, above).isEmpty()) continue;
            // The 0.2 to 0.8 inset keeps bubbles away from block edges.
            double x = POS.getX() + 0.2D + RANDOM.nextDouble() * 0.6D;
            double z = POS.getZ() + 0.2D + RANDOM.nextDouble() * 0.6D;
            // Places the ring just above the fluid's actual surface height.
            double y = POS.getY() + fluid.getHeight(mc.level, POS) + 0.025D;
            if (!FxManager.canSpawn(x, y, z)) continue;
            FxManager.add(new LavaBubbleParticle(mc.level, x, y, z, cfg.lavaSparks));
            // Only about 30% of bubbles get a smoke puff.
            if (cfg.lavaSmoke && RANDOM.nextFloat() < 0.3F && FxManager.hasAmbientBudget()) {
                FxManager.add(new FxParticle(mc.level, x, y + 0.1D, z, FxSprite.SMOKE_PUFF, FxCategory.LAVA).life(40 + RANDOM.nextInt(24)).motion(0D, 0.015D, 0D).size(0.05F, 0.3F).alpha(0.12F, 0.0F).fadeIn(0.25F).tint(0.34F, 0.30F, 0.28F));
            }
        }
    }
}
