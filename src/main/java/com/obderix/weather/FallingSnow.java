/*
 * Spawns snowflake particles around the camera on each tick while rain is falling. Each call
 * derives a flake count from the snow radius, rain and thunder levels and config values. It then
 * tries that many random columns, placing each flake in a vertical window above the surface and
 * near the camera height. Positions in unloaded chunks, in non-snow precipitation, under cover,
 * inside collision shapes or refused by FxManager are skipped.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class FallingSnow {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private FallingSnow() {
    }

    public static boolean active() {
        ModConfig cfg = ModConfig.get();
        // Falling snow needs the master, weather-snow and falling-snow flags all on, and no active
        // shader pack.
        return cfg.masterEnabled && cfg.weatherSnow && cfg.fallingSnow
            && !FxManager.shaderPackActive();
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || !active() || WeatherClock.elapsed() == 0L
            || !mc.gameRenderer.mainCamera().isInitialized()) {
            return;
        }
        ModConfig cfg = ModConfig.get();
        float rain = level.getRainLevel(1.0F);
        // A rain level at or below 0.01 spawns nothing.
        if (rain <= 0.01F) {
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        int radius = Math.min(cfg.snowRadius, cfg.cullDistance);
        float storm = level.getThunderLevel(1.0F);
        // With no thunder the amount is 1; at full thunder it is 1 plus the storm multiplier.
        float amount = Mth.lerp(storm, 1.0F, 1.0F + cfg.snowStormMultiplier);
        // Count grows with the square of the radius, capped at 768 per tick.
        int count = Math.min(768, Math.round(radius * radius * 0.4F * rain * cfg.snowDensity * amount));
        // Snow may use at most 90% of the particle cap, and never more than 2700.
        int cap = Math.min(2700, cfg.particleCap * 9 / 10);
        // The loop ends early once the ambient budget runs out or the snow count reaches the cap.
        // Rejected positions still use up an attempt.
        for (int i = 0; i < count && FxManager.hasAmbientBudget()
            && FxManager.count(FxCategory.SNOW) < cap; i++) {
            // A difference of two uniform values gives a triangular spread over plus or minus the
            // radius, densest at the camera.
            double x = camera.x + (RANDOM.nextDouble() - RANDOM.nextDouble()) * radius;
            double z = camera.z + (RANDOM.nextDouble() - RANDOM.nextDouble()) * radius;
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            if (!level.hasChunk(bx >> 4, bz >> 4)) {
                continue;
            }
            // Fall window: from 8 blocks below the camera up to 12 above,
            // starting no lower than surface+0.1 (only exposed cells spawn).
            double bottom = Math.max(camera.y - 8.0,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) + 0.1);
            double top = camera.y + 12.0;
            // The window is empty when the surface is 12 or more blocks above the camera.
            if (bottom >= top) {
                continue;
            }
            // A quarter of the flakes spawn within 3 blocks of the bottom of
            // the window, the rest anywhere in it.
            double y = bottom + RANDOM.nextDouble() * (top - bottom);
            if (RANDOM.nextFloat() < 0.25F) {
                y = bottom + RANDOM.nextDouble() * Math.min(3.0, top - bottom);
            }
            // The mutable position floors the doubles to a block, so the checks below test the
            // block containing the flake.
            POS.set(x, y, z);
            if (level.getPrecipitationAt(POS) != Biome.Precipitation.SNOW
                || !level.canSeeSky(POS)
                || !level.getBlockState(POS).getCollisionShape(level, POS).isEmpty()
                || !FxManager.canSpawn(x, y, z)) {
                continue;
            }
            // The final argument is a random value from 0.025 to 0.08.
            FxManager.add(new WeatherParticle(level, x, y, z, true,
                0.025F + RANDOM.nextFloat() * 0.055F));
        }
    }
}
