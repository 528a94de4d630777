/*
 * Spawns flat particles on the water behind each moving boat near the camera, one pass per call to
 * tick. tick walks the rendered entities. For each boat inside the cull distance, wake updates a
 * Track in the shared map keyed by entity id, decides whether the boat is moving fast enough,
 * finds the water surface and how open it is, then hands off to arms, trail and bow, which add
 * particles through FxManager. Each Track is stamped with the current tickId when processed, and
 * any track not stamped in a full pass is pruned afterwards. reset clears this shared state.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

/**
 * Wakes for boats: angled streaks along each wake arm, a foam trail, bow spray and an
 * expanding ring.
 *
 * <p>Motion is taken from observed position deltas (not the entity velocity field) smoothed
 * over a few ticks.
 */
public final class WakeTracker {

    /**
     * Smoothed per-tick horizontal displacement, whether a wake is being laid, and the tickId of
     * the last visit. A lastSeen of 0 marks a fresh track, because tickId is incremented before
     * any stamp is written.
     */
    private static final class Track {
        double vx;
        double vz;
        boolean active;
        long lastSeen;
    }

    private static final float SIDE_SPREAD = 0.34F;
    /**
     * Speeds are smoothed blocks per tick. START_SPEED is above STOP_SPEED, which leaves the gap
     * the hysteresis in wake relies on.
     */
    private static final double START_SPEED = 0.035;
    private static final double STOP_SPEED = 0.015;
    /**
     * Intensity is speed / FULL_SPEED clamped to 0.25..1.4, so a speed of 0.16 gives 0.5 and
     * anything above 0.448 is capped.
     */
    private static final double FULL_SPEED = 0.32;
    /**
     * Each tick the track moves 35% of the way toward the new delta: starting at 0 and chasing
     * 0.2, it reads 0.07, then 0.1155.
     */
    private static final double SMOOTHING = 0.35;

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    /**
     * Incremented on every tick call, including disabled ones, so a stamp from an earlier call
     * never matches the current one.
     */
    private static long tickId;
    private static int layer;

    private WakeTracker() {
    }

