/*
 * Checks the client start and the per-tick effects. The first test reads the settings snapshot
 * taken right after start from the seeded config file. The second builds a rainy scene with a
 * moving boat and a falling entity over water, then looks for rain, wake and splash particles
 * after twenty ticks.
 */
package com.obderix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ObdeRixClientTest {
    @Test
    void startLoadsMigratesAndClampsTheSettings() {
        Scenes.client();
        // AFTER_START is copied before any scene resets the settings, so it still shows what
        // loading the seeded file gave: 20 became 16 by migration, 999 became 48 and 5 became 200
        // by clamping, and the "NaN" string ended as the default 0.7.
        ModConfig cfg = Scenes.AFTER_START;
        assertEquals(16, cfg.snowRadius);
        assertEquals(5.0F, cfg.snowStormMultiplier);
        assertEquals(30, cfg.puddleDryingSeconds);
        assertEquals(48, cfg.rainRadius);
        assertEquals(200, cfg.particleCap);
        assertEquals(0.7F, cfg.wakeOpacity);
        assertEquals(1, cfg.snowSettingsVersion);
    }

    @Test
    void effectsTickEachClientTick() {
        // The camera stands ten blocks back at y 68, looking toward +Z and 20 degrees down over
        // the pool.
        ClientLevel level = Scenes.level(new Vec3(0, 68, -10), 0, 20);
        // Replaces the top three layers over x, z in [-6, 6] with water, so its surface is level
        // with the grass.
        Scenes.fill(level, -6, 61, -6, 6, 63, 6, Blocks.WATER.defaultBlockState());
        level.setRainLevel(1);
        AbstractBoat boat = new AbstractBoat(level);
        // The boat sits on the water and moves 0.25 blocks a tick along x, which should leave a
        // wake.
        boat.setPos(-4, 63.6, 0);
        boat.setDeltaMovement(new Vec3(0.25, 0, 0));
        level.addEntity(boat);
        LivingEntity diver = new LivingEntity(level, 0.6F, 1.8F);
        diver.setPos(2, 67, 3);
        // Falling at 0.6 blocks a tick from y 67, the entity reaches the water within the twenty
        // ticks, which should make a splash.
        diver.setDeltaMovement(new Vec3(0, -0.6, 0));
        level.addEntity(diver);
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.RAIN) > 0, "rain");
        assertTrue(FxManager.count(FxCategory.WAKE) > 0, "wake");
        assertTrue(FxManager.count(FxCategory.SPLASH) > 0, "splash");
    }
}
