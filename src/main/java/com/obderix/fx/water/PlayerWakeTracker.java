/*
 * Spawns surface wake dashes, foam and rings behind players and mobs that move through water. Once
 * per client tick, tick walks the rendered living entities within cull distance and hands each
 * eligible one to wake. Wake keeps a per-entity Track of last position and smoothed velocity in
 * the shared TRACKS map. All tracks share the static tickId, which is stamped as lastSeen on each
 * visit and used afterwards to prune tracks not visited in that tick. reset clears this state
 * whenever the feature is off or no level is loaded.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.weather.WeatherClock;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Movement wakes for swimming players and mobs: velocity is derived from
 *  the change in world position, and at most 48 mobs get wakes per tick. */
public final class PlayerWakeTracker {
    /**
     * Per-entity state keyed by entity id; x/z hold last tick's position and vx/vz the smoothed
     * horizontal velocity.
     */
    private static final class Track {
        double x;
        double z;
        double vx;
        double vz;
        boolean active;
        long lastSeen;
    }

    private static final RandomSource RANDOM = RandomSource.create();
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    private static long tickId;
    /**
     * Cycles 0 to 31 to stack successive dashes at slightly different heights.
     */
    private static int layer;

    private PlayerWakeTracker() {
    }

    public static void reset() {
        TRACKS.clear();
        tickId = 0;
        layer = 0;
    }

    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        ModConfig config = ModConfig.get();
        if (level == null || !config.masterEnabled || !config.wakesEnabled
                || (!config.playerWakes && !config.mobWakes)) {
            // Turning the feature off or leaving the level drops all tracks, so wakes restart from
            // a fresh position later.
            reset();
            return;
        }
        // A zero elapsed value would divide by zero in the velocity update, so the tick is skipped
        // and tracks are kept.
        if (WeatherClock.elapsed() == 0 || !mc.gameRenderer.mainCamera().isInitialized()) {
            return;
        }
        tickId++;
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        double cullSquared = (double) config.cullDistance * config.cullDistance;

