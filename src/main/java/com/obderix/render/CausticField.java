/*
 * Keeps a 64×64 grid of shallow, sky-exposed water columns centred on the camera, so the caustic
 * renderer can read them without touching the world each frame. Each tick, `tick` moves the grid
 * origin when the camera has drifted far enough, re-reads columns that are flagged invalid, and
 * re-reads a rolling slice of all columns. Each column packs its surface and floor heights into
 * one int, plus a 4-bit mask of sunlit quarter cells. Block and chunk notifications flag columns
 * through `INVALID`. Every change to the cached data increments `revision`, which consumers
 * compare to decide when to rebuild.
 */
package com.obderix.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;
import com.obderix.core.ObdeRixClient;
import com.obderix.fx.water.Caustics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Bounded cache for every water column in the 64x64 block square around the render camera.
 * Chunk changes re-read only the affected columns.
 */
public final class CausticField {
    /**
     * Grid width in blocks; index i maps to local x = i % SIZE and z = i / SIZE.
     */
    private static final int SIZE = 64;
    private static final int[] COLUMNS = new int[SIZE * SIZE];
    /**
     * Temporary copies used by `shift` while it remaps the grid in place.
     */
    private static final int[] SCRATCH = new int[SIZE * SIZE];
    private static final int[] SUNLIGHT = new int[SIZE * SIZE];
    private static final int[] SUN_SCRATCH = new int[SIZE * SIZE];
    /**
     * Columns queued for re-reading on the next ticks, indexed the same way as COLUMNS.
     */
    private static final BitSet INVALID = new BitSet(SIZE * SIZE);
    /**
     * One shared mutable position for all lookups, so these methods assume a single calling
     * thread.
     */
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static DynamicTexture pattern;
    private static ClientLevel lastLevel;
    private static int originX;
    private static int originZ;
    /**
     * Round-robin cursor for the periodic refresh of every column, whether flagged or not.
     */
    private static int refresh;
    /**
     * Incremented whenever cached data changes, so readers can detect staleness with a single
     * comparison.
     */
    private static long revision;
    /**
     * Set after a failed texture load so `upload` stops retrying until `reloadPattern` clears it.
     */
    private static boolean patternFailed;

    private CausticField() {
    }

    public static boolean active() {
        ModConfig cfg = ModConfig.get();
        ClientLevel level = Minecraft.getInstance().level;
        return level != null && level.canHaveWeather() && cfg.masterEnabled
                && (cfg.caustics || cfg.underwaterSunRays)
                && !Compat.CANVAS && !Compat.shadersActive();
    }

    public static DynamicTexture pattern() {
        return pattern;
    }

    public static int x() {
        return originX;
    }

    public static int z() {
        return originZ;
    }

    public static long revision() {
        return revision;
    }

    /**
     * Returns the 4-bit sunlit mask for a local cell, or 0 when the cell lies outside the grid.
     */
    public static int sunlight(int x, int z) {
        return x < 0 || z < 0 || x >= SIZE || z >= SIZE ? 0 : SUNLIGHT[x + z * SIZE];
    }

    /**
     * Undoes the +2048 offset stored by `read`. For example, the 16 bits 0x0840 = 2112 give a
     * surface Y of 64. A pixel of 0 means no water column.
     */
    public static int surface(int x, int z) {
        int pixel = column(x, z);
        return pixel == 0 ? Integer.MIN_VALUE : ((pixel >>> 8) & 0xffff) - 2048;
    }

    /**
     * The floor is split across two bytes: its low byte is the lowest byte of the pixel and its
     * high byte is the top byte. For example, 0x08 and 0x3C give 0x083C = 2108, which is a floor Y
     * of 60.
     */
    public static int floor(int x, int z) {
        int pixel = column(x, z);
        return pixel == 0 ? Integer.MIN_VALUE : (((pixel & 255) << 8) | (pixel >>> 24)) - 2048;
    }

    private static int column(int x, int z) {
        return x < 0 || z < 0 || x >= SIZE || z >= SIZE ? 0 : COLUMNS[x + z * SIZE];
    }

