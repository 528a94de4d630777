package com.obderix.fx.ambient;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxManager;
import com.obderix.fx.Perf;
import com.obderix.weather.WeatherClock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Movement-reactive foliage: living entities that brush grass, flowers, saplings, crops, and similar thin
 * growth kick up small plant motes and a rustle, and brushing leaf blocks drops a few leaves. Sampling is
 * bounded to the blocks the entity's box covers, gated by horizontal speed and a per-block cooldown, so
 * resting in tall grass costs nothing.
 */
public final class FoliageRustle {
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Shared by every scan and overwritten on each set, so a position read from it is valid only
     * until the next set.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    // Per-plant classification gets cached so the tag/path lookup happens once per block type, then is a map hit.
    private static final Map<Block, Boolean> PLANTS = new HashMap<>();
    /**
     * Keyed by packed block position. Each value is the game time until which that block stays
     * quiet, and plants and leaves share the map.
     */
    private static final Map<Long, Long> BLOCK_COOLDOWN = new HashMap<>();
    /**
     * Keyed by entity id, holding the game time of that entity's next allowed rustle sound.
     */
    private static final Map<Integer, Long> SOUND_COOLDOWN = new HashMap<>();

    // Path fragments that identify thin plant growth; matched against the block's registry path.
    private static final String[] PLANT_NAMES = {"grass", "fern", "bush", "sapling", "flower", "tulip", "poppy",
        "dandelion", "orchid", "allium", "bluet", "cornflower", "daisy", "lily_of_the_valley", "rose", "peony",
        "lilac", "sunflower", "wheat", "carrots", "potatoes", "beetroots", "torchflower", "pitcher", "wildflowers",
        "leaf_litter", "propagule", "eyeblossom", "cactus_flower", "pink_petals", "mushroom"};

    private static final double RANGE_SQR = 28 * 28;
    /**
     * This is about 0.047 blocks per tick of horizontal speed.
     */
    private static final double MIN_SPEED_SQR = 0.0022; // horizontal speed² below which nothing brushes

    private FoliageRustle() {
    }

    /** Forgets the cooldowns, which count in the previous world's game time. */
    public static void reset() {
        BLOCK_COOLDOWN.clear();
        SOUND_COOLDOWN.clear();
    }

    public static void tick(Minecraft client) {
        ClientLevel level = client.level;
        ModConfig config = ModConfig.get();
        if (level == null || !config.masterEnabled || !config.foliageRustle)
            return;
        if (WeatherClock.elapsed() == 0 || !client.gameRenderer.mainCamera().isInitialized() || !FxManager.hasAmbientBudget())
            return;

        long now = level.getGameTime();
        // Expired entries are pruned only once a map grows past its threshold, so small maps are
        // not walked every tick.
        if (BLOCK_COOLDOWN.size() > 512)
            BLOCK_COOLDOWN.values().removeIf(until -> until < now);
        if (SOUND_COOLDOWN.size() > 128)
            SOUND_COOLDOWN.values().removeIf(until -> until < now);

        Vec3 camera = client.gameRenderer.mainCamera().position();
        // The per-tick interaction budget scales with quality but never drops below 2; for
        // example, quality 0.5 gives 5.
        int interactionsLeft = Math.max(2, Math.round(10 * Perf.quality()));

        for (Entity entity : level.entitiesForRendering()) {
            if (interactionsLeft <= 0)
                return;
            // Passengers are skipped, and so is anything beyond 28 blocks from the camera.
            if (!(entity instanceof LivingEntity) || entity.isSpectator() || entity.isPassenger()
                || entity.distanceToSqr(camera) > RANGE_SQR)
                continue;
            Vec3 velocity = entity.getDeltaMovement();
            double speedSqr = velocity.x * velocity.x + velocity.z * velocity.z;
            if (speedSqr < MIN_SPEED_SQR || entity.isInWater() || entity.getBbWidth() > 2.5F)
                continue;

            AABB box = entity.getBoundingBox();
            // Plant brushing and leaf brushing each use one interaction, so one entity can take
            // two. The budget is checked only before each entity, so it can end at -1.
            if (brushPlants(level, entity, box, velocity, speedSqr, now))
                interactionsLeft--;
            if (config.fallingLeaves && brushLeaves(level, entity, box, velocity, now))
                interactionsLeft--;
        }
    }