    /**
     * After a reset, a boat seen again starts with its velocity seeded directly from its first
     * delta.
     */
    public static void reset() {
        TRACKS.clear();
        tickId = 0L;
        layer = 0;
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        ModConfig cfg = ModConfig.get();
        tickId++;

        // Dropping all tracks here means smoothing starts from scratch once wakes are re-enabled.
        if (level == null || !cfg.masterEnabled || !cfg.wakesEnabled) {
            TRACKS.clear();
            return;
        }
        Camera camera = mc.gameRenderer.mainCamera();
        // Returning before the pruning loop keeps tracks through this call. Any boat not seen in
        // the next full pass is pruned then.
        if (!camera.isInitialized()) {
            return;
        }
        Vec3 cam = camera.position();
        double cull = cfg.cullDistance;

        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AbstractBoat boat) || boat.isRemoved()
                    || boat.distanceToSqr(cam.x, cam.y, cam.z) >= cull * cull) {
                continue;
            }
            wake(level, cfg, boat);
        }

        ObjectIterator<Int2ObjectMap.Entry<Track>> it = TRACKS.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            if (it.next().getValue().lastSeen != tickId) {
                it.remove();
            }
        }
    }

    /** Tiny per-streak height offset so overlapping flat quads do not z-fight. */
    private static double layer() {
        // The mask wraps the counter within 0..31, so offsets run from 0 to 0.0248 blocks and
        // repeat every 32 calls.
        layer = (layer + 1) & 31;
        return layer * 0.0008;
    }

    private static void wake(ClientLevel level, ModConfig cfg, AbstractBoat boat) {
        // A new Track has lastSeen 0, which selects the seeding branch below.
        Track track = TRACKS.computeIfAbsent(boat.getId(), id -> new Track());
        double dx = boat.getX() - boat.xo;
        double dz = boat.getZ() - boat.zo;
        // Seeding with the raw delta avoids a wake that fades in over several ticks while the
        // smoothing catches up.
        if (track.lastSeen == 0L) {
            track.vx = dx;
            track.vz = dz;
        } else {
            track.vx += (dx - track.vx) * SMOOTHING;
            track.vz += (dz - track.vz) * SMOOTHING;
        }
        track.lastSeen = tickId;

        double speed = Math.sqrt(track.vx * track.vx + track.vz * track.vz);
        // Hysteresis: start laying a wake above START_SPEED, keep it until slowing below STOP_SPEED.
        if (track.active ? speed < STOP_SPEED : speed < START_SPEED) {
            track.active = false;
            return;
        }
        track.active = true;

        double surface = WaterSurface.topY(level, boat.getX(), boat.getY(), boat.getZ());
        if (Double.isNaN(surface)) {
            return; // no open water surface under the boat
        }

        // speed is at least STOP_SPEED here, so the division is safe. (fx, fz) is the unit forward
        // direction, and (rx, rz) is that direction rotated a quarter turn in the horizontal
        // plane.
        double fx = track.vx / speed;
        double fz = track.vz / speed;
        double rx = -fz;
        double rz = fx;
        float intensity = (float) Mth.clamp(speed / FULL_SPEED, 0.25, 1.4);
        float length = cfg.wakeLength;
        float opacity = cfg.wakeOpacity;
        double half = boat.getBbWidth() * 0.5;

        // Near the shore the open water runs out: fade the disturbance first, then stop laying.
        double sx = boat.getX() - fx * half * 1.1;
        double sz = boat.getZ() - fz * half * 1.1;
        // Samples eight points 1.6 blocks around the stern. Fewer than two water hits out of eight
        // (below 0.25) stops the wake for this tick.
        float open = WaterSurface.openness(level, sx, surface, sz, 1.6);
        if (open < 0.25F) {
            return;
        }
        // Alpha ramps from 0 at openness 0.25 up to full at 0.85. With 3 of 8 neighbors open
        // (0.375), alpha is about 0.21 of wakeOpacity.
        float alpha = opacity * Mth.clamp((open - 0.25F) / 0.6F, 0.0F, 1.0F);
        double y = surface + 0.02;

        arms(level, boat.getX(), y, boat.getZ(), fx, fz, rx, rz, half, speed, intensity, length, alpha);
        if (cfg.wakeFoam) {
            trail(level, sx, y, sz, fx, fz, half, intensity, length, alpha);
            bow(level, boat.getX() + fx * half * 1.15, y, boat.getZ() + fz * half * 1.15, rx, rz, half, speed, intensity, alpha);
        }

        // Expanding ring behind the boat every fifth tick.
        if (boat.tickCount % 5 == 0 && FxManager.canSpawn(sx, y, sz)) {
            // The ring grows to (0.9 + 0.7 * intensity) * length, which is 1.6 at intensity 1 and
            // length 1. Its life is 26 * length rounded.
            float end = (0.9F + 0.7F * intensity) * length;
            FxManager.add(new FxParticle(level, sx, y + 0.003 + layer(), sz,
                    FxSprite.RING_THIN, FxCategory.WAKE)
                    .life(Math.round(26.0F * length)).flat()
                    .size(0.15F, end)
                    .alpha(0.4F * alpha, 0.0F)
                    .tint(0.9F, 0.96F, 1.0F));
        }
    }

    /**
     * The V of disturbed water: three streaks on each side of the wake.
     */
    private static void arms(ClientLevel level, double bx, double y, double bz,
            double fx, double fz, double rx, double rz, double half,
            double speed, float intensity, float length, float alpha) {
        // Inner streaks use this life, middle ones 0.75 of it, and outer ones 1.2. At length 1
        // that is 46, 35 and 55.
        int life = Math.round(46.0F * length);
        float startSize = 0.30F + 0.10F * intensity;
        // At intensity 1 and length 1 the end size is exactly 1.0. Middle and outer streaks use
        // 0.8 of it and start at 0.85 of startSize.
        float endSize = (0.55F + 0.45F * intensity) * (0.8F + 0.2F * length);
        // Arms start slightly behind the boat's center.
        double ox = bx - fx * half * 0.3;
        double oz = bz - fz * half * 0.3;

        // side takes the values -1 and +1, mirroring three streaks across the centerline for up to
        // six in total.
        for (int side = -1; side <= 1; side += 2) {
            for (int seg = 0; seg < 3; seg++) {
                // break leaves only the inner loop, so the other side still runs and checks the
                // budget again.
                if (!FxManager.hasBudget()) {
                    break;
                }
                // Lateral distances from the arm origin are 1.15, 0.85 and 1.6 half-widths, and
                // seg picks the slope, life and alpha for each.
                double offset = half * (seg == 0 ? 1.15 : seg == 1 ? 0.85 : 1.6);
                double px = ox + rx * side * offset;
                double pz = oz + rz * side * offset;
                if (!FxManager.canSpawn(px, y, pz)) {
                    continue;
                }

                // Streak direction: backwards with an outward component.
                float slope = seg == 0 ? SIDE_SPREAD : seg == 1 ? 0.187F : 0.51F;
                // With slope 0.34, the streak heads about 0.34 blocks outward for each block it
                // runs back.
                double ax = -fx + rx * side * slope;
                double az = -fz + rz * side * slope;
                // Z is negated to turn the horizontal direction into the yaw angle passed to flat.
                float yaw = (float) Math.atan2(-az, ax);

                FxManager.add(new FxParticle(level, px, y + layer(), pz, FxSprite.WAKE_DASH, FxCategory.WAKE)
                        .life(seg == 0 ? life : seg == 1 ? Math.round(life * 0.75F) : Math.round(life * 1.2F))
                        .flat(yaw)
                        // Drift outward with the boat's speed.
                        .motion(rx * side * speed * slope, 0.0, rz * side * speed * slope)
                        .drag(0.985F)
                        .size(startSize * (seg == 0 ? 1.0F : 0.85F), endSize * (seg == 0 ? 1.0F : 0.8F))
                        .alpha((seg == 0 ? 0.85F : seg == 1 ? 0.60F : 0.35F) * alpha, 0.0F)
                        .fadeIn(0.08F)
                        .tint(0.93F, 0.98F, 1.0F));
            }
        }
    }

    /** Breaking foam dragged along the centerline. */
    private static void trail(ClientLevel level, double sx, double y, double sz,
            double fx, double fz, double half, float intensity, float length, float alpha) {
        // Up to three foam puffs, scaled by intensity: 0.25 gives 1, 0.7 gives 2, and 1.0 gives 3.
        int count = 1 + (intensity > 0.5F ? 1 : 0) + (intensity > 0.9F ? 1 : 0);
        for (int i = 0; i < count; i++) {
            if (!FxManager.hasBudget()) {
                return;
            }
            // (-fz, fx) is the right-hand axis, so puffs scatter sideways within ±0.45 half-widths
            // of the centerline.
            double jitter = (RANDOM.nextDouble() - 0.5) * half * 0.9;
            double px = sx + -fz * jitter;
            double pz = sz + fx * jitter;
            if (!FxManager.canSpawn(px, y, pz)) {
                continue;
            }
            // At intensity 1, sizes range over 0.2..0.38 and each puff doubles in size over its
            // life.
            float size = 0.2F + RANDOM.nextFloat() * 0.18F * intensity;
            FxManager.add(new FxParticle(level, px, y + layer(), pz, FxSprite.FOAM, FxCategory.WAKE)
                    .life(Math.round((26 + RANDOM.nextInt(14)) * length))
                    .flat(RANDOM.nextFloat() * 6.28F)
                    .size(size, size * 2.0F)
                    .alpha(0.8F * alpha, 0.0F)
                    .fadeIn(0.1F)
                    .tint(0.96F, 0.99F, 1.0F));
        }
    }

    /** Spray and spume at the bow. */
    private static void bow(ClientLevel level, double bx, double y, double bz,
            double rx, double rz, double half, double speed, float intensity, float alpha) {
        // Spray scatters across the bow within ±0.7 half-widths along the right-hand axis.
        double jitter = (RANDOM.nextDouble() - 0.5) * half * 1.4;
        double px = bx + rx * jitter;
        double pz = bz + rz * jitter;
        if (!FxManager.canSpawn(px, y, pz)) {
            return;
        }
        float size = 0.14F + RANDOM.nextFloat() * 0.12F;
        // Outward drift is proportional to jitter, so spray farther from the bow's center moves
        // sideways faster and in the matching direction.
        FxManager.add(new FxParticle(level, px, y + layer(), pz, FxSprite.FOAM, FxCategory.WAKE)
                .life(14 + RANDOM.nextInt(8))
                .flat(RANDOM.nextFloat() * 6.28F)
                .motion(rx * jitter * 0.04, 0.0, rz * jitter * 0.04)
                .size(size, size * 1.8F)
                .alpha(0.9F * alpha, 0.0F)
                .fadeIn(0.1F)
                .tint(1.0F, 1.0F, 1.0F));
        // Fast boats occasionally throw a droplet up from the bow spray.
        if (speed > 0.12 && RANDOM.nextFloat() < 0.35F * intensity) {
            // The chance is 0.35 * intensity, reaching 0.49 at the 1.4 cap. The sideways velocity
            // uses the same jitter, scaled by 0.1.
            FxManager.add(new DropletParticle(level, px, y + 0.05, pz, FxCategory.WAKE,
                    0.045F + RANDOM.nextFloat() * 0.03F, 10 + RANDOM.nextInt(6),
                    rx * jitter * 0.1, 0.14 + RANDOM.nextDouble() * 0.12, rz * jitter * 0.1));
        }
    }
}
