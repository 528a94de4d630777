/*
 * Spawns falling raindrop particles in a disc around the camera on each tick while it rains and
 * the effect is on. For each candidate it picks a random column, works out a vertical spawn band
 * from the camera, the ground and the cloud base, and rejects points that lack rain, sky or open
 * space before adding a RainParticle to FxManager. The loop stops at a computed target, when the
 * ambient budget runs out, or when the rain category reaches its cap. The shared RANDOM and the
 * mutable POS are reused for every candidate.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.weather.StormSky;
import com.obderix.weather.WeatherClock;
import com.obderix.weather.WeatherWind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns individual falling raindrops in a disc around the camera while it
 * rains. The amount is limited by the ambient budget and a rain particle cap.
 */
public final class FallingRain {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    private FallingRain() {
    }

    public static boolean active() {
        ModConfig config = ModConfig.get();
        return config.masterEnabled && config.rainEnabled && config.fallingRain
                && !FxManager.shaderPackActive();
    }

    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        // Returns early without a level, with the effect off, with zero elapsed weather-clock
        // time, or before the camera is initialized.
        if (level == null || !active() || WeatherClock.elapsed() == 0
                || !minecraft.gameRenderer.mainCamera().isInitialized()) {
            return;
        }
        ModConfig config = ModConfig.get();
        float intensity = StormSky.rain(level, 1f);
        if (intensity <= 0.01f) {
            return;
        }
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        // Clamping to the cull distance keeps spawn points inside the culled area.
        int radius = Math.min(config.rainRadius, config.cullDistance);
        float thunder = StormSky.thunder(level, 1f);
        // Blends from the rain amount at no thunder to six times the thunder amount at full
        // thunder.
        float amountScale = Mth.lerp(
                thunder,
                config.rainParticleAmount,
                config.thunderParticleAmount * 6f);
        // Worked example: radius 32, density 1, intensity 1 and scale 1 give 32*32*0.40 = 409.6,
        // rounded to 410, which is under the 768 limit.
        int target = Math.min(768, Math.round(
                radius * radius * 0.40f * config.rainDensity
                        * intensity * amountScale));
        // The cap is 90% of the particle cap, at most 2700; a particleCap of 2000 gives 1800.
        int continuousCap = Math.min(2700, config.particleCap * 9 / 10);
        for (int i = 0; i < target && FxManager.hasAmbientBudget()
                && FxManager.count(FxCategory.RAIN) < continuousCap; i++) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The square root spreads points evenly over the disc's area; a plain uniform distance
            // would crowd drops near the camera.
            double distance = Math.sqrt(RANDOM.nextDouble()) * radius;
            double x = camera.x + Math.cos(angle) * distance;
            double z = camera.z + Math.sin(angle) * distance;
            int blockX = Mth.floor(x);
            int blockZ = Mth.floor(z);
            // The shift by 4 converts block coordinates to chunk coordinates, so columns in
            // unloaded chunks are skipped.
            if (!level.hasChunk(blockX >> 4, blockZ >> 4)) {
                continue;
            }
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, blockX, blockZ);
            // Spawn height: above the camera or the ground, but never far above the clouds.
            double top = Math.max(camera.y + 14.0, surface + 10.0);
            // The ceiling sits 44 blocks above the cloud base and rises to 88 at full thunder.
            top = Math.min(top, WeatherClock.cloudBase(level) + 44.0f * (1f + thunder));
            double bottom = Math.max(
                    camera.y - Math.min(48.0, config.cullDistance * 0.75),
                    surface + 0.1);
            if (top <= bottom) {
                continue;
            }

            // The usual band starts 6 blocks below the camera, clamped into [bottom, top]. With
            // the camera at 100 and the surface at 64: top 114, bottom 64.1, nearHigh 94.
            double nearHigh = Math.min(top, Math.max(camera.y - 6.0, bottom));
            double y = nearHigh + RANDOM.nextDouble() * (top - nearHigh);
            // Where impacts are tracked, a quarter of the drops start within 12 blocks above the
            // bottom instead of high up.
            if (bottom < nearHigh && RainImpactHandler.tracksImpacts(camera, x, z)
                    && RANDOM.nextFloat() < 0.25f) {
                // Some drops start low, close above the ground.
                y = bottom + RANDOM.nextDouble()
                        * Math.min(12.0, nearHigh - bottom);
            }
            POS.set(x, y, z);
            // Skips points whose precipitation is not rain, that cannot see the sky, that sit
            // inside a collidable block, or that are out of FxManager range.
            if (level.getPrecipitationAt(POS) != Biome.Precipitation.RAIN
                    || !level.canSeeSky(POS)
                    || !level.getBlockState(POS).getCollisionShape(level, POS).isEmpty()
                    || !FxManager.inRange(x, y, z)) {
                continue;
            }
            // Size is 0.035 to 0.053, horizontal speed is the wind scaled by 8, and the fall speed
            // of 0.55 to 0.8 grows with thunder.
            FxManager.add(new RainParticle(
                    level, x, y, z,
                    0.035f + RANDOM.nextFloat() * 0.018f,
                    WeatherWind.x(level, 1f) * 8.0,
                    -(0.55 + RANDOM.nextDouble() * 0.25 + thunder * 0.15),
                    WeatherWind.z(level, 1f) * 8.0));
        }
    }
}
