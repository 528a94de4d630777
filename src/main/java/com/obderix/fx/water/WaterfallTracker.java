/*
 * Finds where falling water columns land in an open pool near the camera, then drives waterfall
 * particles and looping sounds from those landing spots. Each tick, `tick` first drops or
 * re-checks the cached impacts, then `scan` resumes a budgeted walk over nearby chunk sections to
 * find new ones. If the impact set changed, `regroup` merges neighbouring impacts into groups.
 * `updateSounds` then keeps loops on the nearest groups, and finally each group may emit
 * particles. All state is static and shared: the impact cache, the section list with its resumable
 * cursor, the current groups, and the dirty flag that signals a regroup is needed.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.fx.FxSprite;
import com.obderix.weather.WeatherClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Curated waterfall FX and audio. Instead of treating every falling-water
 * block as an individual particle emitter, it maintains a sparse set of impact
 * zones around the camera: the terminal contiguous falling column above its
 * directly adjacent pool. The pool surface therefore has a measured height and
 * position, while the foam, droplets and ambient loop share one anchor.
 */
public final class WaterfallTracker {

    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Keyed by the bottom block of each falling column; capped at 256 entries by `scan`.
     */
    private static final Map<BlockPos, Impact> IMPACTS = new HashMap<>();
    /**
     * Section coordinates around `centre`, nearest first; rebuilt only when the camera changes
     * section or the range changes.
     */
    private static final List<BlockPos> SECTIONS = new ArrayList<>();
    /**
     * Keyed by `Group.key`, so a loop survives regrouping as long as its group keeps the same
     * smallest member position.
     */
    private static final Map<BlockPos, WaterfallSound> SOUNDS = new HashMap<>();

    private static List<Group> groups = List.of();
    /**
     * Camera position in section coordinates (block coordinates shifted right by 4); null forces
     * the section list to be rebuilt.
     */
    private static BlockPos centre;
    private static int radius;
    /**
     * `section` and `position` form a cursor into SECTIONS and into the 4096 blocks of that
     * section, so a scan cut short by the budget resumes next tick.
     */
    private static int section;
    private static int position;
    private static int rotation;
    /**
     * Per-tick work budget: one unit per block or skipped section, 128 per column detection.
     */
    private static int inspections;
    /**
     * Set whenever IMPACTS gains, loses or moves an entry; cleared after `regroup`.
     */
    private static boolean dirty;

    private WaterfallTracker() {}

    /**
     * Sounds are finished before the map is cleared so no loop keeps playing without an owner;
     * nulling `centre` makes the next tick rebuild SECTIONS.
     */
    public static void reset() {
        SOUNDS.values().forEach(WaterfallSound::finish);
        SOUNDS.clear();
        IMPACTS.clear();
        SECTIONS.clear();
        groups = List.of();
        centre = null;
        section = 0;
        position = 0;
        rotation = 0;
        inspections = 0;
        dirty = false;
    }

    /**
     * The 64-block vertical reach matches the column height cap in `detect`. Removed impacts are
     * not re-detected here; `scan` finds them again when its cursor returns to their section.
     */
    public static void onBlockChanged(ClientLevel level, BlockPos changed) {
        // A changed block can alter the measured surface of nearby columns,
        // so invalidate all tracked impacts in the same horizontal neighbourhood.
        if (IMPACTS.keySet().removeIf(pos -> Math.abs(pos.getX() - changed.getX()) <= 2
                && Math.abs(pos.getZ() - changed.getZ()) <= 2
                && Math.abs(pos.getY() - changed.getY()) <= 64)) dirty = true;
    }

