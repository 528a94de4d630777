/*
 * Finds rain-catching spots on block top faces around the camera and spawns puddle particles on
 * them, tracked by block position. Each tick it drops dead particles, rebuilds a disc of column
 * offsets when the coverage or radius setting changes, moves a wetness level toward rain or
 * dryness, and scans 32 columns round-robin while it rains. A per-column cooldown map stops
 * columns being rescanned too often. Shape boxes and cut top faces are cached by shape identity.
 * All state is static, and reset clears everything except the remembered settings.
 */
package com.obderix.fx.water;

import com.obderix.config.ModConfig;
import com.obderix.fx.FxCategory;
import com.obderix.fx.FxManager;
import com.obderix.fx.FxParticle;
import com.obderix.weather.StormSky;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

public final class PuddleTracker {
    /**
     * Maps a block to the particles spawned on its top faces. An entry exists only if at least one
     * particle spawned, and it is dropped when its block changes or all its particles die.
     */
    private static final Map<BlockPos, List<PuddleParticle>> PUDDLES = new HashMap<>();
    /**
     * Column key built with BlockPos.asLong at y 0. The value is the tick count after which the
     * column may be scanned again.
     */
    private static final Map<Long, Integer> COLUMN_CACHE = new HashMap<>();
    /**
     * Identity-keyed, so equal shapes held in different instances get separate entries.
     */
    private static final Map<VoxelShape, List<AABB>> SHAPE_CACHE = new IdentityHashMap<>();
    private static final Map<VoxelShape, List<AABB>> FACE_CACHE = new IdentityHashMap<>();
    /**
     * Reused only as a lookup key in at and rainImpact and never stored in the map.
     */
    private static final BlockPos.MutableBlockPos LOOKUP = new BlockPos.MutableBlockPos();
    /**
     * Offsets inside the scan disc, nearest first. scan is the round-robin index into this list.
     */
    private static final List<BlockPos> COLUMNS = new ArrayList<>();
    private static int scan;
    private static int ticks;
    /**
     * coverage and activeRadius record the settings the disc was built for. reset leaves them
     * alone, but it empties COLUMNS, so the next tick rebuilds the disc anyway.
     */
    private static float coverage;
    private static int activeRadius;
    /**
     * Runs from 0 to 1: it rises during rain and falls while dry.
     */
    private static float wetness;
    /**
     * Cached sky colour, with the game tick and raw partial-tick bits it was read at.
     */
    private static Vector3fc sky;
    private static long skyTime;
    private static int skyPartial;

    private PuddleTracker() {
    }

    /**
     * Particles are removed before the map is cleared so none outlive their tracking.
     */
    public static void reset() {
        PUDDLES.values().forEach(puddles -> puddles.forEach(FxParticle::remove));
        PUDDLES.clear();
        COLUMN_CACHE.clear();
        SHAPE_CACHE.clear();
        FACE_CACHE.clear();
        PuddleInteractions.reset();
        COLUMNS.clear();
        scan = 0;
        ticks = 0;
        wetness = 0F;
        sky = null;
    }

    static float wetness() {
        return wetness;
    }

    static int ticks() {
        return ticks;
    }

    // Sky colour is cached per game tick and partial tick.
    static Vector3fc skyColour(ClientLevel level, Camera camera, float partial) {
        long time = level.getGameTime();
        // Comparing raw bits makes the cache check exact. floatToIntBits also makes every NaN
        // equal, which a plain float == would not.
        int partialBits = Float.floatToIntBits(partial);
        if (sky == null || skyTime != time || skyPartial != partialBits) {
            sky = camera.attributeProbe().getValue(EnvironmentAttributes.SKY_COLOR, partial);
            skyTime = time;
            skyPartial = partialBits;
        }
        return sky;
    }

    static List<AABB> shapeBoxes(VoxelShape shape) {
        // Once 512 shapes are cached, both caches are dropped, because face lists are built from
        // these box lists.
        if (SHAPE_CACHE.size() >= 512) {
            SHAPE_CACHE.clear();
            FACE_CACHE.clear();
        }
        return SHAPE_CACHE.computeIfAbsent(shape, VoxelShape::toAabbs);
    }