    /** Scans the few blocks the entity's footprint passes through and brushes any plants there. */
    private static boolean brushPlants(ClientLevel level, Entity entity, AABB box, Vec3 velocity, double speedSqr, long now) {
        boolean any = false;
        int minX = Mth.floor(box.minX), maxX = Mth.floor(box.maxX);
        // The small offset stops a box whose top sits exactly on a block boundary from reaching
        // the block above; maxY 2.0 scans up to y = 1.
        int minY = Mth.floor(box.minY), maxY = Mth.floor(box.maxY - 0.05);
        int minZ = Mth.floor(box.minZ), maxZ = Mth.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    POS.set(x, y, z);
                    BlockState state = level.getBlockState(POS);
                    // Waterlogged plants never rustle.
                    if (!isFoliage(state) || !level.getFluidState(POS).isEmpty())
                        continue;
                    long key = POS.asLong();
                    Long until = BLOCK_COOLDOWN.get(key);
                    if (until != null && until > now)
                        continue;
                    // A brushed plant stays quiet for 10 to 17 ticks.
                    BLOCK_COOLDOWN.put(key, now + 10 + RANDOM.nextInt(8));

                    rustle(level, entity, state, x, y, z, velocity, speedSqr, now);
                    any = true;
                }
            }
        }
        return any;
    }

    private static void rustle(ClientLevel level, Entity entity, BlockState state, int x, int y, int z, Vec3 velocity, double speedSqr, long now) {
        float speed = (float) Math.sqrt(speedSqr);
        // There is a 60% chance of one mote, otherwise two.
        int motes = RANDOM.nextFloat() < 0.6F ? 1 : 2;
        for (int i = 0; i < motes; i++) {
            // Motes start inside the inner 0.15..0.85 of the block horizontally.
            double px = x + 0.15 + RANDOM.nextDouble() * 0.7;
            double py = y + 0.1 + RANDOM.nextDouble() * 0.75;
            double pz = z + 0.15 + RANDOM.nextDouble() * 0.7;
            if (!FxManager.canSpawn(px, py, pz))
                continue;
            // Plant fragments kicked along the entity's heading.
            level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), px, py, pz,
                velocity.x * 0.30 + (RANDOM.nextDouble() - 0.5) * 0.03, 0.015 + RANDOM.nextDouble() * 0.03,
                velocity.z * 0.30 + (RANDOM.nextDouble() - 0.5) * 0.03);
        }

        // At most one rustle sound per entity every few ticks.
        Long next = SOUND_COOLDOWN.get(entity.getId());
        if (next == null || next <= now) {
            // The next sound is allowed after 7 to 11 ticks.
            SOUND_COOLDOWN.put(entity.getId(), now + 7 + RANDOM.nextInt(5));
            // Volume grows with speed and tops out at 0.52, which is reached at a speed of 0.25
            // blocks per tick.
            level.playLocalSound(x + 0.5, y + 0.4, z + 0.5, state.getSoundType().getStepSound(), SoundSource.BLOCKS,
                0.22F + Math.min(0.3F, speed * 1.2F), 1.25F + RANDOM.nextFloat() * 0.4F, false);
        }
    }

    /** Shakes leaf blocks touching the entity's slightly enlarged box, dropping a few of their leaves. */
    private static boolean brushLeaves(ClientLevel level, Entity entity, AABB box, Vec3 velocity, long now) {
        // The box grows 0.28 on each horizontal side and 0.22 vertically, so leaves just beside or
        // above the entity count.
        AABB canopy = box.inflate(0.28, 0.22, 0.28);
        int minX = Mth.floor(canopy.minX), maxX = Mth.floor(canopy.maxX);
        int minY = Mth.floor(canopy.minY), maxY = Mth.floor(canopy.maxY);
        int minZ = Mth.floor(canopy.minZ), maxZ = Mth.floor(canopy.maxZ);
        boolean any = false;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    POS.set(x, y, z);
                    BlockState state = level.getBlockState(POS);
                    if (!state.is(BlockTags.LEAVES))
                        continue;
                    long key = POS.asLong();
                    Long until = BLOCK_COOLDOWN.get(key);
                    if (until != null && until > now)
                        continue;
                    // Long cooldown: a leaf block shakes once when brushed, then rests.
                    BLOCK_COOLDOWN.put(key, now + 160 + RANDOM.nextInt(60));
                    shake(level, entity, state, x, y, z, velocity);
                    any = true;
                }
            }
        }
        return any;
    }

    /** A little flap of up to three of the block's own leaves, plus a quiet leafy rustle. */
    private static void shake(ClientLevel level, Entity entity, BlockState state, int x, int y, int z, Vec3 velocity) {
        double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
        // Horizontal direction from the block center toward the entity.
        double dx = entity.getX() - cx, dz = entity.getZ() - cz;
        // The floor avoids dividing by zero when the entity stands exactly over the block centre.
        double horizontal = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));

        // When no brief leaf is available, no flaps spawn, but the sound below still plays.
        int flaps = LeafParticle.briefAvailable() ? 1 + RANDOM.nextInt(3) : 0;
        float[] color = FallingLeaves.color(level, state, x, y, z);
        for (int i = 0; i < flaps; i++) {
            // Start on the side of the block facing the entity.
            double px = cx + dx / horizontal * 0.45 + (RANDOM.nextDouble() - 0.5) * 0.5;
            double py = y + RANDOM.nextDouble() * 0.9;
            double pz = cz + dz / horizontal * 0.45 + (RANDOM.nextDouble() - 0.5) * 0.5;
            if (!FxManager.canSpawn(px, py, pz))
                continue;
            // Each leaf is brightened by 1.1 to 1.5 times, and every channel is clamped to 1.
            float jitter = 1.1f + RANDOM.nextFloat() * 0.4f;
            FxManager.add(new LeafParticle(level, px, py, pz,
                    Mth.clamp(color[0] * jitter, 0, 1), Mth.clamp(color[1] * jitter, 0, 1), Mth.clamp(color[2] * jitter, 0, 1))
                .brief(70 + RANDOM.nextInt(30))
                .kick(velocity.x * 0.12 + dx / horizontal * 0.004, velocity.z * 0.12 + dz / horizontal * 0.004));
        }

        level.playLocalSound(cx, cy, cz, state.getSoundType().getStepSound(), SoundSource.BLOCKS, 0.20F,
                1.30F + RANDOM.nextFloat() * 0.4F, false);
    }

    private static boolean isFoliage(BlockState state) {
        if (state.isAir())
            return false;
        // The cache is keyed by block, so whichever state is seen first decides the result for all
        // of that block's states.
        return PLANTS.computeIfAbsent(state.getBlock(), block -> {
            // Tags first: cheap, and they cover flowers, saplings, and most crops.
            if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.CROPS)
                || state.is(BlockTags.SMALL_FLOWERS))
                return true;
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            // The exclusions run before the name list, so paths like "flower_pot" or "grass_block"
            // are rejected even though they contain a plant name.
            if (path.contains("pot") || path.contains("wall") || path.contains("grass_block")
                || path.contains("bale"))
                return false;
            for (String name : PLANT_NAMES) {
                if (path.contains(name))
                    return true;
            }
            return false;
        });
    }

}