    public static void tick(Minecraft mc) {
        ModConfig cfg = ModConfig.get();
        ClientLevel level = mc.level;
        if (level == null || !cfg.masterEnabled || !cfg.waterfallsEnabled) {
            reset();
            return;
        }
        if (!mc.gameRenderer.mainCamera().isInitialized()) return;

        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // The range is capped at 32 blocks. With range 32, extent is (32+15)/16 = 2, giving up to
        // 5×5×5 = 125 sections, fewer where they fall outside the world's section range.
        int range = Math.min(32, cfg.cullDistance);
        BlockPos nextCentre = new BlockPos(Mth.floor(camera.x) >> 4,
                Mth.floor(camera.y) >> 4, Mth.floor(camera.z) >> 4);
        if (!nextCentre.equals(centre) || radius != range) {
            centre = nextCentre;
            radius = range;
            SECTIONS.clear();
            int extent = (range + 15) / 16;
            for (int x = -extent; x <= extent; x++) for (int z = -extent; z <= extent; z++)
                for (int y = -extent; y <= extent; y++) {
                    int sectionY = centre.getY() + y;
                    if (sectionY >= level.getMinSectionY() && sectionY < level.getMaxSectionY())
                        SECTIONS.add(centre.offset(x, y, z));
                }
            // Nearest-first order makes the close sections be scanned first after a rebuild.
            SECTIONS.sort(Comparator.comparingDouble(pos -> pos.distSqr(centre)));
            section = 0;
            position = 0;
        }

        // 4096 is the block count of one section, so one tick can walk at most one full
        // water-bearing section.
        inspections = 4096;
        long time = level.getGameTime();
        var impacts = IMPACTS.entrySet().iterator();
        while (impacts.hasNext()) {
            var tracked = impacts.next();
            Impact impact = tracked.getValue();
            // Impacts beyond the range or in unloaded chunks are dropped outright, without using
            // any budget.
            if (camera.distanceToSqr(impact.x, impact.y, impact.z) > (double) range * range
                    || !loaded(level, impact.base)) {
                impacts.remove();
                dirty = true;
                continue;
            }
            // Re-verify each tracked impact at most every 20 ticks while budget remains.
            if (time < impact.checkedAt || time - impact.checkedAt >= 20) {
                if (inspections < 128) continue;
                inspections -= 128;
                Impact updated = detect(level, impact.base);
                if (updated == null) {
                    impacts.remove();
                    dirty = true;
                } else {
                    tracked.setValue(updated);
                    // Only a change in geometry or height marks the set dirty; a refreshed
                    // `checkedAt` alone does not force a regroup.
                    dirty |= impact.height != updated.height || impact.y != updated.y
                            || impact.x != updated.x || impact.z != updated.z;
                }
            }
        }

        scan(level, camera);
        if (dirty) {
            regroup();
            dirty = false;
        }
        updateSounds(mc, camera, cfg);

        if (WeatherClock.elapsed() == 0 || groups.isEmpty()) return;
        // Rotate the starting group each tick, then pick one random column per group.
        int start = rotation++ % groups.size();
        for (int n = 0; n < groups.size() && budget(); n++) {
            Group group = groups.get((start + n) % groups.size());
            Impact impact = group.impacts.get(RANDOM.nextInt(group.impacts.size()));
            // Example: density 1.0, strength 2.2, not simplified gives 2.2 × 0.9 = 1.98, clamped
            // to 1, so the group emits every tick. At the minimum strength of 0.9 the chance is
            // 0.81.
            float chance = cfg.waterfallDensity * Math.min(3.2F, group.strength)
                    * (FxManager.simplify() ? 0.5F : 1.0F);
            if (RANDOM.nextFloat() < Math.min(1.0F, chance * 0.9F))
                emit(level, cfg, impact, group.strength, time);
        }
    }

