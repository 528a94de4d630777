package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.Perf;
import com.obderix.render.CausticField;
import com.obderix.weather.StormSky;
import com.obderix.weather.WeatherClock;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Sunlit caustic patches on the floors of water around the camera. Also
 * computes the sun direction, underwater light level and refraction slope that
 * other water effects read.
 */
public final class Caustics {
    private Caustics() {}

    private static final RandomSource RANDOM = RandomSource.create();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    /**
     * Keys use y 0, so each x/z column holds at most one patch.
     */
    private static final Set<Long> ACTIVE = new HashSet<>();
    private static final int RADIUS = 10;
    private static final int MAX_DEPTH = 48;
    private static ClientLevel lastLevel;
    private static float light;
    private static float slope;
    private static float sunX;
    private static float sunY;

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        ModConfig c = ModConfig.get();
        // Reset first so every early return leaves light at 0, which makes live patches remove
        // themselves.
        light = 0f;
        // Particles from the old level skip their removal from this set once the level changes.
        if (level != lastLevel) { lastLevel = level; ACTIVE.clear(); }
        if (level == null || !c.masterEnabled || (!c.caustics && !c.underwaterSunRays)
                || FxManager.shaderPackActive()
                || !level.canHaveWeather() || !mc.gameRenderer.mainCamera().isInitialized()) return;

        // Sun direction in the X/Y plane from the sun angle attribute.
        float sunAngle = mc.gameRenderer.mainCamera().attributeProbe().getValue(EnvironmentAttributes.SUN_ANGLE, 1f) * Mth.DEG_TO_RAD;
        sunY = Mth.cos(sunAngle);
        // The sun path lies in the X/Y plane, so the sun direction has no Z component.
        sunX = -Mth.sin(sunAngle);
        if (sunY < 0.12f) return;                  // sun too low
        // Rain and thunder dim the light.
        float weatherLight = 1f - StormSky.storm(StormSky.rain(level, 1f), StormSky.thunder(level, 1f)) * 0.75f;
        // With sunY 0.37 and no storm this is 0.5 × 0.7165 ≈ 0.36. The ramp term reaches 1 at sunY
        // 0.62.
        light = weatherLight * Mth.clamp((sunY - 0.12f) / 0.5f, 0f, 1f) * (0.55f + 0.45f * sunY);
        // Refraction into water (index 1.333): horizontal run per unit of depth.
        float refracted = sunX / 1.333f;
        // Dividing the sine by 1.333 bends the ray into the water, then sine over cosine gives the
        // run. sunX 0.5 gives 0.375 and a slope of about 0.405. Since |refracted| ≤ 0.75, the root
        // stays real.
        slope = refracted / Mth.sqrt(1f - refracted * refracted);
        if (light < 0.05f || WeatherClock.elapsed() == 0 || !FxManager.hasAmbientBudget()) return;