        int trackedMobs = 0;
        for (var entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living)
                    || living.isRemoved() || !living.isAlive()
                    || living.isSpectator()
                    || living.distanceToSqr(camera.x, camera.y, camera.z) >= cullSquared) {
                continue;
            }
            boolean player = living instanceof Player;
            // Parsed as player ? playerWakes : (mobWakes && trackedMobs++ < 48), so only the first
            // 48 mobs in iteration order get wakes. Mobs past the cap are not stamped and lose
            // their tracks in the prune below.
            if (player ? config.playerWakes : config.mobWakes && trackedMobs++ < 48) {
                wake(level, config, living);
            }
        }
        ObjectIterator<Int2ObjectMap.Entry<Track>> iterator =
                TRACKS.int2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            // Any entity not visited this tick (culled, dead, or over the mob cap) has a stale
            // lastSeen and is removed.
            if (iterator.next().getValue().lastSeen != tickId) {
                iterator.remove();
            }
        }
    }

    private static void wake(ClientLevel level, ModConfig config, LivingEntity living) {
        // A new track is seeded with the current position, so its first displacement is zero
        // rather than a jump from the origin.
        Track track = TRACKS.get(living.getId());
        if (track == null) {
            track = new Track();
            track.x = living.getX();
            track.z = living.getZ();
            TRACKS.put(living.getId(), track);
        }
        double dx = living.getX() - track.x;
        double dz = living.getZ() - track.z;
        track.x = living.getX();
        track.z = living.getZ();
        track.lastSeen = tickId;
        // The squared horizontal displacement is compared to 16, i.e. a move over 4 blocks.
        if (dx * dx + dz * dz > 16.0) {
            // Multi-block jumps are teleports, not swimming.
            track.vx = 0;
            track.vz = 0;
            track.active = false;
            return;
        }
        if (!living.isInWater() || living.isPassenger()) {
            track.vx = 0;
            track.vz = 0;
            track.active = false;
            return;
        }
        // Exponential smoothing with factor 0.35. At a steady 0.1 per elapsed unit, vx goes 0.035,
        // 0.058, 0.073, approaching 0.1.
        track.vx += (dx / WeatherClock.elapsed() - track.vx) * 0.35;
        track.vz += (dz / WeatherClock.elapsed() - track.vz) * 0.35;
        double speed = Math.sqrt(track.vx * track.vx + track.vz * track.vz);
        // Hysteresis: a wake starts above 0.02 and stops below 0.01.
        if (track.active ? speed < 0.010 : speed < 0.020) {
            track.active = false;
            return;
        }
        track.active = true;
        double surface = WaterSurface.topY(level, living.getX(), living.getY(), living.getZ());
        // The surface must lie between the entity's feet (+0.03) and just above its hitbox top, so
        // only bodies crossing the waterline leave wakes. Odd ticks are skipped, halving spawns.
        if (Double.isNaN(surface)
                || surface < living.getY() + 0.03
                || surface > living.getY() + living.getBbHeight() + 0.08
                || (tickId & 1L) != 0) {
            return;
        }

        double dirX = track.vx / speed;
        double dirZ = track.vz / speed;
        // Right vector is the direction rotated 90° in the horizontal plane.
        double rightX = -dirZ;
        double rightZ = dirX;
        double radius = living.getBbWidth() * 0.5;
        // For example, speed 0.1 gives strength 0.5 and alpha = wakeOpacity × 0.425.
        float strength = (float) Mth.clamp(speed / 0.20, 0.2, 1.2);
        float alpha = config.wakeOpacity * (0.30f + strength * 0.25f);
        // With wakeLength 0.5 the life is round(11) = 11 ticks, never below 6.
        int life = Math.max(6, Math.round(22f * config.wakeLength));
        // The origin sits behind the entity by 0.8 of its half-width, along the opposite of
        // travel.
        double originX = living.getX() - dirX * radius * 0.8;
        double originZ = living.getZ() - dirZ * radius * 0.8;

        // Runs for side -1 and +1 (left and right edges) and stops early once the ambient budget
        // is used up.
        for (int side = -1; side <= 1 && FxManager.hasAmbientBudget(); side += 2) {
            double x = originX + rightX * side * radius;
            double z = originZ + rightZ * side * radius;
            if (!WaterSurface.isWaterAt(level, x, surface, z)
                    || !FxManager.canSpawn(x, surface, z)) {
                continue;
            }
            layer = (layer + 1) & 31;
            float yaw = (float) Math.atan2(dirZ - rightZ * side * 0.1,
                    -dirX + rightX * side * 0.1);
            // One dash per side, angled slightly outward.
            FxManager.add(new FxParticle(level, x,
                    surface + 0.015 + layer * 0.0005, z,
                    FxSprite.WAKE_DASH, FxCategory.WAKE)
                    .life(life).flat(yaw)
                    .size(0.070f + strength * 0.030f,
                            (0.14f + strength * 0.10f) * (0.8f + config.wakeLength * 0.2f))
                    .alpha(alpha, 0f).fadeIn(0.08f).tint(0.93f, 0.98f, 1f));
        }
        // Foam is added every 4th tick. Since odd ticks already returned, that means every other
        // spawning tick.
        if (config.wakeFoam && tickId % 4 == 0
                && FxManager.hasAmbientBudget()
                && WaterSurface.isWaterAt(level, originX, surface, originZ)
                && FxManager.canSpawn(originX, surface, originZ)) {
            FxManager.add(new FxParticle(level, originX, surface + 0.025, originZ,
                    FxSprite.FOAM, FxCategory.WAKE)
                    .life(Math.max(6, Math.round(16f * config.wakeLength)))
                    .flat(RANDOM.nextFloat() * Mth.TWO_PI)
                    .size(0.060f, 0.12f + strength * 0.05f)
                    .alpha(alpha * 0.65f, 0f)
                    .tint(0.96f, 0.99f, 1f));
        }
        // A thin ring is added every 6th tick at the same origin, scaled by strength and
        // wakeLength.
        if (tickId % 6 == 0 && FxManager.hasAmbientBudget()
                && WaterSurface.isWaterAt(level, originX, surface, originZ)
                && FxManager.canSpawn(originX, surface, originZ)) {
            FxManager.add(new FxParticle(level, originX, surface + 0.020, originZ,
                    FxSprite.RING_THIN, FxCategory.WAKE).life(life).flat()
                    .size(0.080f, (0.22f + strength * 0.15f) * config.wakeLength)
                    .alpha(alpha * 0.60f, 0f).tint(0.90f, 0.96f, 1f));
        }
    }
}
