/*
 * Runs a timed Nether storm on the client from static state that every method shares. Each tick()
 * counts down a wait scaled by the configured frequency, then starts a storm of random length.
 * During a storm, intensity eases toward 1, and toward 0 otherwise. The previous/intensity pair
 * lets intensity() interpolate between ticks, and tint() blends colors toward COLOR, which drifts
 * to the biome at the camera. While intensity is at least 0.02, tick() also plays biome ambient
 * sounds and spawns drifting embers or grains around the camera. reset() clears the storm and
 * rearms the first countdown.
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Nether storms: biome-tinted dust and embers, ambient sounds and a color wash. */
public final class NetherStorm {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Intensity after the step before the latest one; intensity() interpolates from it to the
     * current value.
     */
    private static float previous;
    private static float intensity;

    /**
     * Wait until the next storm, reduced by elapsed ticks times the frequency setting, and only
     * while no storm is running.
     */
    private static float remaining;
    /**
     * Ticks left in the current storm; a positive value means a storm is running.
     */
    private static int duration;
    private static int soundDelay;
    /**
     * Current wash color, mutated in place by tick() and read by tint().
     */
    private static final Vector3f COLOR = new Vector3f(0.5F, 0.2F, 0.1F);

    private NetherStorm() {
    }

    public static void reset() {
        intensity = 0f;
        previous = 0f;
        // At frequency 1 the first storm begins 1200 to 4799 ticks later.
        remaining = 1200 + RANDOM.nextInt(3600);
        soundDelay = 0;
        duration = 0;
    }

    public static boolean active(ClientLevel level) {
        return level != null && level.dimension().equals(Level.NETHER) && ModConfig.get().masterEnabled && ModConfig.get().netherStorms;
    }

    public static float intensity(ClientLevel level, float partialTick) {
        return active(level) ? Mth.lerp(WeatherClock.partial(partialTick), previous, intensity) : 0f;
    }

    public static Vector3fc tint(ClientLevel level, float partialTick, Vector3fc base) {
        // At full intensity the base moves 65% of the way to COLOR, e.g. a red channel of 1 with
        // COLOR 0.6 gives 1 + (0.6 - 1) * 0.65 = 0.74.
        return new Vector3f(base).lerp(COLOR, intensity(level, partialTick) * 0.65f);
    }