        if (c.caustics && !CausticField.active()) {
            // Quality 0.5 allows 80 patches.
            int cap = Math.round(160.0f * Perf.quality());
            if (FxManager.count(FxCategory.CAUSTIC) >= cap) return;
            Vec3 cam = mc.gameRenderer.mainCamera().position();
            // At most 32 tries per tick.
            for (int i = 0; i < 32 && FxManager.count(FxCategory.CAUSTIC) < cap && FxManager.hasAmbientBudget(); i++) {
                // Offsets span -10..10 inclusive.
                int x = Mth.floor(cam.x) + RANDOM.nextInt(RADIUS * 2 + 1) - RADIUS;
                int z = Mth.floor(cam.z) + RANDOM.nextInt(RADIUS * 2 + 1) - RADIUS;
                long key = BlockPos.asLong(x, 0, z);
                if (ACTIVE.contains(key) || !level.hasChunk(x >> 4, z >> 4)) continue;

                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int floor = CausticField.findFloor(level, x, top, z);
                // MIN_VALUE means the column has no usable floor.
                if (floor == Integer.MIN_VALUE) continue;
                float strength = strength(level, x, floor, z);
                if (strength < 0.05f || !FxManager.canSpawn(x + 0.5, floor + 0.006, z + 0.5)) continue;
                FxManager.add(new CausticParticle(level, x, floor, z, key, ACTIVE, strength));
            }
        }
    }

    /** Underwater sunlight level for this tick, 0 when the sun is down or effects are off. */
    public static float light() { return light; }

    /**
     * Horizontal X run of the refracted sun ray per block of rise.
     */
    public static float slope() { return slope; }

    /** Horizontal component of the sun direction. */
    public static float sunX() { return sunX; }

    /**
     * Vertical component of the sun direction.
     */
    public static float sunY() { return sunY; }

    /**
     * Whether sunlight reaches {@code eye} through the water above it: follows
     * the refracted ray up to the water surface, then checks the sky from there.
     */
    public static boolean sunlit(ClientLevel level, Vec3 eye) {
        if (sunY <= 0.12f) return false;
        Vec3 end = eye;
        // Climbs in half-block steps, shifted by slope in X per unit of rise, until the first
        // non-water point. 100 steps reach 49.5 blocks up.
        for (int i = 0; i < 100; i++) {
            end = eye.add(slope * i * 0.5, i * 0.5, 0);
            POS.set(end.x, end.y, end.z);
            if (!level.hasChunk(POS.getX() >> 4, POS.getZ() >> 4)) return false;  // don't query unloaded chunks
            if (!level.getFluidState(POS).is(FluidTags.WATER)) break;
            if (i == 99) return false;                               // no surface within range
        }
        // Anything solid between the point and the surface blocks the light.
        if (level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType()
                != HitResult.Type.MISS) return false;
        return surfaceSunlit(level, end);
    }

    /** Whether the sun is visible from {@code end} on the water surface. */
    public static boolean surfaceSunlit(ClientLevel level, Vec3 end) {
        if (sunY <= 0.12f) return false;
        // Trace toward the sun up to the world top, at most 160 blocks.
        float height = Math.min(160f, (level.getMaxY() - (float)end.y) / sunY);
        // Starts just off the surface point.
        Vec3 a = end.add(sunX * 0.05, sunY * 0.05, 0);
        Vec3 b = end.add(sunX * height, sunY * height, 0);
        // Z stays constant along the ray, so only X is stepped, every 8 blocks.
        for (int s = 0; s <= height; s += 8)
            if (!level.hasChunk(Mth.floor(end.x + sunX * s) >> 4, Mth.floor(end.z) >> 4)) return false;
        if (!level.canSeeSky(POS.set(b.x, b.y, b.z))) return false;
        return level.clip(new ClipContext(a, b, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType()
                == HitResult.Type.MISS;
    }

    /** Fade factor near the edge of the spawn square around the camera. */
    static float visibility(double x, double z) {
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double edge = Math.max(Math.abs(x - cam.x), Math.abs(z - cam.z));
        // Uses the larger axis distance. It is 1 up to 8 blocks out and 0 from 11; 9.5 gives 0.5.
        return (float)Mth.clamp((RADIUS + 1 - edge) / 3.0, 0, 1);
    }

    /**
     * Caustic strength for the water floor at {@code (x, floor, z)}: needs a
     * full solid face below and direct sun, and fades with water depth.
     */
    static float strength(ClientLevel level, int x, int floor, int z) {
        if (light < 0.05f || !level.hasChunk(x >> 4, z >> 4)) return 0f;
        POS.set(x, floor, z);
        if (!level.getFluidState(POS).is(FluidTags.WATER)) return 0f;
        POS.set(x, floor - 1, z);
        BlockState bed = level.getBlockState(POS);
        if (!Block.isFaceFull(bed.getCollisionShape(level, POS), Direction.UP)) return 0f;
        int depth = 1;
        while (depth < MAX_DEPTH && level.getFluidState(POS.set(x, floor + depth, z)).is(FluidTags.WATER)) depth++;
        if (depth >= MAX_DEPTH || !sunlit(level, new Vec3(x + 0.5, floor + 0.02, z + 0.5))) return 0f;
        // Depth 1 gives 1.0, 25 gives 0.4 and 47 about 0.2. Deeper columns already returned 0.
        float f = 1f - (depth - 1) / (float)MAX_DEPTH;
        return 0.2f + 0.8f * f * f;
    }
}
