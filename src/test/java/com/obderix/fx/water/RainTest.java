/*
 * Exercises the rain, droplet and puddle effects by building small scenes, switching rain on and
 * off and sampling the particle engine tick by tick. The public particles helper turns live mod
 * particles of one category into {x, y, z, kind} rows by reading Particle's private position
 * fields through reflection. The other tests classify those rows by region, height and kind. The
 * puddle tests rely on a rainRadius of 10 around the camera and on the drying time setting, which
 * together bound where puddles form and how long they last.
 */
package com.obderix.fx.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obderix.Scenes;
import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

public class RainTest {
    /** Live particles of a category as {x, y, z, kind}: kind 0 plain, 1 droplet, 2 raindrop, 3 puddle. */
    public static List<double[]> particles(FxCategory category) {
        List<double[]> out = new ArrayList<>();
        try {
            // Particle keeps its position in private fields, so they are made accessible once and
            // then read for every particle.
            Field x = Particle.class.getDeclaredField("x"), y = Particle.class.getDeclaredField("y"),
                    z = Particle.class.getDeclaredField("z");
            x.setAccessible(true);
            y.setAccessible(true);
            z.setAccessible(true);
            for (Particle p : Minecraft.getInstance().particleEngine.particles()) {
                // Only FxParticle instances of the requested category that are still alive are
                // reported.
                if (p instanceof FxParticle fx && fx.category() == category && p.isAlive()) {
                    out.add(new double[] {x.getDouble(p), y.getDouble(p), z.getDouble(p),
                            p instanceof PuddleParticle ? 3 : p instanceof RainParticle ? 2 : p instanceof DropletParticle ? 1 : 0});
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the calling test fails instead of
            // seeing an empty list.
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Test
    void rainFallsAndItsImpactsRippleSplashMistAndDrip() {
        ClientLevel level = Scenes.level(new Vec3(0, 68, -4), 0, 30);
        // Pond over blocks x -8..-1, z 0..8, and a leaf layer at y 67 over x, z 2..7. The region
        // checks below treat these as half-open ranges, so x in [-8, 0) reaches the far edge of
        // block -1.
        Scenes.fill(level, -8, 61, 0, -1, 63, 8, Blocks.WATER.defaultBlockState());
        Scenes.fill(level, 2, 67, 2, 7, 67, 7, Blocks.OAK_LEAVES.defaultBlockState());
        level.setRainLevel(1);
        boolean ripple = false, droplet = false, mist = false, drip = false;
        for (int i = 0; i < 40; i++) {
            Scenes.run(1);
            // Each flag is ORed over all 40 ticks, so one sighting on any tick is enough.
            for (double[] p : particles(FxCategory.RAIN)) {
                boolean water = p[0] >= -8 && p[0] < 0 && p[2] >= 0 && p[2] < 9;
                boolean leaves = p[0] >= 2 && p[0] < 8 && p[2] >= 2 && p[2] < 8;
                // Ripple: a plain particle over the pond in the surface band between y 63.5 and
                // 64.05.
                ripple |= water && p[3] == 0 && p[1] > 63.5 && p[1] < 64.05;
                // Droplet: on open ground at or above y 64, away from both the pond and the
                // leaves.
                droplet |= !water && !leaves && p[3] == 1 && p[1] >= 64;
                // Mist: a plain particle anywhere, just above the surface band.
                mist |= p[3] == 0 && p[1] > 64.15 && p[1] < 65;
                // Drip: a droplet under the leaves, below their y 67 layer.
                drip |= leaves && p[3] == 1 && p[1] < 67;
            }
        }
        assertTrue(FxManager.count(FxCategory.RAIN) > 0, "rain");
        assertTrue(ripple, "ripple");
        assertTrue(droplet, "droplet");
        assertTrue(mist, "mist");
        assertTrue(drip, "drip");
    }

    @Test
    void puddlesGrowInRainDryAfterwardsAndRippleUnderFootsteps() {
        ClientLevel level = Scenes.level(new Vec3(0, 66, 0), 0, 30);
        ModConfig.get().rainRadius = 10;
        level.setRainLevel(1);
        Scenes.run(10);
        int early = FxManager.count(FxCategory.PUDDLE);
        Scenes.run(190);
        // Puddles must already exist after 10 ticks and be more numerous after 200.
        assertTrue(FxManager.count(FxCategory.PUDDLE) > early && early > 0, "puddles grow");
        level.setRainLevel(0);
        Scenes.run(40);
        LivingEntity walker = new LivingEntity(level, 0.6F, 1.8F);
        // The walker starts at x -9 and moves 0.25 per tick east, crossing 10 blocks in the 40
        // ticks below while rain is off.
        walker.setPos(-9, 64, 2);
        walker.setDeltaMovement(new Vec3(0.25, 0, 0));
        level.addEntity(walker);
        int stirred = 0;
        for (int i = 0; i < 40; i++) {
            Scenes.run(1);
            // PUDDLE-category particles beyond the puddles themselves are the footstep ripples;
            // the peak over the walk is kept because they come and go from tick to tick.
            stirred = Math.max(stirred, FxManager.count(FxCategory.PUDDLE) - puddles());
        }
        assertTrue(stirred > 0, "footsteps ripple the puddles");
        // With a 10 second drying time, 80 ticks without rain must clear every puddle.
        ModConfig.get().puddleDryingSeconds = 10;
        Scenes.run(80);
        assertEquals(0, FxManager.count(FxCategory.PUDDLE), "dried");
    }

    /** Live puddles, those with x below {@code west} when it is given. */
    static int puddles(double... west) {
        // The varargs parameter makes the bound optional; only its first value is used.
        return (int) particles(FxCategory.PUDDLE).stream()
                .filter(p -> p[3] == 3 && (west.length == 0 || p[0] < west[0])).count();
    }

    private static ClientLevel puddleScene() {
        ClientLevel level = Scenes.level(new Vec3(0, 66, 0), 0, 30);
        ModConfig.get().rainRadius = 10;
        // Falling rain is off while the rain level stays 1, so puddles still form.
        ModConfig.get().fallingRain = false;
        level.setRainLevel(1);
        return level;
    }

    @Test
    void puddleCoverageSetsHowManyPuddlesForm() {
        puddleScene();
        int[] seen = new int[3];
        for (int i = 0; i < 3; i++) {
            // Coverage steps through 0.05, 0.5 and 0.95 in one scene with 15 ticks each, and the
            // counts must rise at every step.
            ModConfig.get().puddleCoverage = 0.05F + i * 0.45F;
            Scenes.run(15);
            seen[i] = puddles();
        }
        assertTrue(seen[0] < seen[1] && seen[1] < seen[2], java.util.Arrays.toString(seen));
    }

    @Test
    void puddlesDryByTheirTimeUnderARoofAndGoWithTheirBlock() {
        ClientLevel level = puddleScene();
        ModConfig.get().puddleDryingSeconds = 10;
        Scenes.run(40);
        double[] one = particles(FxCategory.PUDDLE).stream().filter(p -> p[3] == 3).findFirst().orElseThrow();
        // This is the block at y 63 under the puddle's x and z. Turning it to stone must drop its
        // puddles at once, before any tick runs.
        BlockPos under = BlockPos.containing(one[0], 63, one[2]);
        level.setServerVerifiedBlockState(under, Blocks.STONE.defaultBlockState(), 0);
        assertTrue(particles(FxCategory.PUDDLE).stream().noneMatch(p -> p[3] == 3
                && BlockPos.containing(p[0], 63, p[2]).equals(under)), "a changed block drops its puddles");
        // A stone roof at y 66 over x -11..-1, z -11..11 shades the west half. After 45 ticks no
        // puddle may remain with x below 0, while puddles to the east stay.
        Scenes.fill(level, -11, 66, -11, -1, 66, 11, Blocks.STONE.defaultBlockState());
        Scenes.run(45);
        assertTrue(puddles(0) == 0 && puddles() > 0, "puddles under a roof dry while it rains elsewhere");
        level.setRainLevel(0);
        Scenes.run(36); // wetness 85 / 400 dries in 42.5 ticks at 10 s
        assertTrue(puddles() > 0, "still wet before the drying time");
        // Ten more ticks bring the total to 46, past the drying time.
        Scenes.run(10);
        assertEquals(0, puddles(), "dry after it");
    }
}
