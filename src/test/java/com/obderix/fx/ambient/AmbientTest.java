/*
 * Builds a small scene for each ambient effect and runs client ticks to check that the effect
 * appears, follows its settings and stops where it should. The helpers add walking entities, count
 * the sounds the sound manager has played, count vanilla block particles in the particle engine,
 * and count quads of one sprite drawn in the last frame. Each test starts from a new level with
 * default settings through Scenes.level.
 */
package com.obderix.fx.ambient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxSprite;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AmbientTest {
    /**
     * Six blocks back from the scene origin and two above the grass top, looking toward +Z.
     */
    private static final Vec3 EYE = new Vec3(0, 66, -6);

    /**
     * Places the entity standing on the grass, whose top is at y 64, with a fixed motion.
     */
    private static LivingEntity walker(ClientLevel level, float width, double x, double z, Vec3 motion) {
        LivingEntity walker = new LivingEntity(level, width, 1.8F);
        walker.setPos(x, 64, z);
        walker.setDeltaMovement(motion);
        level.addEntity(walker);
        return walker;
    }

    /**
     * Tests compare this count before and after a run.
     */
    private static int sounds() {
        return Minecraft.getInstance().getSoundManager().played().size();
    }

    private static long motes() {
        // Motes are vanilla particles of the BLOCK type, which keeps them apart from the mod's own
        // particles.
        return Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof ParticleEngine.OptionsParticle o && o.options().getType() == ParticleTypes.BLOCK).count();
    }

    /** Quads of the sprite drawn in the last frame. */
    private static long quads(FxSprite sprite) {
        // A quad is matched to a sprite by its U0 and V0 atlas coordinates.
        return Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.particlesRenderState.quads().stream()
                .filter(q -> q.u0() == sprite.get().getU0() && q.v0() == sprite.get().getV0()).count();
    }

    private static ClientLevel swamp(long time) {
        // The clock time set here decides whether it is day or night for the firefly checks.
        ClientLevel level = Scenes.level(EYE, 0, 10);
        level.setDefaultBiome(Biomes.SWAMP);
        level.setOverworldClockTime(time);
        return level;
    }

    @Test
    void leavesFallFromACanopy() {
        ClientLevel level = Scenes.level(EYE, 0, 0);
        Scenes.fill(level, -20, 69, -20, 20, 69, 20, Blocks.OAK_LEAVES.defaultBlockState());
        // A solid leaf canopy five blocks above the grass, with leaf density raised to 3.
        ModConfig.get().leafDensity = 3;
        Scenes.run(40);
        assertTrue(FxManager.count(FxCategory.LEAF) > 0);
    }

    @Test
    void walkingThroughGrassAndLeavesRustles() {
        ClientLevel level = Scenes.level(EYE, 0, 10);
        // Short grass along the walk from z 0 to 8, with leaves two blocks tall beside it at x 1
        // to 3.
        Scenes.fill(level, -3, 64, 0, 3, 64, 8, Blocks.SHORT_GRASS.defaultBlockState());
        Scenes.fill(level, 1, 65, 0, 3, 66, 8, Blocks.OAK_LEAVES.defaultBlockState());
        // Moving 0.2 blocks a tick along +Z, the walker covers two blocks of grass in ten ticks.
        walker(level, 0.6F, 0.5, 0.5, new Vec3(0, 0, 0.2));
        int before = sounds();
        Scenes.run(10);
        assertTrue(sounds() > before, "step sound");
        assertTrue(motes() > 0, "motes");
        assertTrue(FxManager.count(FxCategory.LEAF) > 0, "leaves");
    }

    @Test
    void tumbleweedsRollThroughADryDesertButNotInRain() {
        for (float rain : new float[] {0, 1}) {
            ClientLevel level = Scenes.level(EYE, 0, 0);
            // Sand covers 145 by 145 blocks, so spawns far from the camera still land on desert
            // ground.
            Scenes.fill(level, -72, 63, -72, 72, 63, 72, Blocks.SAND.defaultBlockState());
            level.setDefaultBiome(Biomes.DESERT);
            level.setRainLevel(rain);
            ModConfig.get().cullDistance = 128;   // spawns come from 36+ blocks upwind, wherever that is
            ModConfig.get().frustumCulling = false;
            // Frustum culling and LOD are off, so the camera's direction and distance do not
            // decide the result.
            ModConfig.get().lodEnabled = false;
            Scenes.run(60);
            // The dry pass must have tumbleweeds and the rainy pass none.
            assertEquals(rain == 0, FxManager.count(FxCategory.TUMBLEWEED) > 0, "rain " + rain);
        }
    }

    @Test
    void swimmingFishLeaveTrails() {
        ClientLevel level = Scenes.level(EYE, 0, 20);
        // Water six blocks deep ahead of the camera; the fish below the surface swims along +Z at
        // 0.08 blocks a tick.
        Scenes.fill(level, -6, 58, 0, 6, 63, 12, Blocks.WATER.defaultBlockState());
        AbstractFish fish = new AbstractFish(level);
        fish.setPos(0, 61, 2);
        fish.setDeltaMovement(new Vec3(0, 0, 0.08));
        level.addEntity(fish);
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.FISH) > 0);
    }

    @Test
    void lavaBubblesWithSparksAndSmokeEachByItsSetting() {
        ClientLevel level = Scenes.level(EYE, 0, 20);
        Scenes.fill(level, -6, 62, 0, 6, 63, 10, Blocks.LAVA.defaultBlockState());
        // Lava density raised to 3.
        ModConfig.get().lavaDensity = 3F;
        Scenes.run(60);
        assertTrue(FxManager.count(FxCategory.LAVA) > 0);
        assertTrue(quads(FxSprite.SPARK) > 0 && quads(FxSprite.SMOKE_PUFF) > 0, "sparks and smoke");
        // quads reads only the last frame, and seventy ticks let smoke spawned before the switch
        // end before that frame.
        ModConfig.get().lavaSmoke = false;
        Scenes.run(70);
        assertTrue(quads(FxSprite.SPARK) > 0 && quads(FxSprite.SMOKE_PUFF) == 0, "no smoke");
        ModConfig.get().lavaSmoke = true;
        ModConfig.get().lavaSparks = false;
        // Thirty ticks are enough for earlier sparks to end, while smoke keeps being drawn.
        Scenes.run(30);
        assertTrue(quads(FxSprite.SPARK) == 0 && quads(FxSprite.SMOKE_PUFF) > 0, "no sparks");
    }

    @Test
    void firefliesGlowInASwampOnlyInTheNightWindow() {
        // At 12400 no fireflies appear in twenty ticks; at 12600 they do.
        swamp(12400);
        Scenes.run(20);
        assertEquals(0, FxManager.count(FxCategory.FIREFLY), "before dusk");
        ClientLevel level = swamp(12600);
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.FIREFLY) > 0, "after dusk");
        level.setOverworldClockTime(23500);
        // At 23500 the fireflies already out are gone within two ticks.
        Scenes.run(2);
        assertEquals(0, FxManager.count(FxCategory.FIREFLY), "dawn");
    }

    @Test
    void brushedLeavesKeepToTheBriefLimitAndFreeItWhenGone() {
        ClientLevel level = Scenes.level(EYE, 0, 10);
        Scenes.fill(level, -10, 64, 2, 10, 65, 2, Blocks.OAK_LEAVES.defaultBlockState());
        // Nineteen walkers, one per column from x -9 to 9, brush the leaf row at z 2 at the same
        // time.
        for (int x = -9; x <= 9; x++) walker(level, 0.6F, x + 0.5, 1.5, new Vec3(0.1, 0, 0));
        Scenes.run(5);
        int leaves = FxManager.count(FxCategory.LEAF);
        // The brief-leaf limit of 12 is checked once per shaken block, so the last block can push
        // the count to 14.
        assertTrue(leaves >= 12 && leaves <= 14, "limit of 12 checked per shaken block: " + leaves);
        // After 110 ticks the brief leaves have ended.
        Scenes.run(110);
        Scenes.fill(level, -10, 64, 6, 10, 65, 6, Blocks.OAK_LEAVES.defaultBlockState());
        walker(level, 0.6F, 0.5, 5.5, new Vec3(0.1, 0, 0));
        Scenes.run(5);
        // A new row brushed afterwards spawns leaves again, so the ended leaves gave back their
        // places under the limit.
        assertTrue(FxManager.count(FxCategory.LEAF) > 0, "expired brief leaves free their places");
    }

    @Test
    void rustleCooldownsPerPlantAndPerEntityAndPerWorld() {
        for (int world = 0; world < 2; world++) {
            ClientLevel level = Scenes.level(EYE, 0, 10);
            Scenes.fill(level, -1, 64, -1, 1, 64, 1, Blocks.SHORT_GRASS.defaultBlockState());
            // A walker 2.4 blocks wide covers all nine plants of the 3 by 3 patch at once.
            walker(level, 2.4F, 0.5, 0.5, new Vec3(0, 0, 0.05));
            int before = sounds();
            Scenes.run(2);
            long motes = motes();
            // Nine plants brushed in the same two ticks make one sound but at least nine motes.
            assertEquals(before + 1, sounds(), "one sound for nine plants, world " + world);
            assertTrue(motes >= 9, "a mote or two per plant");
            if (world == 1) return;   // the first world's cooldowns do not silence the second
            Scenes.run(8);
            // Over the next eight ticks there are no new motes and no new sound, since each plant
            // and the entity are on cooldown.
            assertEquals(motes, motes(), "brushed plants rest");
            assertEquals(before + 1, sounds());
            Scenes.run(20);
            // After twenty more ticks the cooldowns have run out.
            assertTrue(sounds() > before + 1, "they rustle again");
        }
    }
}