    /**
     * Checks whether the chunk column holding the block is loaded; height is not considered.
     */
    private static boolean loaded(ClientLevel level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * `scannedSections` stops the walk after one lap of SECTIONS per tick. Sections with no water
     * liquid block in their palette cost a single unit and are skipped.
     */
    private static void scan(ClientLevel level, Vec3 camera) {
        int scannedSections = 0;
        while (inspections > 0 && !SECTIONS.isEmpty() && scannedSections < SECTIONS.size()) {
            BlockPos origin = SECTIONS.get(section);
            LevelChunkSection data = null;
            // The section's X and Z are already chunk coordinates, so no shift is needed here.
            if (level.hasChunk(origin.getX(), origin.getZ()))
                data = level.getChunk(origin.getX(), origin.getZ())
                        .getSection(level.getSectionIndexFromSectionY(origin.getY()));
            if (data == null || !data.hasFluid() || !data.maybeHas(state ->
                    state.getBlock() instanceof LiquidBlock && state.getFluidState().is(FluidTags.WATER))) {
                section = (section + 1) % SECTIONS.size();
                position = 0;
                scannedSections++;
                inspections--;
                continue;
            }

            while (position < 16 * 16 * 16 && inspections > 0) {
                int index = position++;
                inspections--;
                // The index packs coordinates x-fastest: for example, 273 = 0x111 decodes to lx 1,
                // lz 1, ly 1.
                int lx = index & 15;
                int lz = index >> 4 & 15;
                int ly = index >> 8;
                if (!falling(data.getFluidState(lx, ly, lz))) continue;
                BlockPos base = new BlockPos((origin.getX() << 4) + lx,
                        (origin.getY() << 4) + ly, (origin.getZ() << 4) + lz);
                if (base.distToCenterSqr(camera.x, camera.y, camera.z) > (double) radius * radius) continue;
                if (IMPACTS.containsKey(base)) continue;
                if (IMPACTS.size() >= 256) continue;
                // Rewinding `position` makes this block be retried first next tick instead of
                // being lost when the detection budget runs out.
                if (inspections < 128) { position--; return; }
                inspections -= 128;
                Impact impact = detect(level, base);
                if (impact != null) { IMPACTS.put(base, impact); dirty = true; }
            }
            if (position == 16 * 16 * 16) {
                section = (section + 1) % SECTIONS.size();
                position = 0;
                scannedSections++;
            }
        }
    }

    /**
     * Only water whose state carries the FALLING property set to true counts; still pools and
     * sideways flow do not.
     */
    private static boolean falling(FluidState state) {
        return state.is(FluidTags.WATER) && state.hasProperty(FlowingFluid.FALLING)
                && state.getValue(FlowingFluid.FALLING);
    }

    /**
     * The base must be falling water with no falling water below it, so only the bottom of a
     * column qualifies. The height counts consecutive falling blocks upward, capped at 64.
     */
    private static Impact detect(ClientLevel level, BlockPos base) {
        if (!loaded(level, base) || !(level.getBlockState(base).getBlock() instanceof LiquidBlock)
                || !falling(level.getFluidState(base)) || falling(level.getFluidState(base.below())))
            return null;
        int height = 1;
        while (height < 64 && falling(level.getFluidState(base.above(height)))) height++;

        // Neighbours at the base level are tried before those one block down, in horizontal-plane
        // order, and the first match wins. A neighbour qualifies only if it is still water with
        // nothing above it: no fluid and no collision shape.
        for (int dy = 0; dy >= -1; dy--) for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos target = base.offset(0, dy, 0).relative(direction);
            if (!loaded(level, target)) continue;
            FluidState state = level.getFluidState(target);
            if (!state.is(FluidTags.WATER) || falling(state)
                    || !(level.getBlockState(target).getBlock() instanceof LiquidBlock)
                    || !level.getFluidState(target.above()).isEmpty()
                    || !level.getBlockState(target.above()).getCollisionShape(level, target.above()).isEmpty())
                continue;
            double surface = target.getY() + state.getHeight(level, target);
            // The surface must lie between base Y − 1.2 and base Y + 0.05. For a base at Y 64, a
            // pool block at Y 63 with a surface near 63.9 passes.
            if (surface > base.getY() + 0.05 || surface < base.getY() - 1.2) continue;
            // The anchor is placed 0.75 blocks from the column centre toward the pool, at the
            // measured surface height.
            return new Impact(base, base.getX() + 0.5 + direction.getStepX() * 0.75D,
                    surface, base.getZ() + 0.5 + direction.getStepZ() * 0.75D,
                    height, level.getGameTime());
        }
        return null;
    }

