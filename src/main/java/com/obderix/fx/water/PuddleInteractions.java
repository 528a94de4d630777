/*
 * Turns walking and landing of nearby living entities on land into disturbances of puddle
 * particles. tick refreshes a per-tick particle budget and updates the local player first, then
 * other living entities within the given radius. Mobs are included only when mob splashes are
 * enabled. It then prunes tracks that were not refreshed. update diffs each entity's position
 * against its Track to count strides, alternate feet and detect landings. It asks PuddleTracker
 * for a puddle at the foot position and calls disturb on it. claim lets particle code spend the
 * shared budget, which tick resets rather than carries over.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxManager;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Tracks nearby entities from tick to tick and turns their footsteps and
 *  landings on the ground into puddle disturbances. */
public final class PuddleInteractions {
    /**
     * Per-entity state: last position, distance since last footstep, peak fall speed and airborne
     * tick count while off the ground, and which foot stepped last.
     */
    private static final class Track {
        double x;
        double y;
        double z;
        double travelled;
        double fallSpeed;
        int airborne;
        int stationary;
        boolean grounded;
        boolean left;
        long lastSeen;
    }

    private static final Int2ObjectOpenHashMap<Track> TRACKS =
            new Int2ObjectOpenHashMap<>();
    private static long ticks;
    /**
     * Particles left for puddle effects this tick, refilled by tick.
     */
    private static int budget;

    private PuddleInteractions() {
    }

    static void reset() {
        TRACKS.clear();
        ticks = 0;
        budget = 0;
    }

    /** Takes particles from this tick's puddle budget if the global
     *  particle budget and cap allow it. */
    static boolean claim(int particles) {
        // All three limits must allow the full amount; on failure nothing is deducted.
        if (budget >= particles && FxManager.hasBudget()
                && FxManager.total() + particles
                <= ModConfig.get().particleCap) {
            budget -= particles;
            return true;
        }
        return false;
    }

    static void tick(Minecraft minecraft, ModConfig config, Vec3 camera, int radius) {
        ticks++;
        // One particle per 100 of the cap, clamped to 8..32; a cap of 2000 gives 20.
        budget = Math.min(32, Math.max(8, config.particleCap / 100));
        if (!config.puddleSplashes && !config.puddleLandingSplashes
                && !config.puddleTrails) {
            TRACKS.clear();
            return;
        }
        if (minecraft.player != null) {
            update(minecraft.player, config, camera);
        }
        // The local player is skipped here because it was updated above regardless of radius.
        for (var entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.player
                    || !(entity instanceof LivingEntity living)
                    || (!config.puddleMobSplashes
                    && !(living instanceof Player))
                    || living.distanceToSqr(camera.x, camera.y, camera.z)
                    > radius * radius) {
                continue;
            }
            update(living, config, camera);
        }
        ObjectIterator<Int2ObjectMap.Entry<Track>> iterator =
                TRACKS.int2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            // Entities outside the radius, or that update returned early for (removed, spectating,
            // riding, in water), are not stamped and lose their tracks.
            if (iterator.next().getValue().lastSeen != ticks) {
                iterator.remove();
            }
        }
    }

    private static void update(LivingEntity entity, ModConfig config, Vec3 camera) {
        if (entity.isRemoved() || entity.isSpectator() || entity.isPassenger()
                || entity.isInWater()) {
            return;
        }
        Vec3 now = entity.position();
        Track track = TRACKS.get(entity.getId());
        // Seeding with the current position and ground state gives zero movement on the first tick
        // and prevents a false landing.
        if (track == null) {
            track = new Track();
            track.x = now.x;
            track.y = now.y;
            track.z = now.z;
            track.grounded = entity.onGround();
            TRACKS.put(entity.getId(), track);
        }
        track.lastSeen = ticks;

        double dx = now.x - track.x;
        double dz = now.z - track.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Takes the larger of the drop since last tick and the downward velocity.
        double fall = Math.max(track.y - now.y, -entity.getDeltaMovement().y);
        boolean grounded = entity.onGround();
        // Counters are cleared, but the position is still stored below so the next tick measures
        // from the new spot.
        if (horizontal > 2.0 || Math.abs(now.y - track.y) > 4.0) {
            // Large jumps in position are teleports, not footsteps.
            track.travelled = 0;
            track.fallSpeed = 0;
            track.airborne = 0;
        } else if (!grounded) {
            track.airborne++;
            track.fallSpeed = Math.max(track.fallSpeed, fall);
            track.travelled = 0;
        } else {
            // Within 12 blocks (144 = 12²) or with LOD off, the disturbance is flagged as nearby.
            boolean nearby = !config.lodEnabled
                    || entity.distanceToSqr(camera.x, camera.y, camera.z) < 144.0;
            // A landing needs the previous tick airborne, more than 2 airborne ticks and a fall
            // speed above 0.08. A fall speed of 0.5 gives strength 1.0, clamped to 0.5..2.0.
            if (!track.grounded && track.airborne > 2
                    && track.fallSpeed > 0.08 && config.puddleLandingSplashes) {
                PuddleParticle puddle = PuddleTracker.at(now.x, now.y, now.z);
                if (puddle != null) {
                    puddle.disturb(now.x, now.z, 0, 0,
                            (float) Mth.clamp(track.fallSpeed * 2.0, 0.5, 2.0),
                            nearby, true, true);
                }
            }
            track.airborne = 0;
            track.fallSpeed = 0;
            // Moves under 0.003 per tick are not counted as walking.
            if (horizontal > 0.003) {
                track.stationary = 0;
                track.travelled += horizontal;
                // A 0.6-wide entity gets a 0.54 stride walking, 0.75 sprinting and 0.70
                // crouch-walking.
                double stride = Mth.clamp(entity.getBbWidth()
                        * (entity.isSprinting() ? 1.25 : 0.90), 0.35, 1.20);
                if (entity.isCrouching()) {
                    stride *= 1.3;
                }
                if (track.travelled >= stride) {
                    // The remainder is kept, so distance past one stride counts toward the next.
                    track.travelled %= stride;
                    track.left = !track.left;
                    double directionX = dx / horizontal;
                    double directionZ = dz / horizontal;
                    // The foot offset is at most 0.30 blocks, e.g. 0.168 for width 0.6, with the
                    // sign flipping each step.
                    double offset = Math.min(0.30, entity.getBbWidth() * 0.28)
                            * (track.left ? -1 : 1);
                    // The step is offset sideways along (-dirZ, dirX), perpendicular to travel.
                    double stepX = now.x - directionZ * offset;
                    double stepZ = now.z + directionX * offset;
                    PuddleParticle puddle = PuddleTracker.at(stepX, now.y, stepZ);
                    if (puddle != null) {
                        // A move of 0.09 per tick gives strength 0.5, then 0.175 when crouching.
                        float strength = (float) Mth.clamp(
                                horizontal / 0.18, 0.25, 1.40);
                        if (entity.isCrouching()) {
                            strength *= 0.35f;
                        }
                        puddle.disturb(stepX, stepZ, directionX, directionZ,
                                strength, nearby, false,
                                config.puddleSplashes);
                    }
                }
            } else if (++track.stationary > 10) {
                // After more than 10 still ticks, a partial stride is dropped so the next step
                // starts from zero.
                track.travelled = 0;
            }
        }
        // Stored for the next tick's displacement, fall and landing comparisons.
        track.x = now.x;
        track.y = now.y;
        track.z = now.z;
        track.grounded = grounded;
    }
}
