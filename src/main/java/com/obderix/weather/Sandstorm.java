/*
 * Drives sandstorms on the client from the weather rather than a timer. Each tick() samples nine
 * columns around the camera to find how much exposed desert or badlands surrounds it, scales that
 * by rain and thunder, and eases intensity toward the result. intensity() and tint() read the
 * eased value, and lastLevel resets it whenever the level changes. While it rains, tick() also
 * scatters sand particles in open air above the ground within a configured radius.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Rain-driven sandstorms over deserts and badlands. */
public final class Sandstorm {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * A single mutable position reused for every lookup in tick(), including the ones passed to
     * biome().
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    /**
     * Level seen by the last tick(); intensity() returns 0 for any other level.
     */
    private static ClientLevel lastLevel;
    private static float previousIntensity;
    private static float intensity;

    private Sandstorm() {
    }

    public static boolean active() {
        return ModConfig.get().masterEnabled && ModConfig.get().sandstormsEnabled
                && !FxManager.shaderPackActive();
    }

    public static boolean biome(ClientLevel level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        return biome.is(Biomes.DESERT) || biome.is(BiomeTags.IS_BADLANDS);
    }

    public static float intensity(ClientLevel level, float partialTick) {
        if (!active() || level != lastLevel || !level.dimension().equals(Level.OVERWORLD)) return 0f;
        return Mth.lerp(WeatherClock.partial(partialTick), previousIntensity, intensity);
    }

    /** Shifts scene colors toward a warm sand haze as the storm grows. */
    public static Vector3fc tint(ClientLevel level, float partialTick, Vector3fc base) {
        float factor = intensity(level, partialTick) * ModConfig.get().sandstormHaze;
        // The brightest channel times 1.5, clamped to 0.12..1, so the haze darkens with the scene,
        // e.g. a maximum of 0.4 scales the sand color by 0.6.
        float luminance = Mth.clamp(Math.max(base.x(), Math.max(base.y(), base.z())) * 1.5f, 0.12f, 1f);
        Vector3f sand = new Vector3f(0.72f, 0.37f, 0.23f).mul(luminance);
        return new Vector3f(base).lerp(sand, factor);
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // A change of level, including to null, discards the eased values so no old storm carries
        // over.
        if (lastLevel != level) {
            lastLevel = level;
            previousIntensity = 0f;
            intensity = 0f;
        }
        if (level == null || !mc.gameRenderer.mainCamera().isInitialized()) return;
        if (!active() || !level.dimension().equals(Level.OVERWORLD)) {
            intensity = previousIntensity = 0f;
            return;
        }
        if (WeatherClock.elapsed() == 0) return;

        ModConfig cfg = ModConfig.get();
        Vec3 view = mc.gameRenderer.mainCamera().position();

        // Only desert or badlands columns near the camera that the camera is not far below count.
        float exposedDesert = 0f;
        // A 3x3 grid 8 blocks apart, each sample worth 1/9, counted when its chunk is loaded, its
        // biome matches and the camera is no more than 3 blocks below the column's motion-blocking
        // height.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                POS.set(view.x + dx * 8, view.y, view.z + dz * 8);
                if (level.hasChunk(POS.getX() >> 4, POS.getZ() >> 4) && biome(level, POS)
                        && view.y >= level.getHeight(Heightmap.Types.MOTION_BLOCKING, POS.getX(), POS.getZ()) - 3) {
                    exposedDesert += 1f / 9f;
                }
            }
        }
        float rain = level.getRainLevel(1f);
        float thunder = level.getThunderLevel(1f);
        // E.g. 6 of 9 samples exposed in full rain gives 0.667 * 0.65 = 0.43, rising to 0.667 in a
        // full thunderstorm.
        float target = Mth.clamp(exposedDesert * rain * (0.65f + thunder * 0.35f), 0f, 1f);
        previousIntensity = intensity;
        intensity += (target - intensity) * Math.min(1f, WeatherClock.elapsed() * 0.035f);
        // Intensity still eases down when dry, but no particles spawn.
        if (rain <= 0.01f) return;

        int radius = Math.min(cfg.sandstormRadius, cfg.cullDistance);
        // E.g. radius 32, density 1 and full rain give 102 attempts, and full thunder doubles that
        // to 205, which is capped at 200.
        int desired = Math.min(200, Math.round(radius * radius * 0.1f
                * cfg.sandstormDensity * rain * (1f + thunder)));
        int cap = Math.min(2000, cfg.particleCap * 2 / 3);

        for (int i = 0; i < desired; i++) {
            if (!FxManager.hasAmbientBudget() || FxManager.count(FxCategory.SANDSTORM) >= cap) break;
            // The difference of two uniform values is triangular over (-radius, radius), placing
            // more grains near the camera.
            double x = view.x + (RANDOM.nextDouble() - RANDOM.nextDouble()) * radius;
            double z = view.z + (RANDOM.nextDouble() - RANDOM.nextDouble()) * radius;
            int bx = Mth.floor(x);
            int bz = Mth.floor(z);
            if (!level.hasChunk(bx >> 4, bz >> 4)) continue;

            // The floor is the higher of 6 below the camera and just above the ground, and a
            // column whose ground reaches 10 above the camera is skipped.
            double floor = Math.max(view.y - 6.0,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz) + 0.15);
            double ceiling = view.y + 10.0;
            if (floor >= ceiling) continue;
            // Some grains are placed within two blocks of the ground
            double y = floor + RANDOM.nextDouble() * (ceiling - floor);
            if (RANDOM.nextFloat() < 0.30f) y = floor + RANDOM.nextDouble() * Math.min(2.0, ceiling - floor);
            POS.set(x, y, z);
            // Only air cells in the target biomes that can see the sky take a grain; failed spots
            // still use an attempt.
            if (!biome(level, POS) || !level.canSeeSky(POS)
                    || !level.getFluidState(POS).isEmpty()
                    || !level.getBlockState(POS).getCollisionShape(level, POS).isEmpty()
                    || !FxManager.canSpawn(x, y, z)) continue;

            FxManager.add(new WeatherParticle(level, x, y, z, false, 0.025f + RANDOM.nextFloat() * 0.07f));
        }
    }
}
