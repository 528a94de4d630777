/*
 * Checks the water surface effects. Each case stages a 17 by 17 pond and adds boats, swimmers,
 * divers, fish or falling-water columns with a set motion. It then ticks the scene and counts the
 * mod's particles by category. Each case starts from a new pond, so counts from one check do not
 * carry into the next. The waterfall checks also read the ticking sound list to see how many
 * waterfall loops play and at what volume.
 */
package com.obderix.fx.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WaterEffectsTest {
    private static final Vec3 STILL = new Vec3(0, 0, 0);
    /**
     * A falling flowing-water block state, stacked into columns above the pond to make waterfalls.
     */
    private static final BlockState FALLING = Fluids.FLOWING_WATER.getFlowing(8, true).createLegacyBlock();

    /** A level with a pond of water sources over x, z in [-8, 8], surface near y 63.9. */
    private static ClientLevel pond() {
        ClientLevel level = Scenes.level(new Vec3(0, 67, -10), 0, 20);
        Scenes.fill(level, -8, 61, -8, 8, 63, 8, Blocks.WATER.defaultBlockState());
        return level;
    }

    /**
     * Position and motion are set before the entity joins the level, and the typed entity is
     * returned so tests can change its motion later.
     */
    private static <T extends Entity> T add(ClientLevel level, T entity, double x, double y, double z, Vec3 motion) {
        entity.setPos(x, y, z);
        entity.setDeltaMovement(motion);
        level.addEntity(entity);
        return entity;
    }

    @Test
    void boatWakes() {
        ClientLevel level = pond();
        // Moving 0.25 blocks per tick east makes a wake within 15 ticks; the same boat at rest in
        // a fresh pond makes none.
        add(level, new AbstractBoat(level), -5, 63.6, 0, new Vec3(0.25, 0, 0));
        Scenes.run(15);
        assertTrue(FxManager.count(FxCategory.WAKE) > 0);
        level = pond();
        add(level, new AbstractBoat(level), 0, 63.6, 0, STILL);
        Scenes.run(15);
        assertEquals(0, FxManager.count(FxCategory.WAKE), "a resting boat");
    }

    /** WAKE count after a swimmer crosses the pond with the given wake settings. */
    private static int swim(boolean player, boolean playerWakes, boolean mobWakes) {
        ClientLevel level = pond();
        ModConfig.get().playerWakes = playerWakes;
        ModConfig.get().mobWakes = mobWakes;
        // A true player flag picks a LocalPlayer, otherwise a plain LivingEntity; either one
        // starts just under the surface at y 63.2 and moves 0.15 per tick east.
        add(level, player ? new LocalPlayer(level) : new LivingEntity(level, 0.9F, 1.4F), -4, 63.2, 0, new Vec3(0.15, 0, 0));
        Scenes.run(20);
        return FxManager.count(FxCategory.WAKE);
    }

    @Test
    void swimmingWakesEachByItsSetting() {
        // In each case the other flag is set the opposite way, so the four results show that each
        // swimmer kind obeys only its own setting.
        assertTrue(swim(true, true, false) > 0, "player");
        assertTrue(swim(false, false, true) > 0, "mob");
        assertEquals(0, swim(true, false, true), "player wakes off");
        assertEquals(0, swim(false, true, false), "mob wakes off");
    }

    @Test
    void splashesOnEntryExitAndSkim() {
        ClientLevel level = pond();
        // Dropped from y 66 at 0.5 per tick downward, so it crosses the surface within six ticks.
        LivingEntity diver = add(level, new LivingEntity(level, 0.6F, 1.8F), 0, 66, 0, new Vec3(0, -0.5, 0));
        Scenes.run(6);
        assertTrue(FxManager.count(FxCategory.SPLASH) > 0, "entry");
        diver.setDeltaMovement(STILL);
        // Sixty still ticks let the entry splash die out, so the next rise comes from the exit
        // alone.
        Scenes.run(60);
        assertEquals(0, FxManager.count(FxCategory.SPLASH));
        diver.setDeltaMovement(new Vec3(0, 0.5, 0));
        Scenes.run(6);
        assertTrue(FxManager.count(FxCategory.SPLASH) > 0, "exit");
        // Placed still at the surface height of y 63.3, then moved sideways at 0.25 per tick to
        // skim.
        diver.setPos(-4, 63.3, 0);
        diver.setDeltaMovement(STILL);
        Scenes.run(60);
        assertEquals(0, FxManager.count(FxCategory.SPLASH));
        diver.setDeltaMovement(new Vec3(0.25, 0, 0));
        Scenes.run(6);
        assertTrue(FxManager.count(FxCategory.SPLASH) > 0, "skim");
    }

    /** The waterfall loops still playing. */
    private static List<WaterfallSound> loops() {
        // Only loops that have not stopped are counted.
        return Minecraft.getInstance().getSoundManager().ticking().stream()
                .filter(sound -> sound instanceof WaterfallSound && !sound.isStopped()).map(WaterfallSound.class::cast).toList();
    }

    @Test
    void waterfallFoamSoundAndZoneUpdate() {
        ClientLevel level = pond();
        // A column of falling water at x 0, z 0 from y 64 to 70 pours into the pond.
        Scenes.fill(level, 0, 64, 0, 0, 70, 0, FALLING);
        ModConfig.get().waterfallSoundVolume = 1.0F;
        Scenes.run(60);
        assertTrue(FxManager.count(FxCategory.WATERFALL) > 0);
        assertEquals(1, loops().size());
        float loud = loops().get(0).getVolume();
        ModConfig.get().waterfallSoundVolume = 0.25F;
        Scenes.run(60);
        // After the volume setting drops to a quarter, the running loop must follow it within 60
        // ticks, to within 0.02.
        assertEquals(loud * 0.25F, loops().get(0).getVolume(), 0.02F);
        // Removing the column block by block must stop its loop within one tick.
        for (int y = 64; y <= 70; y++) level.setServerVerifiedBlockState(new BlockPos(0, y, 0), Blocks.AIR.defaultBlockState(), 0);
        Scenes.run(1);
        assertEquals(0, loops().size(), "the zone went with the fall");
    }

    @Test
    void shorelineFoam() {
        pond();
        // Where the pond's edges meet the ground, shore foam must appear within 100 ticks.
        Scenes.run(100);
        assertTrue(FxManager.count(FxCategory.SHORE) > 0);
    }

    @Test
    void planktonAtNightInAWarmOcean() {
        ClientLevel level = pond();
        level.setDefaultBiome(Biomes.WARM_OCEAN);
        // A warm ocean biome at clock 18000 sets the night scene, and the moving swimmer stirs the
        // water.
        level.setOverworldClockTime(18000);
        add(level, new LivingEntity(level, 0.6F, 1.8F), -4, 63.2, 0, new Vec3(0.15, 0, 0));
        Scenes.run(20);
        assertTrue(FxManager.count(FxCategory.PLANKTON) > 0);
    }

    @Test
    void bubblesPopAtTheSurface() {
        ClientLevel level = pond();
        // A slow fish near the surface. The peak BUBBLE count over 80 ticks is kept because
        // bubbles pop and disappear.
        add(level, new AbstractFish(level), -4, 63.3, 0, new Vec3(0.05, 0, 0));
        int pops = 0;
        for (int i = 0; i < 80; i++) {
            Scenes.run(1);
            pops = Math.max(pops, FxManager.count(FxCategory.BUBBLE));
        }
        assertTrue(pops > 0);
    }

    @Test
    void boatWakeHysteresis() {
        ClientLevel level = pond();
        // At 0.025 blocks per tick a boat never starts a wake. A wake already started at 0.25
        // keeps going at 0.025 and stops only at 0.01. So the start threshold lies above 0.025,
        // and the stop threshold lies between 0.01 and 0.025.
        add(level, new AbstractBoat(level), -6, 63.6, 2, new Vec3(0.025, 0, 0));
        Scenes.run(30);
        assertEquals(0, FxManager.count(FxCategory.WAKE), "too slow to start");
        level = pond();
        AbstractBoat boat = add(level, new AbstractBoat(level), -6, 63.6, 2, new Vec3(0.25, 0, 0));
        Scenes.run(10);
        boat.setDeltaMovement(new Vec3(0.025, 0, 0));
        Scenes.run(70);
        assertTrue(FxManager.count(FxCategory.WAKE) > 0, "fast enough to keep going");
        boat.setDeltaMovement(new Vec3(0.01, 0, 0));
        Scenes.run(70);
        assertEquals(0, FxManager.count(FxCategory.WAKE), "slow enough to stop");
    }

    @Test
    void waterfallZonesNeedAnOpenPoolAndAdjacentColumnsShareOne() {
        ClientLevel level = Scenes.level(new Vec3(0, 67, -10), 0, 20);
        // Without a pond the column lands on dry ground and gets no loop.
        Scenes.fill(level, 0, 64, 0, 0, 70, 0, FALLING);
        Scenes.run(20);
        assertEquals(0, loops().size(), "onto dry ground");
        level = pond();
        // A stone layer at y 64 over x and z -1..1 covers the pool around the column; the column
        // fill then replaces its centre block.
        Scenes.fill(level, -1, 64, -1, 1, 64, 1, Blocks.STONE.defaultBlockState());
        Scenes.fill(level, 0, 64, 0, 0, 70, 0, FALLING);
        Scenes.run(20);
        assertEquals(0, loops().size(), "into a covered pool");
        level = pond();
        // Columns at x 0 and 1 touch and share one loop; further down, columns at x -3 and 3 stand
        // apart and get one loop each.
        Scenes.fill(level, 0, 64, 0, 1, 70, 0, FALLING);
        Scenes.run(20);
        assertEquals(1, loops().size(), "one wide fall");
        level = pond();
        Scenes.fill(level, -3, 64, 0, -3, 70, 0, FALLING);
        Scenes.fill(level, 3, 64, 0, 3, 70, 0, FALLING);
        Scenes.run(20);
        assertEquals(2, loops().size(), "two falls");
    }
}