    /**
     * Flood-fills over impacts whose bases are horizontally adjacent and whose surfaces differ by
     * less than 0.25. Because HashSet order is arbitrary, the key is taken as the smallest packed
     * position so it stays the same across regroups.
     */
    private static void regroup() {
        List<Group> result = new ArrayList<>();
        Set<BlockPos> remaining = new HashSet<>(IMPACTS.keySet());
        while (!remaining.isEmpty()) {
            BlockPos start = remaining.iterator().next();
            List<Impact> members = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            remaining.remove(start);
            BlockPos key = start;
            while (!queue.isEmpty()) {
                BlockPos current = queue.removeFirst();
                Impact impact = IMPACTS.get(current);
                members.add(impact);
                if (current.asLong() < key.asLong()) key = current;
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbour = current.relative(direction);
                    Impact other = IMPACTS.get(neighbour);
                    if (other != null && Math.abs(other.y - impact.y) < 0.25 && remaining.remove(neighbour))
                        queue.add(neighbour);
                }
            }
            double x = 0, y = 0, z = 0; float heightSum = 0;
            for (Impact impact : members) { x += impact.x; y += impact.y; z += impact.z; heightSum += impact.height; }
            int size = members.size();
            // Example: 4 members with an average height of 9 give 0.8 + 3 × 0.30 + 2 × 0.25 = 2.2.
            // A single block-high column gives 1.35.
            float strength = 0.8F + (float) Math.sqrt(heightSum / size) * 0.30F
                    + (float) Math.sqrt(size) * 0.25F;
            strength = Mth.clamp(strength, 0.9F, 3.2F);
            result.add(new Group(key, members, x / size, y / size, z / size, strength));
        }
        groups = result;
    }

    /**
     * The waterfall share is the lower of 600 and one fifth of the particle cap; a cap of 2000
     * allows 400.
     */
    private static boolean budget() {
        return FxManager.hasAmbientBudget()
                && FxManager.count(FxCategory.WATERFALL)
                < Math.min(600, ModConfig.get().particleCap / 5);
    }

    /**
     * Budget and position are checked again for each particle, so emission can stop part-way
     * through a burst.
     */
    private static void spawn(FxParticle particle, double x, double y, double z) {
        if (budget() && FxManager.canSpawn(x, y, z)) FxManager.add(particle);
    }

    private static void emit(ClientLevel level, ModConfig cfg, Impact impact,
                             float strength, long time) {
        // The spot is jittered by up to ±0.45 blocks around the anchor and then dropped if it does
        // not land on water.
        double x = impact.x + (RANDOM.nextDouble() - 0.5) * 0.9;
        double z = impact.z + (RANDOM.nextDouble() - 0.5) * 0.9;
        // A small lift of up to 0.009, stepping with game time, raises the flat particles slightly
        // above the surface.
        double y = impact.y + 0.020 + (time & 15) * 0.0006;
        if (!WaterSurface.isWaterAt(level, x, impact.y, z)) return;
        // Taller columns enlarge the effects: height 10 gives 1.4, and heights of 24 and above
        // give 1.96.
        float heightScale = 1.0F + Math.min(impact.height, 24) * 0.04F;

        if (cfg.waterfallFoam) spawn(new FxParticle(level, x, y, z,
                    FxSprite.FOAM, FxCategory.WATERFALL).life(30 + RANDOM.nextInt(16))
                    .flat(RANDOM.nextFloat() * Mth.TWO_PI)
                    .size(0.50F, (1.30F + strength * 0.45F) * heightScale)
                    .alpha(0.90F, 0).fadeIn(0.10F).tint(0.97F, 1.0F, 1.0F), x, y, z);
        if (cfg.waterfallRipples && RANDOM.nextFloat() < 0.35F)
            spawn(new FxParticle(level, x, y + 0.003, z, FxSprite.RING_THICK, FxCategory.WATERFALL)
                            .life(28).flat()
                            .size(0.30F, (1.50F + strength * 0.5F) * heightScale)
                            .alpha(0.6F, 0).tint(0.9F, 0.97F, 1.0F), x, y, z);

        // Strength 2.2 gives 1 + 2 = 3 droplets.
        int drops = 1 + (int) (strength * 1.2F);
        for (int i = 0; i < drops; i++)
            spawn(new DropletParticle(level, x, y + 0.05, z, FxCategory.WATERFALL,
                                0.10F + RANDOM.nextFloat() * 0.07F, 24,
                                (RANDOM.nextDouble() - 0.5) * 0.3,
                                0.20 + RANDOM.nextDouble() * 0.26 * strength * heightScale,
                                (RANDOM.nextDouble() - 0.5) * 0.3), x, y, z);

        // The mist chance reaches 1 once strength is 2.5 or more.
        if (cfg.waterfallMist && RANDOM.nextFloat() < 0.40F * strength)
            spawn(new FxParticle(level, x, y + 0.2, z,
                    FxSprite.SOFT_CIRCLE, FxCategory.WATERFALL).life(56)
                    .motion((RANDOM.nextDouble() - 0.5) * 0.02, 0.025,
                            (RANDOM.nextDouble() - 0.5) * 0.02)
                    .size(0.8F, 2.1F * strength * heightScale).alpha(0.22F, 0)
                    .fadeIn(0.2F).tint(0.92F, 0.97F, 1.0F), x, y, z);

        if (cfg.waterfallSpray) {
            // Height 9 gives 2 + 3 = 5 attempts; the count peaks at 7 once the height is 15 or
            // more.
            int sprayAttempts = 2 + Math.min(impact.height / 3, 5);
            for (int i = 0; i < sprayAttempts; i++) {
                double height = impact.base.getY()
                        + RANDOM.nextDouble() * Math.min(impact.height, 32);
                // Pulls the anchor 35% back toward the column centre, so an offset of 0.75 becomes
                // about 0.49 before jitter, keeping spray near the falling water.
                double sx = impact.x - (impact.x - (impact.base.getX() + 0.5)) * 0.35
                        + (RANDOM.nextDouble() - 0.5) * 0.7;
                double sz = impact.z - (impact.z - (impact.base.getZ() + 0.5)) * 0.35
                        + (RANDOM.nextDouble() - 0.5) * 0.7;
                BlockPos spray = BlockPos.containing(sx, height, sz);
                if (!loaded(level, spray)
                        || !level.getBlockState(spray).getCollisionShape(level, spray).isEmpty()) continue;
                // Spray in open air falls as a droplet; spray inside water becomes downward-moving
                // foam half of the time.
                if (level.getFluidState(spray).isEmpty()) {
                    spawn(new DropletParticle(level, sx, height, sz, FxCategory.WATERFALL,
                            0.12F, 20, (RANDOM.nextDouble() - 0.5) * 0.03,
                            -0.16, (RANDOM.nextDouble() - 0.5) * 0.03), sx, height, sz);
                } else if (RANDOM.nextFloat() < 0.5F) {
                    spawn(new FxParticle(level, sx, height, sz, FxSprite.FOAM,
                            FxCategory.WATERFALL).life(22).motion(0, -0.22, 0)
                            .size(0.45F, 0.70F).alpha(0.55F, 0).fadeIn(0.15F)
                            .tint(0.96F, 0.99F, 1.0F), sx, height, sz);
                }
            }
        }
    }

    /**
     * Only groups within 24 blocks are considered, and the nearest four get loops. When sound is
     * disabled, `active` stays empty and every existing loop is finished.
     */
    private static void updateSounds(Minecraft mc, Vec3 camera, ModConfig cfg) {
        List<Group> candidates = new ArrayList<>(groups);
        candidates.removeIf(group -> camera.distanceToSqr(group.x, group.y, group.z) >= 24 * 24D);
        candidates.sort(Comparator.comparingDouble(group ->
                camera.distanceToSqr(group.x, group.y, group.z)));
        Set<BlockPos> active = new HashSet<>();

        if (cfg.waterfallSound && cfg.waterfallSoundVolume > 0) for (int i = 0;
             i < Math.min(4, candidates.size()); i++) {
            Group group = candidates.get(i);
            active.add(group.key);
            WaterfallSound sound = SOUNDS.get(group.key);
            // A stopped loop is replaced. A new loop is given its position and strength before it
            // is played.
            if (sound == null || sound.isStopped()) {
                sound = new WaterfallSound(mc.level, group.x, group.y, group.z);
                SOUNDS.put(group.key, sound);
                sound.update(group.x, group.y, group.z, group.strength);
                mc.getSoundManager().play(sound);
            } else {
                sound.update(group.x, group.y, group.z, group.strength);
            }
        }
        SOUNDS.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) return false;
            entry.getValue().finish();
            return true;
        });
    }

    /**
     * Holds the column base, the anchor (x and z near the pool, y at the measured surface), the
     * column height, and the game time it was last verified.
     */
    private record Impact(BlockPos base, double x, double y, double z,
                          int height, long checkedAt) { }

    /**
     * Holds the smallest member position as a stable key, the centroid of the member anchors, and
     * a strength clamped to the range 0.9 to 3.2.
     */
    private record Group(BlockPos key, List<Impact> impacts,
                         double x, double y, double z, float strength) { }
}