    /**
     * Releases the texture and forgets the level. It bumps `revision` so the mesh rebuilds, and it
     * resets both queues; the arrays are zero-filled when the next level is adopted in `tick`.
     */
    public static void close() {
        reloadPattern();
        lastLevel = null;
        revision++;
        INVALID.clear();
        refresh = 0;
    }

    public static void reloadPattern() {
        if (pattern != null) {
            pattern.close();
            pattern = null;
        }
        patternFailed = false;
    }

    /**
     * Tears everything down while inactive. Otherwise it sets the origin 32 blocks before the
     * camera on each axis, so the camera sits at the grid centre.
     */
    public static void tick(Minecraft mc) {
        if (!active() || !mc.gameRenderer.mainCamera().isInitialized()) {
            if (lastLevel != null) close();
            return;
        }
        Vec3 camera = mc.gameRenderer.mainCamera().position();
        int x = (int) Math.floor(camera.x) - 32;
        int z = (int) Math.floor(camera.z) - 32;
        // A new level invalidates every cell. Otherwise the grid shifts only after an 8-block
        // move, which avoids remapping on every step.
        if (lastLevel != mc.level) {
            close();
            lastLevel = mc.level;
            originX = x;
            originZ = z;
            Arrays.fill(COLUMNS, 0);
            Arrays.fill(SUNLIGHT, 0);
            INVALID.set(0, COLUMNS.length);
        } else if (Math.abs(x - originX) >= 8 || Math.abs(z - originZ) >= 8) {
            shift(x, z);
        }

        // At most 128 flagged columns are read per tick, and a full invalidation of 4096 takes 32
        // ticks to drain. The post-decrement checks the budget before reading.
        int budget = 128;
        for (int i = INVALID.nextSetBit(0); i >= 0 && budget-- > 0; i = INVALID.nextSetBit(i + 1)) {
            INVALID.clear(i);
            read(mc.level, i);
        }
        // A further 128 unconditional reads sweep the whole grid once every 32 ticks. This catches
        // changes that no event reported.
        for (int i = 0; i < 128; i++) {
            read(mc.level, refresh);
            refresh = (refresh + 1) % COLUMNS.length;
        }
    }

    /**
     * Reads one column and packs its surface and floor into a pixel, plus the sunlit quarter mask.
     * Anything unloaded, dry, deeper than 48 blocks or roofed leaves both values at 0.
     */
    private static void read(ClientLevel level, int i) {
        int x = originX + i % SIZE;
        int z = originZ + i / SIZE;
        int pixel = 0;
        int sunlight = 0;
        if (level.hasChunk(x >> 4, z >> 4)) {
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            int floor = findFloor(level, x, surface, z);
            if (floor != Integer.MIN_VALUE && surface > floor && surface - floor <= 48
                    && level.getFluidState(POS.set(x, surface - 1, z)).is(FluidTags.WATER)
                    && level.canSeeSky(POS.set(x, surface, z))) {
                // Adding 2048 keeps heights down to -2048 non-negative inside 16 bits. Each height
                // is stored split into bytes in the layout that `surface` and `floor` decode.
                int top = surface + 2048;
                int bottom = floor + 2048;
                pixel = ((bottom & 255) << 24) | (((top >> 8) & 255) << 16)
                        | ((top & 255) << 8) | ((bottom >> 8) & 255);
                if (Caustics.light() > 0.01f) {
                    // Samples the four quarter-cell centres just above the floor and sets bit sx +
                    // sz*2 for each sunlit one. This is the same bit layout that CausticMesh
                    // tests.
                    for (int sz = 0; sz < 2; sz++) for (int sx = 0; sx < 2; sx++) {
                        if (Caustics.sunlit(level, new Vec3(x + 0.25 + sx * 0.5, floor + 0.02, z + 0.25 + sz * 0.5)))
                            sunlight |= 1 << (sx + sz * 2);
                    }
                }
            }
        }
        // Revision only moves when the column actually changed, so steady water does not trigger
        // mesh rebuilds.
        if (COLUMNS[i] != pixel || SUNLIGHT[i] != sunlight) {
            COLUMNS[i] = pixel;
            SUNLIGHT[i] = sunlight;
            revision++;
        }
    }

