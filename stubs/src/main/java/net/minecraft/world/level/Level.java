package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's Level: loaded chunks of block states, one biome for the whole level, weather, time and entities, all set by a scene. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");

    /**
     * These bounds apply to every dimension in this stub, the nether included. In Minecraft the
     * nether spans Y 0 to 255, with sea level 32.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    private static final int SEA_LEVEL = 63;

    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private Holder<Biome> defaultBiome = Biomes.holder(Biomes.PLAINS);
    private ResourceKey<Level> dimension = OVERWORLD;
    private long gameTime;
    private long clockTime;
    private float oRainLevel;
    private float rainLevel;
    private float oThunderLevel;
    private float thunderLevel;

    protected Level() {
    }

    private static ResourceKey<Level> dimension(String path) {
        return ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
                Identifier.fromNamespaceAndPath("minecraft", path));
    }

    // ---- Scene setup ----------------------------------------------------------------------

    /** Loads the chunk at chunk coordinates (x, z), empty if it was not loaded yet, and returns it. */
    public LevelChunk loadChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** Places a block state, loading its chunk; false when outside the height range or nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = loadChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return old != null && old != state;
    }

    public void addEntity(Entity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void setDefaultBiome(ResourceKey<Biome> biome) {
        this.defaultBiome = Biomes.holder(biome);
    }

    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** Sets the time of day in ticks (0 sunrise, 6000 noon, 18000 midnight). */
    public void setOverworldClockTime(long clockTime) {
        this.clockTime = clockTime;
    }

    public void setRainLevel(float rainLevel) {
        this.oRainLevel = this.rainLevel = Mth.clamp(rainLevel, 0.0F, 1.0F);
    }

    public void setThunderLevel(float thunderLevel) {
        this.oThunderLevel = this.thunderLevel = Mth.clamp(thunderLevel, 0.0F, 1.0F);
    }

    /** One game tick: time advances and every entity ticks. */
    public void tick() {
        gameTime++;
        clockTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            entity.tick();
        }
    }

    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    // ---- Dimension, time and weather -----------------------------------------------------------

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return true;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, oRainLevel, rainLevel);
    }

    /** Thunder strength, scaled by the rain: no thunder without rain. */
    public float getThunderLevel(float partialTick) {
        return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick);
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    /** Only the overworld has a sky that rains. */
    public boolean canHaveWeather() {
        return dimension.equals(OVERWORLD);
    }

    // ---- Height range ------------------------------------------------------------------------

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block Y inside the world (inclusive). */
    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    public int getSectionsCount() {
        return HEIGHT >> 4;
    }

    public int getMinSectionY() {
        return MIN_Y >> 4;
    }

    /** The highest section Y inside the world (inclusive). */
    public int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    public int getSectionIndex(int blockY) {
        return getSectionIndexFromSectionY(blockY >> 4);
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    // ---- Blocks ------------------------------------------------------------------------------

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.pack(x, z));
    }

    /** The loaded chunk at chunk coordinates (x, z), or an empty one when it is not loaded. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        return chunk != null ? chunk : new LevelChunk(this, new ChunkPos(x, z));
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk != null ? chunk.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** First free Y above the highest block of the column that the heightmap counts (min Y when none or not loaded). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x >> 4, z >> 4));
        return chunk != null ? chunk.getHeight(type, x, z) + 1 : getMinY();
    }

    /** Whether full sky light reaches the position: nothing that dims light at or above it. */
    public boolean canSeeSky(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null || pos.getY() > getMaxY() || chunk.canSeeSky(pos.getX(), pos.getY(), pos.getZ());
    }

    // ---- Biomes and precipitation ------------------------------------------------------------

    public Holder<Biome> getBiome(BlockPos pos) {
        // This returns one biome for every position, whatever the dimension. Minecraft looks the
        // biome up from the chunk at that position.
        return defaultBiome;
    }

    /** What falls at the position right now: nothing when it is not raining or the spot is covered, else the biome's rain or snow. */
    public Biome.Precipitation getPrecipitationAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)
                || getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) > pos.getY()) {
            return Biome.Precipitation.NONE;
        }
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }

    // ---- Entities ----------------------------------------------------------------------------

    public Iterable<Entity> entitiesForRendering() {
        return Collections.unmodifiableList(entities);
    }

    // ---- Ray casts ---------------------------------------------------------------------------

    /** Walks the blocks along the ray and returns the first block (or fluid) face it hits, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double nextX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * deltaX;
        double nextY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * deltaY;
        double nextZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * deltaZ;
        int cells = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // After 65536 cells the stub reports a miss, whereas Minecraft walks every block up to the
        // ray's end.
        for (int i = 0; i < cells && i < 65536; i++) {
            BlockHitResult hit = clipBlock(context, pos.set(x, y, z), from, dx, dy, dz);
            if (hit != null) return hit;
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, entered(dx, dy, dz), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.block() == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos) : state.getShape(this, pos);
        double bestT = Double.MAX_VALUE;
        Direction bestFace = null;
        List<AABB> boxes = new ArrayList<>(shape.toAabbs());
        FluidState fluid = state.getFluidState();
        if (context.fluid() == ClipContext.Fluid.ANY && !fluid.isEmpty()) {
            boxes.add(new AABB(0, 0, 0, 1, fluid.getHeight(this, pos), 1));
        }
        for (AABB local : boxes) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            Direction face = null;
            double[] origin = {from.x, from.y, from.z};
            double[] delta = {dx, dy, dz};
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                if (delta[axis] == 0) {
                    missed = origin[axis] < min[axis] || origin[axis] > max[axis];
                    continue;
                }
                double t1 = (min[axis] - origin[axis]) / delta[axis];
                double t2 = (max[axis] - origin[axis]) / delta[axis];
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    face = face(axis, delta[axis] < 0);
                }
                exit = Math.min(exit, far);
            }
            if (missed || face == null || enter > exit || enter < 0 || enter > 1) continue;
            if (enter < bestT) {
                bestT = enter;
                bestFace = face;
            }
        }
        if (bestFace == null) return null;
        Vec3 location = new Vec3(from.x + dx * bestT, from.y + dy * bestT, from.z + dz * bestT);
        return new BlockHitResult(location, bestFace, pos.immutable(), false);
    }

    /** The face a ray moving that way enters a box through. */
    private static Direction entered(double dx, double dy, double dz) {
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax >= ay && ax >= az) return face(0, dx < 0);
        return ay >= az ? face(1, dy < 0) : face(2, dz < 0);
    }

    private static Direction face(int axis, boolean positive) {
        return switch (axis) {
            case 0 -> positive ? Direction.EAST : Direction.WEST;
            case 1 -> positive ? Direction.UP : Direction.DOWN;
            default -> positive ? Direction.SOUTH : Direction.NORTH;
        };
    }
}
