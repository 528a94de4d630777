/*
 * Drives Perf.quality through a sequence of frame rates and states on one scene; the steps depend
 * on order, since each starts from the quality the one before it left.
 */
package com.obderix.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PerfTest {
    @Test
    void qualityFollowsTheFrameRateOnlyWhileAdaptiveAndRunning() {
        Scenes.level(new Vec3(0, 68, 0), 0, 0);
        Minecraft mc = Minecraft.getInstance();
        ModConfig cfg = ModConfig.get();
        mc.setFps(30);
        Scenes.run(5);
        float low = Perf.quality();
        // Five ticks at 30 fps bring quality below 1.
        assertTrue(low < 1F, "falls below the target");
        cfg.lodEnabled = false;
        // With LOD off, low quality alone still lets fewer than 400 of 400 tries through at 20
        // blocks.
        assertTrue(FxManagerTest.spawns(20, 400) < 400, "low quality thins spawns without LOD");
        mc.setFps(55);
        Scenes.run(5);
        // At 55 fps quality neither falls further nor recovers.
        assertEquals(low, Perf.quality(), "holds between target and recovery");
        mc.setFps(0);
        Scenes.run(5);
        // A frame rate of 0 counts as no reading and leaves quality unchanged.
        assertEquals(low, Perf.quality(), "no frame rate yet");
        mc.setPaused(true);
        Scenes.run(1);
        // One paused tick puts quality back to 1.
        assertEquals(1F, Perf.quality(), "paused");
        mc.setPaused(false);
        mc.setFps(30);
        Scenes.run(5);
        cfg.adaptiveQuality = false;
        Scenes.run(1);
        // One tick after adaptive quality is switched off, quality is 1 even at 30 fps.
        assertEquals(1F, Perf.quality(), "adaptive quality off");
    }
}