    /**
     * Events from any level other than the client's current one are ignored.
     */
    public static void onBlockChanged(ClientLevel level, BlockPos pos) {
        if (level != Minecraft.getInstance().level) {
            return;
        }
        List<PuddleParticle> puddles = PUDDLES.remove(pos);
        if (puddles != null) {
            puddles.forEach(FxParticle::remove);
        }
        if (COLUMN_CACHE.isEmpty()) {
            return;
        }
        // Clears the cooldown of the changed column and its eight neighbours so they can be
        // rescanned at once.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                COLUMN_CACHE.remove(BlockPos.asLong(pos.getX() + x, 0, pos.getZ() + z));
            }
        }
    }

    public static void tick(Minecraft minecraft) {
        ModConfig config = ModConfig.get();
        ClientLevel level = minecraft.level;
        // With no level, or with puddles switched off, everything is cleared on every tick.
        if (level == null || !config.masterEnabled || !config.puddlesEnabled) {
            reset();
            return;
        }
        if (!minecraft.gameRenderer.mainCamera().isInitialized()) {
            return;
        }
        // Drops dead particles, then any block left with none so it can be rediscovered.
        for (var iterator = PUDDLES.values().iterator(); iterator.hasNext(); ) {
            List<PuddleParticle> puddles = iterator.next();
            puddles.removeIf(particle -> !particle.isAlive());
            if (puddles.isEmpty()) {
                iterator.remove();
            }
        }
        Vec3 camera = minecraft.gameRenderer.mainCamera().position();
        int radius = Math.min(config.rainRadius, config.cullDistance);
        // Rebuilding also calls reset, so a settings change removes every existing puddle.
        if (coverage != config.puddleCoverage || activeRadius != radius || COLUMNS.isEmpty()) {
            reset();
            coverage = config.puddleCoverage;
            activeRadius = radius;
            // Example for radius 2: the offsets with x²+z² ≤ 4 are 13 columns (centre, four at
            // distance 1, four diagonals, four at distance 2). The stable sort then orders them by
            // squared distance.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + z * z <= radius * radius) {
                        COLUMNS.add(new BlockPos(x, 0, z));
                    }
                }
            }
            COLUMNS.sort(Comparator.comparingInt(column -> column.getX() * column.getX() + column.getZ() * column.getZ()));
        }
        float rain = StormSky.rain(level, 1F);
        // At full rain, wetness gains 1/400 per tick and reaches 1 after 400 ticks. When dry, with
        // puddleDryingSeconds = 30, it loses 1/600 per tick and empties after 600 ticks.
        wetness = rain > 0.05F
                ? Math.min(1F, wetness + rain / 400F)
                : Math.max(0F, wetness - 1F / (config.puddleDryingSeconds * 20F));
        if (rain > 0.05F) {
            // With fewer than 32 columns in the disc, the index wraps and some columns come up
            // twice in one tick. The cooldown then turns the repeats away.
            for (int i = 0; i < 32; i++) {
                BlockPos column = COLUMNS.get(scan);
                scan = (scan + 1) % COLUMNS.size();
                discover(level, config, Mth.floor(camera.x) + column.getX(), Mth.floor(camera.z) + column.getZ(), camera.y);
            }
        }
        ticks++;
        // Every 100 ticks, expired cooldowns are removed. If more than 4096 are still left, the
        // whole map is dropped.
        if (ticks % 100 == 0) {
            COLUMN_CACHE.entrySet().removeIf(entry -> entry.getValue() <= ticks);
            if (COLUMN_CACHE.size() > 4096) {
                COLUMN_CACHE.clear();
            }
        }
        PuddleInteractions.tick(minecraft, config, camera, radius);
    }

    private static void discover(ClientLevel level, ModConfig config, int x, int z, double cameraY) {
        // The puddle cap is a third of the global particle cap, up to 1200. For example, a cap of
        // 3000 allows 1000 puddles.
        int ownLimit = Math.min(1200, config.particleCap / 3);
        if (!level.hasChunk(x >> 4, z >> 4) || FxManager.count(FxCategory.PUDDLE) >= ownLimit || !FxManager.hasAmbientBudget()) {
            return;
        }
        long column = BlockPos.asLong(x, 0, z);
        Integer next = COLUMN_CACHE.get(column);
        if (next != null && next > ticks) {
            return;
        }
        // The cooldown is set before the height and precipitation checks, so rejected columns also
        // wait 60 ticks.
        COLUMN_CACHE.put(column, ticks + 60);
        // The MOTION_BLOCKING height is one above the topmost motion-blocking block. Columns more
        // than 12 blocks from the camera's height, or where the precipitation is not rain, are
        // skipped.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (Math.abs(top - cameraY) > 12D || level.getPrecipitationAt(new BlockPos(x, top, z)) != Biome.Precipitation.RAIN) {
            return;
        }
        // Checks the four blocks from top-1 down to top-4. Blocks below the world floor and blocks
        // that already have puddles are skipped.
        for (int y = 1; y <= 4; y++) {
            BlockPos pos = new BlockPos(x, top - y, z);
            if (pos.getY() < level.getMinY() || PUDDLES.containsKey(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!PuddleSurface.allowed(level, pos, state)) {
                continue;
            }
            VoxelShape shape = state.getShape(level, pos);
            List<PuddleParticle> spawned = new ArrayList<>();
            for (AABB face : faces(shape)) {
                double sizeX = face.maxX - face.minX;
                double sizeZ = face.maxZ - face.minZ;
                // Faces under 1/8 block on either side get no puddles.
                if (sizeX < 0.125D || sizeZ < 0.125D) {
                    continue;
                }
                // The grid step is the shorter side, so the short side gets one sample and the
                // long side gets ceil(long/short). Example: a 1×0.5 face gives countX 2 and countZ
                // 1, with centres at x 0.25 and 0.75, z 0.25, and radius 0.25 each. A full 1×1
                // face gives one centred puddle of radius 0.5.
                double gap = Math.max(0.05D, Math.min(sizeX, sizeZ));
                int countX = Math.max(1, (int) Math.ceil(sizeX / gap));
                int countZ = Math.max(1, (int) Math.ceil(sizeZ / gap));
                for (int ix = 0; ix < countX; ix++) {
                    for (int iz = 0; iz < countZ; iz++) {
                        double localX = face.minX + (ix + 0.5D) * (face.maxX - face.minX) / countX;
                        double localZ = face.minZ + (iz + 0.5D) * (face.maxZ - face.minZ) / countZ;
                        float radius = (float) Math.min(sizeX / countX, sizeZ / countZ) * 0.50F;
                        // A sample is rejected if: the noise test with height-based offsets
                        // misses; anything above covers the spot; the shape's top there is not at
                        // the face height, meaning a taller part covers it; the block already has
                        // 16 puddles; or the cap is reached.
                        if (!PuddleNoise.intersects(x + localX + PuddleNoise.offsetX(pos.getY() + face.maxY),
                                z + localZ + PuddleNoise.offsetZ(pos.getY() + face.maxY),
                                radius, config.puddleCoverage)
                                || !exposed(level, pos, localX, localZ, radius)
                                || Math.abs(shape.max(Direction.Axis.Y, localX, localZ) - face.maxY) > 0.001D
                                || spawned.size() >= 16
                                || FxManager.count(FxCategory.PUDDLE) >= ownLimit) {
                            continue;
                        }
                        if (radius < 0.025F) {
                            continue;
                        }
                        PuddleParticle puddle = new PuddleParticle(level, pos, localX, localZ, face.maxY, radius);
                        // A particle is tracked only if the manager accepts it.
                        if (FxManager.add(puddle)) {
                            spawned.add(puddle);
                        }
                    }
                }
            }
            // Empty lists are not stored. The containsKey check above would otherwise block the
            // block from ever being retried.
            if (!spawned.isEmpty()) {
                PUDDLES.put(pos, spawned);
            }
        }
    }

    private static List<AABB> faces(VoxelShape shape) {
        // Cached per shape instance, and cleared together with the box cache when that reaches 512
        // entries.
        List<AABB> result = FACE_CACHE.get(shape);
        if (result == null) {
            result = createFaces(shape);
            FACE_CACHE.put(shape, result);
        }
        return result;
    }

    // Top faces of the shape's boxes, with the parts covered by taller boxes cut away.
    private static List<AABB> createFaces(VoxelShape shape) {
        List<AABB> boxes = shapeBoxes(shape);
        List<AABB> result = new ArrayList<>();
        for (AABB box : boxes) {
            List<AABB> open = new ArrayList<>();
            // Boxes whose top is at or below 0, or above 1.5, give no face. Faces are clamped to
            // the unit cell in x and z.
            if (box.maxY <= 0D || box.maxY > 1.5D) {
                continue;
            }
            open.add(new AABB(Math.max(0D, box.minX), box.maxY, Math.max(0D, box.minZ),
                    Math.min(1D, box.maxX), box.maxY, Math.min(1D, box.maxZ)));
            // Each taller box cuts its overlap out of the open pieces. The leftover is split into
            // full-depth strips left and right of the overlap, plus front and back strips limited
            // to the overlap's x range, so no two pieces overlap. Example: a 1×1 face under a
            // taller box spanning x 0..0.5 leaves one piece, x 0.5..1.
            for (AABB other : boxes) {
                if (other.maxY <= box.maxY) {
                    continue;
                }
                List<AABB> pieces = new ArrayList<>();
                for (AABB face : open) {
                    double minX = Math.max(face.minX, other.minX);
                    double maxX = Math.min(face.maxX, other.maxX);
                    double minZ = Math.max(face.minZ, other.minZ);
                    double maxZ = Math.min(face.maxZ, other.maxZ);
                    // Pieces that do not overlap the taller box are kept whole.
                    if (minX >= maxX || minZ >= maxZ) {
                        pieces.add(face);
                        continue;
                    }
                    if (face.minX < minX) {
                        pieces.add(new AABB(face.minX, face.maxY, face.minZ, minX, face.maxY, face.maxZ));
                    }
                    if (maxX < face.maxX) {
                        pieces.add(new AABB(maxX, face.maxY, face.minZ, face.maxX, face.maxY, face.maxZ));
                    }
                    if (face.minZ < minZ) {
                        pieces.add(new AABB(minX, face.maxY, face.minZ, maxX, face.maxY, minZ));
                    }
                    if (maxZ < face.maxZ) {
                        pieces.add(new AABB(minX, face.maxY, maxZ, maxX, face.maxY, face.maxZ));
                    }
                }
                open = pieces;
            }
            result.addAll(open);
        }
        return result;
    }

    /**
     * Returns false if the heightmap top is more than 5 above the block. Otherwise every block
     * from pos+1 up to the topmost motion-blocking block must hold no fluid and have no collision
     * box over the square of half-width radius around local x, z. Boxes that only touch the
     * square's edge do not block it.
     */
    static boolean exposed(ClientLevel level, BlockPos pos, double x, double z, double radius) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        if (top > pos.getY() + 5) {
            return false;
        }
        for (int y = pos.getY() + 1; y < top; y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = level.getBlockState(above);
            if (!state.getFluidState().isEmpty()) {
                return false;
            }
            VoxelShape blocker = state.getCollisionShape(level, above);
            for (AABB face : shapeBoxes(blocker)) {
                if (face.maxX <= x - radius || face.minX >= x + radius
                        || face.maxZ <= z - radius || face.minZ >= z + radius) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    static PuddleParticle at(double x, double y, double z) {
        // The 0.01 offset maps a point exactly on a block top to the block below. Example: y 65.0
        // gives 64, so blocks 64 and 63 are checked. The first puddle containing the point is
        // returned, or null if none does.
        int surface = Mth.floor(y - 0.01D);
        for (int depth = 0; depth <= 1; depth++) {
            List<PuddleParticle> puddles = PUDDLES.get(LOOKUP.set(Mth.floor(x), surface - depth, Mth.floor(z)));
            if (puddles != null) {
                for (PuddleParticle puddle : puddles) {
                    if (puddle.contains(x, y, z)) {
                        return puddle;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Looks at the same four depths below the heightmap top that discover scans. Returns true as
     * soon as any puddle there reports an impact at x, z.
     */
    static boolean rainImpact(ClientLevel level, double x, double z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
        for (int depth = 1; depth <= 4; depth++) {
            List<PuddleParticle> puddles = PUDDLES.get(LOOKUP.set(Mth.floor(x), top - depth, Mth.floor(z)));
            if (puddles == null) {
                continue;
            }
            for (PuddleParticle puddle : puddles) {
                if (puddle.rainImpact(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }
}
