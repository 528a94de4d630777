/*
 * Tests storm weather driven by the level's rain and thunder levels and the mod's config. Fog
 * brightness must drop in a storm by an amount that follows stormDarkening and is cancelled when
 * skyGradient is off. At full storm, thunder sounds and in-cloud flashes must occur, with the
 * extra thunder under its own switch. While the game is paused, the weather clock and rain effects
 * must not advance.
 */
package com.obderix.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

class StormSkyTest {
    private static float fogLuma(ClientLevel level, float rain, float thunder, float darkening) {
        level.setRainLevel(rain);
        level.setThunderLevel(thunder);
        ModConfig.get().stormDarkening = darkening;
        Scenes.run(1);
        Vector3fc c = Minecraft.getInstance().gameRenderer.fogColor();
        // Luma with the Rec. 601 weights, which sum to 1, so darker fog gives a smaller value; mid
        // grey at 0.5 in every channel gives 0.5.
        return c.x() * 0.299F + c.y() * 0.587F + c.z() * 0.114F;
    }

    /** Runs ticks at full storm; returns the extra thunder played and the ticks with an in-cloud flash. */
    private static int[] lightning(float frequency, boolean extraThunder, int ticks) {
        ClientLevel level = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        level.setRainLevel(1);
        level.setThunderLevel(1);
        ModConfig.get().thunderFrequency = frequency;
        ModConfig.get().extraThunder = extraThunder;
        // The played list also holds sounds from before this run, so only its growth counts as
        // extra thunder.
        int before = thunder();
        int flashes = 0;
        for (int i = 0; i < ticks; i++) {
            Scenes.run(1);
            // A tick counts once if the flash level is above zero after it, so the second value
            // counts ticks, not separate strikes.
            if (StormLightning.flash() > 0) flashes++;
        }
        return new int[] {thunder() - before, flashes};
    }

    private static int thunder() {
        return (int) Minecraft.getInstance().getSoundManager().played().stream()
                .filter(s -> s.getSoundEvent() == SoundEvents.LIGHTNING_BOLT_THUNDER).count();
    }

    @Test
    void stormDarkensTheFogAndBringsThunderAndFlashes() {
        ClientLevel level = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        float clear = fogLuma(level, 0, 0, 1);
        assertTrue(fogLuma(level, 1, 1, 1) < clear * 0.8F, "storm fog");
        int[] storm = lightning(4, true, 170);
        assertTrue(storm[0] > 0, "extra thunder");
        assertTrue(storm[1] > 0, "in-cloud flash");
    }

    @Test
    void darkeningFollowsStormDarkeningAndSkyGradient() {
        ClientLevel level = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        float clear = fogLuma(level, 0, 0, 1);
        // Darkening 0 cancels the storm's effect on fog entirely, and turning skyGradient off
        // below does the same even at 1.5.
        assertEquals(clear, fogLuma(level, 1, 1, 0), 1e-5F);
        float normal = fogLuma(level, 1, 1, 1);
        assertTrue(fogLuma(level, 1, 1, 1.5F) < normal && normal < clear);
        ModConfig.get().skyGradient = false;
        assertEquals(clear, fogLuma(level, 1, 1, 1.5F), 1e-5F);
    }

    @Test
    void extraThunderHasItsOwnSetting() {
        int[] flashesOnly = lightning(4, false, 170);
        assertEquals(0, flashesOnly[0]);
        assertTrue(flashesOnly[1] > 0);
    }

    @Test
    void weatherStandsStillWhilePaused() {
        Scenes.level(new Vec3(0, 68, 0), 0, 20).setRainLevel(1);
        Scenes.run(5);
        int rain = FxManager.count(FxCategory.RAIN);
        assertTrue(rain > 0);
        Minecraft.getInstance().setPaused(true);
        Scenes.run(10);
        assertEquals(0, WeatherClock.elapsed());
        assertEquals(rain, FxManager.count(FxCategory.RAIN));
        Minecraft.getInstance().setPaused(false);
        Scenes.run(1);
        assertEquals(1, WeatherClock.elapsed());
    }
}