    /**
     * Walks down from just below the surface for at most 49 blocks. It returns the Y above the
     * first block whose top collision face is full. A non-water, non-solid block, or running out
     * of range, yields MIN_VALUE.
     */
    public static int findFloor(ClientLevel level, int x, int surface, int z) {
        int minimum = Math.max(level.getMinY(), surface - 49);
        for (int y = surface - 1; y >= minimum; y--) {
            POS.set(x, y, z);
            BlockState state = level.getBlockState(POS);
            if (Block.isFaceFull(state.getCollisionShape(level, POS), Direction.UP)) {
                return y + 1;
            }
            if (!state.getFluidState().is(FluidTags.WATER)) {
                return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Moves cached values by the origin delta so columns that stay in view keep their data. For
     * example, with dx = 8, new cell x = 0 takes old x = 8 and cells x ≥ 56 become empty. Every
     * cell is then queued for re-reading anyway.
     */
    private static void shift(int x, int z) {
        System.arraycopy(COLUMNS, 0, SCRATCH, 0, COLUMNS.length);
        System.arraycopy(SUNLIGHT, 0, SUN_SCRATCH, 0, SUNLIGHT.length);
        int dx = x - originX;
        int dz = z - originZ;
        INVALID.clear();
        for (int i = 0; i < COLUMNS.length; i++) {
            int ox = i % SIZE + dx;
            int oz = i / SIZE + dz;
            if (ox < 0 || oz < 0 || ox >= SIZE || oz >= SIZE) {
                COLUMNS[i] = 0;
                SUNLIGHT[i] = 0;
            } else {
                COLUMNS[i] = SCRATCH[ox + oz * SIZE];
                SUNLIGHT[i] = SUN_SCRATCH[ox + oz * SIZE];
            }
            INVALID.set(i);
        }
        originX = x;
        originZ = z;
        revision++;
    }

    /**
     * Any in-grid block change queues the entire grid for re-reading, not just the changed column.
     */
    public static void changed(ClientLevel level, BlockPos pos) {
        if (lastLevel != level) return;
        int x = pos.getX() - originX;
        int z = pos.getZ() - originZ;
        if (x >= 0 && z >= 0 && x < SIZE && z < SIZE) INVALID.set(0, COLUMNS.length);
    }

    /**
     * Clamps the chunk's block bounds to the grid and flags each covered row span. For example,
     * with a chunk covering X 16–31 and originX 10, local x runs from 6 to 21.
     */
    public static void chunkChanged(ClientLevel level, ChunkPos pos) {
        if (lastLevel != level) return;
        int x0 = Math.max(0, pos.getMinBlockX() - originX);
        int x1 = Math.min(SIZE, pos.getMaxBlockX() - originX + 1);
        int z0 = Math.max(0, pos.getMinBlockZ() - originZ);
        int z1 = Math.min(SIZE, pos.getMaxBlockZ() - originZ + 1);
        if (x0 >= x1 || z0 >= z1) return;
        for (int z = z0; z < z1; z++) INVALID.set(x0 + z * SIZE, x1 + z * SIZE);
    }

    /**
     * Loads the caustic texture lazily, at most once per reload. It reports whether the texture is
     * available, and callers skip caustics when it is not.
     */
    public static boolean upload() {
        if (lastLevel == null) return false;
        if (pattern == null && !patternFailed) {
            Optional<Resource> resource = Minecraft.getInstance()
                    .getResourceManager()
                    .getResource(Identifier.fromNamespaceAndPath("obderix", "textures/particle/caustic.png"));
            if (resource.isEmpty()) {
                patternFailed = true;
                return false;
            }
            try (InputStream input = resource.get().open()) {
                pattern = new DynamicTexture(() -> "Wakes caustic animation", NativeImage.read(input));
            } catch (IOException | RuntimeException e) {
                patternFailed = true;
                ObdeRixClient.LOGGER.warn("Cannot load caustic animation: {}", e.toString());
            }
        }
        return pattern != null;
    }

}