    public static void tick(Minecraft mc) {
        // Outside the Nether or when disabled, intensity drops to zero at once, but the countdown
        // and any running duration are kept.
        if (!active(mc.level)) {
            intensity = 0f;
            previous = 0f;
            return;
        }
        int elapsedTicks = WeatherClock.elapsed();

        // Returning before any update leaves previous and intensity as the last real step, so
        // interpolation stays smooth.
        if (elapsedTicks == 0 || !mc.gameRenderer.mainCamera().isInitialized()) return;
        if (duration > 0) {
            duration -= elapsedTicks;
        } else {
            // A frequency of 2 halves the wait and a frequency of 0 stops the countdown.
            remaining -= elapsedTicks * ModConfig.get().netherStormFrequency;
            if (remaining <= 0f) {
                // The storm lasts 1200 to 2399 ticks, and the next wait of 3600 to 9599 only
                // starts counting after the storm ends.
                duration = 1200 + RANDOM.nextInt(1200);
                remaining = 3600 + RANDOM.nextInt(6000);
            }
        }

        previous = intensity;
        // Eases 1% of the gap per elapsed tick, capped at a full step, so rising from 0 gives 0.01
        // after one tick and about 0.63 after 100.
        intensity += ((duration > 0 ? 1f : 0f) - intensity) * Math.min(1f, elapsedTicks * 0.01f);

        Vec3 view = mc.gameRenderer.mainCamera().position();
        Holder<Biome> biome = mc.level.getBiome(BlockPos.containing(view));
        Vector3f biomeColor = biome.is(Biomes.BASALT_DELTAS) ? new Vector3f(0.42f, 0.4f, 0.38f)
                : biome.is(Biomes.SOUL_SAND_VALLEY) ? new Vector3f(0.5f, 0.58f, 0.6f)
                : biome.is(Biomes.WARPED_FOREST) ? new Vector3f(0.05f, 0.42f, 0.36f)
                : new Vector3f(0.6f, 0.13f, 0.04f);
        // Moves 4% per elapsed tick toward the biome color, so crossing a biome border fades
        // instead of snapping.
        COLOR.lerp(biomeColor, Math.min(1f, elapsedTicks * 0.04f));
        // Color and intensity keep updating below this threshold, but no sound or particles are
        // produced.
        if (intensity < 0.02f) return;

        soundDelay -= elapsedTicks;
        if (soundDelay <= 0) {
            Holder.Reference<SoundEvent> sound = biome.is(Biomes.BASALT_DELTAS) ? SoundEvents.AMBIENT_BASALT_DELTAS_ADDITIONS
                    : biome.is(Biomes.SOUL_SAND_VALLEY) ? SoundEvents.AMBIENT_SOUL_SAND_VALLEY_ADDITIONS
                    : biome.is(Biomes.WARPED_FOREST) ? SoundEvents.AMBIENT_WARPED_FOREST_ADDITIONS
                    : biome.is(Biomes.CRIMSON_FOREST) ? SoundEvents.AMBIENT_CRIMSON_FOREST_ADDITIONS
                    : SoundEvents.AMBIENT_NETHER_WASTES_ADDITIONS;
            // Volume follows intensity up to 0.45 and is played at the camera with pitch 0.8.
            mc.level.playLocalSound(view.x, view.y, view.z, sound.value(), SoundSource.AMBIENT, intensity * 0.45f, 0.8f, false);
            soundDelay = 180 + RANDOM.nextInt(180);
        }

        // This is a per-call count that does not scale with elapsed ticks, e.g. intensity 0.5 at
        // density 1 gives 6 attempts.
        int desired = Math.round(12f * intensity * ModConfig.get().netherStormDensity);
        for (int i = 0; i < desired; i++) {
            if (!FxManager.hasAmbientBudget() || FxManager.count(FxCategory.NETHER_STORM) >= 500) break;
            double x = view.x + (RANDOM.nextDouble() - 0.5) * 40.0;
            double y = view.y + (RANDOM.nextDouble() - 0.5) * 16.0;
            double z = view.z + (RANDOM.nextDouble() - 0.5) * 40.0;
            BlockPos pos = BlockPos.containing(x, y, z);
            // Rejected spots still use up an attempt, so fewer than desired particles may appear.
            if (!mc.level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                    || !mc.level.getFluidState(pos).isEmpty()
                    || !mc.level.getBlockState(pos).getCollisionShape(mc.level, pos).isEmpty()
                    || !FxManager.canSpawn(x, y, z)) continue;
            // Biome at the spawn point, which can differ from the camera's biome.
            Holder<Biome> localBiome = mc.level.getBiome(pos);
            boolean ember = localBiome.is(Biomes.NETHER_WASTES) || localBiome.is(Biomes.CRIMSON_FOREST);
            FxParticle particle = new FxParticle(mc.level, x, y, z, ember ? FxSprite.SPARK : FxSprite.SAND_GRAIN, FxCategory.NETHER_STORM) {
                @Override
                public void tick() {
                    // Drift with the wind while the storm lasts and the particle stays in range
                    if (NetherStorm.active(level) && FxManager.inRange(this.x, this.y, this.z)) {
                        // Horizontal velocity is overwritten every tick from the wind, with a
                        // small sine sway on x only.
                        xd = WeatherWind.x(level, 1.0F) * 14.0 + Math.sin(age * 0.035) * 0.018;
                        zd = WeatherWind.z(level, 1.0F) * 14.0;
                        super.tick();
                        return;
                    }
                    // active() checks only config and dimension, so particles outlive a fading
                    // storm and are removed only on leaving the Nether, being disabled or going
                    // out of range.
                    remove();
                }
            };
            Vector3f tint = localBiome.is(Biomes.BASALT_DELTAS) ? new Vector3f(0.6f, 0.57f, 0.54f)
                    : localBiome.is(Biomes.SOUL_SAND_VALLEY) ? new Vector3f(0.75f, 0.82f, 0.86f)
                    : localBiome.is(Biomes.WARPED_FOREST) ? new Vector3f(0.1f, 0.85f, 0.7f)
                    : new Vector3f(1f, 0.22f, 0.025f);
            // Lives 70 to 119 ticks and starts at an alpha of intensity times 0.7; embers rise
            // while grains sink.
            particle.life(70 + RANDOM.nextInt(50)).size(0.02f, 0.01f)
                    .alpha(intensity * 0.7f, 0f).fadeIn(0.15f)
                    .tint(tint.x, tint.y, tint.z)
                    .motion(0.0, ember ? 0.014 : -0.007, 0.0)
                    .collide();
            if (ember || localBiome.is(Biomes.WARPED_FOREST)) particle.bright();
            FxManager.add(particle);
        }
    }
}
