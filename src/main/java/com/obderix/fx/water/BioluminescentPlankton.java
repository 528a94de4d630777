package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

/**
 * Night-time glowing plankton in warm ocean water: entities swimming or boats
 * floating through it stir up dim blue motes under the surface and one small
 * cold glow ring at it. Everything funnels into {@link #disturb}.
 */
public final class BioluminescentPlankton {
    private static final RandomSource RANDOM = RandomSource.create();
    private static final Int2ObjectOpenHashMap<Track> TRACKS = new Int2ObjectOpenHashMap<>();
    private static long tickId;

    private BioluminescentPlankton() {}

    private static final class Track {
        double x;
        double y;
        double z;
        long lastSeen;
    }

    public static void reset() {
        TRACKS.clear();
        tickId = 0L;
    }

    private static boolean active(ClientLevel level) {
        ModConfig cfg = ModConfig.get();
        if (level == null || !cfg.masterEnabled || !cfg.plankton) return false;
        if (!level.dimension().equals(Level.OVERWORLD)) return false;
        long t = Math.floorMod(level.getOverworldClockTime(), 24000L);
        return t >= 12500 && t <= 23500;                // night, plus a margin either side
    }

    public static void tick(Minecraft mc) {
        if (!active(mc.level)) {
            // Outside the night window: drop all tracking.
            reset();
            return;
        }
        if (!mc.gameRenderer.mainCamera().isInitialized() || WeatherClock.elapsed() == 0) return;
        tickId++;
        Vec3 cam = mc.gameRenderer.mainCamera().position();

        for (Entity e : mc.level.entitiesForRendering()) {
            if (e.isRemoved() || !e.isAlive() || e.distanceToSqr(cam) > 1024) continue;
            // Swimming in water is the only signal we allow, plus vessels afloat on it —
            // a mob standing on an ocean floor must not glow.
            boolean stirring = e.isInWater()
                    || (e instanceof AbstractBoat
                    && WaterSurface.isWaterAt(mc.level, e.getX(), e.getY(), e.getZ()));
            if (!stirring) continue;

            Track t = TRACKS.get(e.getId());
            if (t == null) {
                if (TRACKS.size() >= 256) continue;
                t = new Track();
                t.x = e.getX(); t.y = e.getY(); t.z = e.getZ();
                TRACKS.put(e.getId(), t);
            }
            double dx = e.getX() - t.x;
            double dy = e.getY() - t.y;
            double dz = e.getZ() - t.z;
            double speed2 = dx * dx + dy * dy + dz * dz;
            t.x = e.getX(); t.y = e.getY(); t.z = e.getZ();
            t.lastSeen = tickId;

            // Ignore standing still and teleport-sized jumps.
            double speed = Math.sqrt(speed2);
            if (speed < 0.025 || speed > 4.0) continue;
            if ((tickId & 1L) != 0L) continue;          // only every other tick
            // At the surface, or a bit up the body when deeper.
            double top = WaterSurface.topY(mc.level, t.x, t.y, t.z);
            double y = Double.isNaN(top) ? t.y + e.getBbHeight() * 0.4 : Math.min(top, t.y + e.getBbHeight() * 0.4);

            // The wake is behind us: sample behind the motion vector.
            double ex = t.x - dx * 0.5;
            double ez = t.z - dz * 0.5;
            float energy = (float) Math.clamp(speed / WeatherClock.elapsed() * 4.0, 0.15, 1.5);
            disturb(mc.level, ex, y, ez, energy, Math.max(0.3f, e.getBbWidth()));
        }

        // Drop tracks for entities not seen this tick.
        ObjectIterator<Int2ObjectMap.Entry<Track>> it = TRACKS.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            if (it.next().getValue().lastSeen != tickId) it.remove();
        }
    }

    /**
     * A wake left behind at {@code (x, y, z)}: {@code energy} scales how many
     * motes and how large the ring, {@code width} how far the motes spread.
     */
    public static void disturb(ClientLevel level, double x, double y, double z, float energy, float width) {
        if (!active(level)) return;
        if (!FxManager.hasAmbientBudget() || !FxManager.inRange(x, y, z)) return;

        // Warm ocean water only.
        BlockPos at = BlockPos.containing(x, y - 0.1, z);
        if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) return;
        if (!level.getFluidState(at).is(FluidTags.WATER)) return;
        Holder<Biome> biome = level.getBiome(at);
        if (!biome.is(Biomes.WARM_OCEAN)
                && !biome.is(Biomes.LUKEWARM_OCEAN)
                && !biome.is(Biomes.DEEP_LUKEWARM_OCEAN)) return;

        float density = ModConfig.get().planktonDensity;
        int cap = Math.max(12, Math.round(220.0f * Perf.quality()));
        int motes = Math.min(20, Math.round((2 + energy * 5) * density * Perf.quality()
                * (FxManager.simplify() ? 0.5f : 1f)));
        float spread = Math.min(2.0f, width * 0.55f);

        for (int i = 0; i < motes; i++) {
            if (!FxManager.hasAmbientBudget() || FxManager.count(FxCategory.PLANKTON) >= cap) break;
            double sx = x + ((RANDOM.nextDouble() - 0.5) * spread);
            double sz = z + ((RANDOM.nextDouble() - 0.5) * spread);
            double sy = y - 0.04 - RANDOM.nextDouble() * 0.18;
            BlockPos p = BlockPos.containing(sx, sy, sz);
            if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
            if (!level.getFluidState(p).is(FluidTags.WATER)) continue;   // never bury a mote in the seabed
            if (!FxManager.canSpawn(sx, sy, sz)) continue;
            FxManager.add(new PlanktonParticle(level, sx, sy, sz));
        }

        // And one cold ring at the surface, sized by how hard the water was hit.
        double top = WaterSurface.topY(level, x, y, z);
        if (!Double.isNaN(top)) {
            // Skip the ring when the surface is well above the wake point.
            if (top - y > 0.7) return;
            if (FxManager.count(FxCategory.PLANKTON) >= cap) return;
            if (!FxManager.hasAmbientBudget()) return;
            if (!FxManager.canSpawn(x, top, z)) return;
            float size = Mth.clamp(0.3f + energy * 0.35f + spread * 0.2f, 0.30f, 1.2f);
            FxManager.add(new FxParticle(level, x, top + 0.018, z,
                    FxSprite.RING_THIN, FxCategory.PLANKTON)
                    .life(28).flat().bright()
                    .size(0.06f, size)
                    .alpha(0.38f, 0f)
                    .fadeIn(0.10f)
                    // cold cyan
                    .tint(0.05f, 0.72f, 1.0f));
        }
    }
}
