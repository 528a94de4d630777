/*
 * Spawns client-side rain and snow impact effects in a disc around the camera. Each tick, tick
 * samples random columns in that disc, with the count scaled by rain strength squared and the
 * configured density. For each column, impactAttempt chooses a water ripple, bouncing droplets, a
 * leaf drip, a snow puff or storm mist, and it leaves the impact to PuddleTracker or to the live
 * rain particles when they claim it. RainParticle calls impact when a falling drop hits a block,
 * and that path uses the same spawn helpers. Wind is copied into static fields by updateWind
 * before spawning, and the mutable positions and RANDOM are shared statics that each call
 * overwrites.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.weather.FallingSnow;
import com.obderix.weather.StormSky;
import com.obderix.weather.WeatherClock;
import com.obderix.weather.WeatherWind;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RainImpactHandler {
    /**
     * Attempts per square block of the radius squared, at full rain and density. With radius 32
     * this gives 1024 × 0.08 = 81.92 attempts, and at rain 0.5 the factor 0.25 drops it to 20.48,
     * which rounds randomly to 20 or 21.
     */
    private static final float ATTEMPTS_PER_AREA = 0.08f;
    /**
     * A column is skipped when its top lies more than this many blocks above or below the camera.
     */
    private static final int MAX_VERTICAL_OFFSET = 48;
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Reused positions: COLUMN is the precipitation query at the heightmap top, SURFACE is the
     * block just under it, and BELOW is the cell under a leaf. Each stays valid only until the
     * next call overwrites it.
     */
    private static final BlockPos.MutableBlockPos COLUMN = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos SURFACE = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos BELOW = new BlockPos.MutableBlockPos();
    // Wind from the last sample, applied to spawned droplets
    private static double windX;
    private static double windZ;

    private RainImpactHandler() {
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        ModConfig cfg = ModConfig.get();
        // Nothing spawns without a level, while WeatherClock reports no elapsed time, when both
        // rain and snow effects are off, or once the ambient budget is used up.
        if (level == null || WeatherClock.elapsed() == 0
                || !cfg.masterEnabled || !(cfg.rainEnabled || cfg.weatherSnow)
                || !FxManager.hasAmbientBudget()) {
            return;
        }

        float rain = StormSky.rain(level, 1f);
        if (rain <= 0.05f) {
            return;
        }

        Camera camera = mc.gameRenderer.mainCamera();
        if (!camera.isInitialized()) {
            return;
        }
        // Wind is sampled once before the attempts, so every particle spawned this tick drifts the
        // same way.
        updateWind(level, cfg);
        Vec3 cam = camera.position();
        int radius = cfg.rainRadius;
        // Squaring rain makes light rain sparse: at rain 0.3 only 9% of the full-rain attempts are
        // made.
        int attempts = roundRandomly(radius * radius * ATTEMPTS_PER_AREA * cfg.rainDensity * rain * rain);
        for (int i = 0; i < attempts && FxManager.hasAmbientBudget(); i++) {
            impactAttempt(level, cfg, cam, radius, false);
        }

        if (cfg.rainEnabled && cfg.rainMist && rain > 0.5f) {
            float thunder = StormSky.thunder(level, 1f);
            // With rain 0.9, no thunder and density 1, this gives 0.5 × 0.9 = 0.45, so one mist
            // puff spawns 45% of the time. Full thunder multiplies that by 4, to 1.8.
            int mistAttempts = roundRandomly((rain - 0.4f) * (1f + thunder * 3f) * cfg.rainDensity * 0.9f);
            for (int i = 0; i < mistAttempts && FxManager.hasAmbientBudget(); i++) {
                impactAttempt(level, cfg, cam, radius, true);
            }
        }
    }

    private static void updateWind(ClientLevel level, ModConfig cfg) {
        windX = WeatherWind.x(level, 1f);
        windZ = WeatherWind.z(level, 1f);
    }

    private static void impactAttempt(ClientLevel level, ModConfig cfg, Vec3 cam, int radius, boolean mist) {
        int cx = Mth.floor(cam.x);
        int cz = Mth.floor(cam.z);
        int x = cx + RANDOM.nextInt(radius * 2 + 1) - radius;
        int z = cz + RANDOM.nextInt(radius * 2 + 1) - radius;
        int dx = x - cx;
        int dz = z - cz;
        // Samples the bounding square and rejects points outside the disc or in unloaded chunks.
        // Shifting right by 4 gives the chunk coordinate.
        if (dx * dx + dz * dz > radius * radius || !level.hasChunk(x >> 4, z >> 4)) {
            return;
        }

        // The MOTION_BLOCKING height is the first free y above the column, so the struck block
        // sits at top - 1.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (top <= level.getMinY() || Math.abs(top - cam.y) > MAX_VERTICAL_OFFSET) {
            return;
        }

        Biome.Precipitation precipitation = level.getPrecipitationAt(COLUMN.set(x, top, z));
        if (precipitation == Biome.Precipitation.NONE) {
            return;
        }
        SURFACE.set(x, top - 1, z);

        // Random point within the column; rain impacts inside the live rain zone
        // are left to the falling rain particles
        double fx = RANDOM.nextDouble();
        double fz = RANDOM.nextDouble();
        // fx and fz lie in [0,1) and place the impact inside the block. Plain rain near the camera
        // is skipped while FallingRain runs, because RainParticle reports those hits through
        // impact, and spawning here as well would double the splashes.
        if (!mist && precipitation == Biome.Precipitation.RAIN && FallingRain.active()
                && tracksImpacts(cam, x + fx, z + fz)) {
            return;
        }
        // Snow columns never reach the rain branches. They puff only when snow effects are on, the
        // attempt is not mist, and FallingSnow is inactive.
        if (precipitation == Biome.Precipitation.SNOW) {
            if (cfg.weatherSnow && !mist && !FallingSnow.active()) {
                snowPoof(level, SURFACE, x + fx, z + fz);
            }
            return;
        }
        if (!cfg.rainEnabled) {
            return;
        }

        FluidState fluid = level.getFluidState(SURFACE);
        if (fluid.is(FluidTags.WATER)) {
            // The fluid height is added to the block y to give the visible water level.
            double surfaceY = SURFACE.getY() + fluid.getHeight(level, SURFACE);
            if (mist) {
                spawnMist(level, x + fx, surfaceY, z + fz);
            } else if (cfg.rainWaterRipples) {
                spawnRipple(level, x + fx, surfaceY + 0.01, z + fz);
            }
            return;
        }
        // Fluids other than water produce nothing.
        if (!fluid.isEmpty()) {
            return;
        }
        if (!mist && PuddleTracker.rainImpact(level, x + fx, z + fz)) {
            return; // the puddle handles this impact
        }

        // Shape max on the impacted face, so fences, slabs, dirt paths, snow
        // layers, leaves and walls all report the face droplets strike.
        BlockState state = level.getBlockState(SURFACE);
        VoxelShape shape = state.getCollisionShape(level, SURFACE);
        if (shape.isEmpty()) {
            return;
        }
        // Reading the top of the collision shape at the point fx, fz gives the height of the face
        // the drop actually strikes, for example 0.5 on a bottom slab.
        double surfaceY = SURFACE.getY() + shape.max(Direction.Axis.Y, fx, fz);
        if (mist) {
            spawnMist(level, x + fx, surfaceY, z + fz);
        } else if (state.is(BlockTags.LEAVES)) {
            // Only 30% of leaf impacts drip.
            if (cfg.weatherLeafDrips && RANDOM.nextFloat() < 0.3f) {
                leafDrip(level, x + fx, SURFACE.getY(), z + fz);
            }
        } else if (cfg.rainGroundDroplets) {
            spawnBounce(level, x + fx, surfaceY + 0.02, z + fz);
        }
    }

    /** Whether an impact at this footprint is close enough to the camera to be
        handled by the live rain particles. */
    static boolean tracksImpacts(Vec3 camera, double x, double z) {
        // The radius is the smallest of 12, rainRadius and cullDistance. With rainRadius 32 and
        // cullDistance 8 it is 8. RainParticle uses the same test to decide when to ray-cast.
        double radius = Math.min(12, Math.min(ModConfig.get().rainRadius, ModConfig.get().cullDistance));
        double dx = x - camera.x;
        double dz = z - camera.z;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Spawns the ripple, droplets or leaf drip for a raindrop that hit the top of a block. */
    static void impact(ClientLevel level, BlockHitResult hit) {
        ModConfig cfg = ModConfig.get();
        Vec3 pos = hit.getLocation();
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Only hits on upward faces within the tracked radius, and only while ambient budget
        // remains, produce effects.
        if (!tracksImpacts(camera, pos.x, pos.z) || !FxManager.hasAmbientBudget()
                || hit.getDirection() != Direction.UP) {
            return;
        }
        BlockPos block = hit.getBlockPos();
        if (level.getFluidState(block).is(FluidTags.WATER)) {
            if (cfg.rainWaterRipples) {
                spawnRipple(level, pos.x, pos.y + 0.01, pos.z);
            }
            return;
        }
        if (!level.getFluidState(block).isEmpty()) {
            return;
        }
        // Wind is refreshed here because impact can run outside tick, and the droplets should use
        // the current wind.
        updateWind(level, cfg);
        if (PuddleTracker.rainImpact(level, pos.x, pos.z)) {
            return;
        }
        if (level.getBlockState(block).is(BlockTags.LEAVES)) {
            if (cfg.weatherLeafDrips && RANDOM.nextFloat() < 0.3f) {
                leafDrip(level, pos.x, block.getY(), pos.z);
            }
        } else if (cfg.rainGroundDroplets) {
            spawnBounce(level, pos.x, pos.y + 0.02, pos.z);
        }
    }

    /** Expanding water ring from a raindrop. */
    private static void spawnRipple(ClientLevel level, double x, double y, double z) {
        spawnRipple(level, x, y, z, FxCategory.RAIN, 1f);
    }

    /** Expanding water ring; radius caps its final size. */
    public static void spawnRipple(ClientLevel level, double x, double y, double z, FxCategory category, float radius) {
        if (!FxManager.canSpawn(x, y, z)) {
            return;
        }
        // With radius 1 the ring ends between 0.28 and 0.46, while radius 0.2 caps it at 0.2. The
        // start size never exceeds the end size.
        float end = Math.min(radius, 0.28f + RANDOM.nextFloat() * 0.18f);
        int life = 14 + RANDOM.nextInt(8);
        FxManager.add(new FxParticle(level, x, y, z, FxSprite.RING_THICK, category)
                .life(life).flat().size(Math.min(0.05f, end), end).alpha(0.7f, 0f)
                .tint(0.88f, 0.95f, 1f));
        // The thin inner ring is 55% of the size, lives 4 ticks longer and sits 0.002 higher, so
        // the two flat quads do not share a plane.
        FxManager.add(new FxParticle(level, x, y + 0.002, z, FxSprite.RING_THIN, category)
                .life(life + 4).flat().size(Math.min(0.02f, end * 0.55f), end * 0.55f).alpha(0.5f, 0f)
                .tint(0.95f, 0.98f, 1f));
    }

    /**
     * Throws 1 to 3 droplets, each checked against the general budget, outward at 0.015 to 0.05
     * plus wind and upward at 0.08 to 0.18. A small ring follows.
     */
    private static void spawnBounce(ClientLevel level, double x, double y, double z) {
        int count = 1 + RANDOM.nextInt(3);
        for (int i = 0; i < count && FxManager.hasBudget(); i++) {
            if (FxManager.canSpawn(x, y, z)) {
                double angle = RANDOM.nextDouble() * Math.PI * 2.0;
                double speed = 0.015 + RANDOM.nextDouble() * 0.035;
                FxManager.add(new DropletParticle(level, x, y, z, FxCategory.RAIN,
                        0.035f + RANDOM.nextFloat() * 0.025f,
                        7 + RANDOM.nextInt(7),
                        Math.cos(angle) * speed + windX, 0.08 + RANDOM.nextDouble() * 0.10,
                        Math.sin(angle) * speed + windZ));
            }
        }
        if (FxManager.canSpawn(x, y, z)) {
            FxManager.add(new FxParticle(level, x, y, z, FxSprite.RING_THIN, FxCategory.RAIN)
                    .life(8).flat().size(0.03f, 0.13f).alpha(0.4f, 0f).tint(0.82f, 0.9f, 1f));
        }
    }

    /** Drip hangs below the leaf only when the space under it is open air. */
    private static void leafDrip(ClientLevel level, double x, double leafY, double z) {
        // leafY is the leaf block's integer y, so BELOW is the cell directly under the leaf.
        BELOW.set(Mth.floor(x), (int) leafY - 1, Mth.floor(z));
        if (!level.getBlockState(BELOW).isAir()) {
            return;
        }
        double y = leafY - 0.02;
        if (!FxManager.canSpawn(x, y, z)) {
            return;
        }
        // The drip starts just under the leaf's bottom face with no vertical speed, lives 40 ticks
        // and drifts at half the wind.
        FxManager.add(new DropletParticle(level, x, y, z, FxCategory.RAIN,
                0.04f + RANDOM.nextFloat() * 0.02f, 40, windX * 0.5, 0, windZ * 0.5));
    }

    private static void snowPoof(ClientLevel level, BlockPos surface, double x, double z) {
        BlockState state = level.getBlockState(surface);
        VoxelShape shape = state.getCollisionShape(level, surface);
        if (shape.isEmpty()) {
            return;
        }
        // x and z are world coordinates, so subtracting the block origin gives the local point at
        // which the shape height is read.
        double y = surface.getY() + shape.max(Direction.Axis.Y, x - surface.getX(), z - surface.getZ()) + 0.04;
        if (!FxManager.canSpawn(x, y, z)) {
            return;
        }
        float size = 0.08f + RANDOM.nextFloat() * 0.07f;
        FxManager.add(new FxParticle(level, x, y, z, FxSprite.SOFT_CIRCLE, FxCategory.RAIN)
                .life(12 + RANDOM.nextInt(8)).motion(windX * 0.6, 0.012, windZ * 0.6)
                .size(size, size * 2.2f).alpha(0.55f, 0f).tint(0.97f, 0.99f, 1f));
    }

    private static void spawnMist(ClientLevel level, double x, double y, double z) {
        if (!FxManager.canSpawn(x, y, z)) {
            return;
        }
        float size = 1.0f + RANDOM.nextFloat() * 1.0f;
        // Mist is large and faint: alpha 0.13, 1 to 2 blocks wide, living 70 to 119 ticks, and
        // drifting at twice the wind with slight jitter.
        FxManager.add(new FxParticle(level, x, y + 0.2, z, FxSprite.SOFT_CIRCLE, FxCategory.RAIN)
                .life(70 + RANDOM.nextInt(50))
                .motion(windX * 2 + (RANDOM.nextDouble() - 0.5) * 0.004, 0.004,
                        windZ * 2 + (RANDOM.nextDouble() - 0.5) * 0.004)
                .size(size, size * 1.6f).alpha(0.13f, 0f).fadeIn(0.30f).tint(0.78f, 0.84f, 0.90f));
    }

    /**
     * The expected result equals the input. For 2.3, the result is 3 with 30% probability and 2
     * otherwise.
     */
    private static int roundRandomly(float value) {
        int whole = (int) value;
        return RANDOM.nextFloat() < value - whole ? whole + 1 : whole;
    }
}
