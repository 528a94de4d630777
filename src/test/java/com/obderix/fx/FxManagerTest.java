/*
 * Tests FxManager's spawn checks, particle budget and world handling on new scenes, with the
 * camera at (0, 68, 0) looking toward +Z. The helpers build long-lived particles at y 68, count
 * how many of a batch of canSpawn calls pass, and fill the budget with wake particles. Together
 * the tests cover frustum, distance and LOD culling, the cap and its ambient reserve, how quality
 * reacts to the frame rate, clearing on a world change, counting of adds and removals, and the
 * master switch.
 */
package com.obderix.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FxManagerTest {
    static FxParticle particle(ClientLevel level, double x, double z, FxCategory category) {
        // A life of 400 ticks keeps these particles alive through every run in these tests.
        return new FxParticle(level, x, 68, z, FxSprite.SOFT_CIRCLE, category).life(400);
    }

    static int spawns(double z, int tries) {
        // Counting passes over many tries measures how much LOD or low quality thins spawns at one
        // spot.
        int passed = 0;
        for (int i = 0; i < tries; i++) if (FxManager.canSpawn(0, 68, z)) passed++;
        return passed;
    }

    /**
     * Adds wake particles at (0, 8) until the total reaches the target; callers keep the target
     * below the cap so that each add raises the total.
     */
    static void fill(ClientLevel level, int total) {
        while (FxManager.total() < total) FxManager.add(particle(level, 0, 8, FxCategory.WAKE));
    }

    @Test
    void budgetCullingAndQualityHoldFromTheStart() {
        ClientLevel level = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        Minecraft mc = Minecraft.getInstance();
        // Set explicitly so the cap and reserve numbers below hold.
        ModConfig.get().particleCap = 200;
        level.setRainLevel(1);
        assertTrue(FxManager.canSpawn(0, 68, 20), "near, ahead");
        // 70 blocks ahead is past the cull distance, and 20 blocks behind is outside the view.
        assertFalse(FxManager.canSpawn(0, 68, 70), "beyond cull distance");
        assertFalse(FxManager.canSpawn(0, 68, -20), "behind");
        // At 60 blocks, LOD lets fewer than half of 400 tries through.
        assertTrue(spawns(60, 400) < 200, "thinned by LOD");
        // The centre is outside the 90 degree view, the 4-block quad is not.
        FxManager.add(particle(level, 5, 4, FxCategory.SPLASH).size(4, 4));
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.RAIN) > 0, "rain");
        // The last frame must contain a quad of size 4, which is the large particle placed above.
        assertTrue(mc.gameRenderer.gameRenderState().levelRenderState.particlesRenderState.quads().stream()
                .anyMatch(q -> q.size() == 4), "large particle drawn by its extent");
        // Adds until one is refused; with a cap of 200 this stops at exactly 200.
        while (FxManager.add(particle(level, 0, 8, FxCategory.WAKE))) { }
        assertEquals(200, FxManager.total(), "cap");
        // Ambient spawns stop before the cap is reached, which leaves a reserve.
        assertFalse(FxManager.hasAmbientBudget(), "reserve");
        mc.setFps(20);
        Scenes.run(30);
        // Thirty ticks at 20 fps push quality down to its floor of 0.25, and hasBudget is then
        // false.
        assertEquals(0.25F, Perf.quality(), "quality falls");
        assertFalse(FxManager.hasBudget());
        mc.setFps(120);
        Scenes.run(80);
        // Eighty ticks at 120 fps bring quality back to 1.
        assertEquals(1F, Perf.quality(), "quality recovers");
        Scenes.level(new Vec3(0, 68, 0), 0, 0);
        Scenes.run(1);
        // One tick after a new level is set, the old level's wake and splash particles are gone.
        assertEquals(0, FxManager.count(FxCategory.WAKE), "world change");
        assertEquals(0, FxManager.count(FxCategory.SPLASH), "world change");
    }

    @Test
    void budgetCountsEveryAddAndRemovalOfTheCurrentWorldOnly() {
        ClientLevel old = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        FxParticle stale = particle(old, 0, 8, FxCategory.WAKE);
        assertTrue(FxManager.add(stale));
        ClientLevel level = Scenes.level(new Vec3(0, 68, 0), 0, 0);
        FxParticle wake = particle(level, 0, 8, FxCategory.WAKE);
        assertTrue(FxManager.add(wake));
        // The stale particle belongs to the replaced world, so removing it does not lower the
        // current count.
        stale.remove();
        assertEquals(1, FxManager.count(FxCategory.WAKE), "late removal from the old world ignored");
        wake.remove();
        wake.remove();
        // The second remove of the same particle is not counted again, so the total ends at 0.
        assertEquals(0, FxManager.total(), "removal counted once");
        FxParticle fromOld = particle(old, 0, 8, FxCategory.WAKE);
        // A particle built for another level is refused and killed at once.
        assertFalse(FxManager.add(fromOld), "particle of another world");
        assertFalse(fromOld.isAlive());
        ModConfig cfg = ModConfig.get();
        cfg.particleCap = 200;
        fill(level, 179);
        assertTrue(FxManager.hasAmbientBudget());
        fill(level, 180);
        assertTrue(FxManager.hasBudget());
        // With cap 200 the reserve is a tenth, 20: at 179 ambient spawns still pass, and at 180
        // only the general budget remains.
        assertFalse(FxManager.hasAmbientBudget(), "reserve of a tenth");
        cfg.particleCap = 2000;
        fill(level, 1903);
        assertTrue(FxManager.hasAmbientBudget());
        fill(level, 1904);
        // With cap 2000 a tenth would be 200, but the reserve is held to 96, so ambient spawns
        // stop at 2000 minus 96, which is 1904.
        assertFalse(FxManager.hasAmbientBudget(), "reserve at most 96");
        cfg.masterEnabled = false;
        FxParticle off = particle(level, 0, 8, FxCategory.WAKE);
        assertFalse(FxManager.add(off), "master switch");
        assertFalse(off.isAlive());
        // With the master switch off, add refuses and kills the particle, and canSpawn fails even
        // 2 blocks ahead.
        assertFalse(FxManager.canSpawn(0, 68, 2));
    }

    @Test
    void spawnCullingRules() {
        Scenes.level(new Vec3(0, 68, 0), 0, 0);
        ModConfig cfg = ModConfig.get();
        // Three blocks behind the camera still passes, so very near spawns skip the view test.
        assertTrue(FxManager.canSpawn(0, 68, -3), "very close behind");
        assertTrue(FxManager.inRange(0, 68, -60), "range ignores direction");
        // inRange passes 60 blocks behind and fails at 70, whatever the direction.
        assertFalse(FxManager.inRange(0, 68, -70));
        cfg.frustumCulling = false;
        assertTrue(FxManager.canSpawn(0, 68, -20), "frustum culling off");
        cfg.lodEnabled = false;
        // With both frustum culling and LOD off, all 400 tries at 60 blocks pass.
        assertEquals(400, spawns(60, 400), "LOD off");
        cfg.cullDistance = 100;
        // Raising the cull distance to 100 lets a spawn 90 blocks behind pass, since frustum
        // culling is still off.
        assertTrue(FxManager.canSpawn(0, 68, -90), "cull distance setting");
    }
}
