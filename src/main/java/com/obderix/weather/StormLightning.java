/*
 * During thunder each client tick counts a randomised timer down, scaled by the elapsed game
 * ticks, thunderFrequency and thunder strength. When it runs out, it triggers an in-cloud flash, a
 * distant thunder sound, or both. The flash fades linearly and is read by SkyDome through flash().
 */
package com.obderix.weather;

import com.obderix.config.ModConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Extra distant thunder and in-cloud flashes during thunderstorms, paced by thunderFrequency. */
public final class StormLightning {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Initial delay is drawn like every later one, 160 to 639 timer units.
     */
    private static float timer = nextDelay();
    private static float flash;

    private StormLightning() {}

    public static void reset() {
        timer = nextDelay();
        flash = 0.0F;
    }

    public static void tick(Minecraft mc) {
        int elapsed = WeatherClock.elapsed();
        Camera camera = mc.gameRenderer.mainCamera();
        // Both the fade and the countdown stop while no game time passes, such as while paused,
        // because WeatherClock reports 0 then.
        if (elapsed == 0 || !camera.isInitialized()) return;
        // Fades 0.15 per game tick, so a full 1.0 flash is gone after 7 ticks.
        flash = Math.max(0.0F, flash - elapsed * 0.15F);
        ModConfig cfg = ModConfig.get();
        float thunder = StormSky.thunder(mc.level, 1.0F);
        // The timer does not run below thunder strength 0.2, nor when the master switch or both
        // options are off. The last condition reads as not extraThunder and not cloudLightning.
        if (!cfg.masterEnabled || thunder < 0.2F || !cfg.extraThunder && !cfg.cloudLightning) return;
        // With frequency 1 and full thunder, a delay of 160 units passes in 160 game ticks; at
        // thunder 0.5 it takes 320.
        timer -= elapsed * cfg.thunderFrequency * thunder;
        if (timer > 0.0F) return;
        timer = nextDelay();
        // The flash brightness lies in [0.6, 1.0).
        if (cfg.cloudLightning) flash = 0.6F + RANDOM.nextFloat() * 0.4F;
        if (cfg.extraThunder) {
            Vec3 cam = camera.position();
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The sound plays 48 to 144 blocks away at a random bearing, at cloud base height,
            // with volume 2 to 4 and pitch 0.6 to 0.9.
            double dist = 48.0 + RANDOM.nextDouble() * 96.0;
            mc.level.playLocalSound(cam.x + Math.cos(angle) * dist, WeatherClock.cloudBase(mc.level),
                    cam.z + Math.sin(angle) * dist, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER,
                    2.0F + RANDOM.nextFloat() * 2.0F, 0.6F + RANDOM.nextFloat() * 0.3F, false);
        }
    }

    /** Brightness of the current in-cloud flash, 0 when none. */
    static float flash() {
        return flash;
    }

    private static float nextDelay() {
        return 160.0F + RANDOM.nextInt(480);
    }
}
