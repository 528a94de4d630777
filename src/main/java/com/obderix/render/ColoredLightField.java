/*
 * Keeps a client-side map of coloured block light for the chunk sections in a square window around
 * the camera, and mirrors it into one GPU texture. Each tick, tick moves the window with the
 * camera and scans a few queued chunks for light emitters. It then spreads light block by block
 * through per-section work queues, within fixed budgets per tick. The methods changed and
 * chunkChanged feed block and chunk updates into the same queues. After tick, upload assigns
 * texture slots, copies changed sections into 64×64 tiles and rewrites the lookup table above
 * them. All state is static and belongs to one level, and close drops all of it.
 */
package com.obderix.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.obderix.config.ModConfig;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public final class ColoredLightField {
    private static final int SIZE = 16;
    private static final int COUNT = SIZE * SIZE * SIZE;
    /**
     * 64 × 64 pixels is exactly COUNT, so one section's 4096 cells fill one tile.
     */
    private static final int TILE = 64;
    /**
     * Live sections, keyed by SectionPos.asLong. A section that is absent here reads as light 0.
     */
    private static final Long2ObjectOpenHashMap<Section> SECTIONS = new Long2ObjectOpenHashMap<>();
    /**
     * Chunks already scanned. Removing a key makes bounds queue that chunk again.
     */
    private static final LongOpenHashSet SCANNED = new LongOpenHashSet();
    /**
     * Chunks waiting to be scanned. The insertion order is the scan order, nearest ring first.
     */
    private static final LongLinkedOpenHashSet CHUNKS = new LongLinkedOpenHashSet();
    /**
     * Partly finished per-section block reads, processed front to back across ticks.
     */
    private static final ArrayDeque<Scan> SCANS = new ArrayDeque<>();
    /**
     * Sections whose queues hold work. Each section appears at most once while its scheduled flag
     * is set.
     */
    private static final ArrayDeque<Section> ACTIVE = new ArrayDeque<>();
    /**
     * Sections whose light array changed since the last upload.
     */
    private static final Set<Section> DIRTY = new HashSet<>();
    /**
     * Tile slots released by removed sections. The most recently freed slot is reused first.
     */
    private static final IntArrayList FREE = new IntArrayList();
    /**
     * Square RGBA8 texture: the lookup table occupies its top rows, and section tiles fill the
     * space below.
     */
    private static final class FieldTexture extends AbstractTexture {
        private final int size;

        private FieldTexture(int size) {
            this.size = size;
            GpuDevice device = RenderSystem.getDevice();
            this.texture = device.createTexture(
                    "Wakes chunk RGB light field",
                    5,
                    GpuFormat.RGBA8_UNORM,
                    size,
                    size,
                    1,
                    1
            );
            this.textureView = device.createTextureView(this.texture);
        }
    }

    private static FieldTexture texture;
    private static NativeImage table;
    private static NativeImage tile;
    private static ClientLevel lastLevel;
    /**
     * The window origin is in section coordinates. x(), y() and z() multiply it by 16 to give
     * block coordinates.
     */
    private static int originX;
    private static int originY;
    private static int originZ;
    private static int diameter;
    private static int height;
    private static int rows;
    /**
     * High-water mark of slots handed out. It only grows until close, so the texture is sized for
     * every slot ever used.
     */
    private static int nextSlot;
    /**
     * Set whenever the mapping from window position to slot may have changed, so upload rebuilds
     * the table.
     */
    private static boolean tableDirty;
    /**
     * Coloured mode as of the last reset. When it is off, no light spreads and only emitter cells
     * get values.
     */
    private static boolean colored;

    private ColoredLightField() {
    }

    public static AbstractTexture texture() {
        return texture;
    }

    public static int x() {
        return originX * SIZE;
    }

    public static int y() {
        return originY * SIZE;
    }

    public static int z() {
        return originZ * SIZE;
    }

    public static int diameter() {
        return diameter;
    }

    public static int height() {
        return height;
    }

    public static int rows() {
        return rows;
    }

    /**
     * True once tick has bound a level; upload does nothing until then.
     */
    public static boolean ready() {
        return lastLevel != null;
    }

    /**
     * Releases the GPU texture and both native images, then empties every queue and map. The
     * origin and colored are left as they are; the next tick resets them.
     */
    public static void close() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
        if (table != null) {
            table.close();
            table = null;
        }
        if (tile != null) {
            tile.close();
            tile = null;
        }

        SECTIONS.clear();
        SCANNED.clear();
        CHUNKS.clear();
        SCANS.clear();
        ACTIVE.clear();
        DIRTY.clear();
        FREE.clear();
        lastLevel = null;
        nextSlot = 0;
        rows = 0;
        height = 0;
        diameter = 0;
        tableDirty = false;
    }

    /**
     * Cells are ordered x first, then z, then y. For example, (1, 2, 3) gives 1 + 2·16 + 3·256 =
     * 801.
     */
    private static int index(int x, int y, int z) {
        return x + (z * SIZE) + (y * SIZE * SIZE);
    }

    /**
     * Section coordinates are tested against the half-open window. Vertically it spans every
     * section of the level.
     */
    private static boolean contains(int x, int y, int z) {
        return x >= originX
                && z >= originZ
                && x < originX + diameter
                && z < originZ + diameter
                && y >= originY
                && y < originY + height;
    }

    /**
     * Returns null outside the window. When create is true it builds a Section only if the chunk
     * is loaded, so null can also mean an unloaded chunk.
     */
    private static Section section(int x, int y, int z, boolean create) {
        if (!contains(x, y, z)) {
            return null;
        }

        long key = SectionPos.asLong(x, y, z);
        Section section = SECTIONS.get(key);
        if (section == null && create && lastLevel.hasChunk(x, z)) {
            LevelChunk chunk = lastLevel.getChunk(x, z);
            section = new Section(key, x, y, z, chunk.getSection(lastLevel.getSectionIndexFromSectionY(y)));
            SECTIONS.put(key, section);
        }
        return section;
    }

    /**
     * The queued bit rejects duplicates. At most COUNT distinct cells can wait at once, so the
     * ring buffer of size COUNT never overruns.
     */
    private static void enqueue(Section section, int i) {
        if (section == null || section.queued.get(i)) {
            return;
        }

        section.queued.set(i);
        section.queue[section.tail] = (short) i;
        section.tail = (section.tail + 1) % COUNT;
        section.pending++;
        if (!section.scheduled) {
            section.scheduled = true;
            ACTIVE.addLast(section);
        }
    }

    /**
     * Out-of-range local coordinates step into the adjacent section. For x = -1, x >> 4 is -1 and
     * x & 15 is 15; for x = 16, they are 1 and 0.
     */
    private static void neighbour(Section section, int x, int y, int z, boolean create) {
        if (x < 0 || y < 0 || z < 0 || x >= SIZE || y >= SIZE || z >= SIZE) {
            enqueue(
                    section(
                            section.x + (x >> 4),
                            section.y + (y >> 4),
                            section.z + (z >> 4),
                            create
                    ),
                    index(x & (SIZE - 1), y & (SIZE - 1), z & (SIZE - 1))
            );
            return;
        }

        enqueue(section, index(x, y, z));
    }

    /**
     * Decodes the cell index with the inverse of index() and queues the six face neighbours.
     */
    private static void neighbours(Section section, int i, boolean create) {
        int x = i % SIZE;
        int z = (i / SIZE) % SIZE;
        int y = i / (SIZE * SIZE);
        neighbour(section, x - 1, y, z, create);
        neighbour(section, x + 1, y, z, create);
        neighbour(section, x, y - 1, z, create);
        neighbour(section, x, y + 1, z, create);
        neighbour(section, x, y, z - 1, create);
        neighbour(section, x, y, z + 1, create);
    }

    /**
     * Reads a neighbour's light, including across a section border. A missing section counts as 0,
     * and none is created here.
     */
    private static int light(Section section, int x, int y, int z) {
        if (x >= 0 && y >= 0 && z >= 0 && x < SIZE && y < SIZE && z < SIZE) {
            return section.light[index(x, y, z)];
        }

        Section other = section(
                section.x + (x >> 4),
                section.y + (y >> 4),
                section.z + (z >> 4),
                false
        );
        return other == null ? 0 : other.light[index(x & (SIZE - 1), y & (SIZE - 1), z & (SIZE - 1))];
    }

    /**
     * Darkens each RGB byte by damp without going below 0, and drops alpha. For example, 0xFF8010
     * minus 17 gives 0xEE6F00.
     */
    private static int subtract(int value, int damp) {
        return Math.max(0, ((value >>> 16) & 0xFF) - damp) << 16
                | Math.max(0, ((value >>> 8) & 0xFF) - damp) << 8
                | Math.max(0, (value & 0xFF) - damp);
    }

    /**
     * Takes the larger value per RGB byte. Alpha is dropped, so the emitter flag never spreads.
     */
    private static int maximum(int a, int b) {
        return Math.max((a >>> 16) & 0xFF, (b >>> 16) & 0xFF) << 16
                | Math.max((a >>> 8) & 0xFF, (b >>> 8) & 0xFF) << 8
                | Math.max(a & 0xFF, b & 0xFF);
    }

    /**
     * Tests run in order, so earlier substrings win: "soul" catches soul lanterns before
     * "lantern", and "sea_lantern" is matched before the generic lantern case.
     */
    private static int color(BlockState state) {
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        int base = name.contains("soul")
                ? 0x40CFFF
                : name.contains("redstone")
                ? 0xFF3020
                : name.contains("ochre_froglight")
                ? 0xFFDA85
                : name.contains("verdant_froglight")
                ? 0x9CFFAD
                : name.contains("pearlescent_froglight")
                ? 0xFFAFFF
                : name.contains("sea_lantern") || name.equals("end_rod")
                ? 0xC4F5FF
                : name.equals("nether_portal") || name.equals("crying_obsidian")
                ? 0xA34AFF
                : name.contains("lava")
                || name.contains("magma")
                || name.contains("fire")
                || name.contains("shroomlight")
                ? 0xFF852F
                : name.equals("torch") || name.equals("wall_torch")
                ? 0xFFEBCD
                : name.contains("lantern")
                || name.contains("candle")
                || name.contains("glowstone")
                || name.contains("furnace")
                ? 0xFFCC85
                : 0xFFFFFF;
        // The tint scales with emission out of 15. Emission 15 keeps the base unchanged, and
        // emission 0 gives 0.
        float strength = state.getLightEmission() / 15.0F;
        return Math.round(((base >>> 16) & 0xFF) * strength) << 16
                | Math.round(((base >>> 8) & 0xFF) * strength) << 8
                | Math.round((base & 0xFF) * strength);
    }

    /**
     * Requeues the changed cell and its six neighbours, creating sections as needed so light can
     * appear where none was stored. Calls for any other level are ignored.
     */
    public static void changed(ClientLevel level, BlockPos pos) {
        if (lastLevel != level) {
            return;
        }

        Section section = section(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4, true);
        if (section == null) {
            return;
        }

        int i = index(pos.getX() & (SIZE - 1), pos.getY() & (SIZE - 1), pos.getZ() & (SIZE - 1));
        enqueue(section, i);
        neighbours(section, i, true);
    }

    /**
     * Forgets the scan result and queues the chunk again. A chunk that is already queued keeps its
     * place in the set.
     */
    public static void chunkChanged(ClientLevel level, ChunkPos pos) {
        if (lastLevel != level) {
            return;
        }

        SCANNED.remove(pos.pack());
        CHUNKS.add(pos.pack());
    }

    /**
     * Queues the 6·256 cells just outside each face in existing neighbours, without creating any.
     * They then recompute using this section's light.
     */
    private static void borders(Section section) {
        for (int a = 0; a < SIZE; a++) {
            for (int b = 0; b < SIZE; b++) {
                neighbour(section, -1, a, b, false);
                neighbour(section, SIZE, a, b, false);
                neighbour(section, a, -1, b, false);
                neighbour(section, a, SIZE, b, false);
                neighbour(section, a, b, -1, false);
                neighbour(section, a, b, SIZE, false);
            }
        }
    }

    /**
     * Once the section is out of SECTIONS, light() reads 0 there, so the bordering cells that get
     * requeued fade out. The removed flag makes pending Scan and ACTIVE entries skip it.
     */
    private static void remove(Section section) {
        SECTIONS.remove(section.key);
        DIRTY.remove(section);
        if (section.slot >= 0) {
            FREE.add(section.slot);
            tableDirty = true;
        }
        section.removed = true;
        borders(section);
    }

    /**
     * Centres a window of 2·radius+1 chunks on the camera chunk and evicts sections outside it,
     * releasing their slots. It then rebuilds the chunk queue.
     */
    private static void bounds(Minecraft mc, int cx, int cz, int radius) {
        originX = cx - radius;
        originZ = cz - radius;
        originY = mc.level.getMinSectionY();
        diameter = radius * 2 + 1;
        height = mc.level.getSectionsCount();

        var iterator = SECTIONS.values().iterator();
        while (iterator.hasNext()) {
            Section section = iterator.next();
            if (!contains(section.x, section.y, section.z)) {
                iterator.remove();
                DIRTY.remove(section);
                section.removed = true;
                if (section.slot >= 0) {
                    FREE.add(section.slot);
                }
                borders(section);
            }
        }

        // Passing originY makes this a purely horizontal test.
        SCANNED.removeIf(chunkKey -> !contains(ChunkPos.getX(chunkKey), originY, ChunkPos.getZ(chunkKey)));
        CHUNKS.clear();
        // Queue unscanned chunks in rings growing outward from the camera chunk.
        for (int ring = 0; ring <= radius; ring++) {
            for (int z = -ring; z <= ring; z++) {
                for (int x = -ring; x <= ring; x++) {
                    // Keeps only cells on the ring's edge. With radius 2, rings 0, 1 and 2 queue
                    // 1, 8 and 16 chunks, 25 in total.
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                        long key = ChunkPos.pack(cx + x, cz + z);
                        if (!SCANNED.contains(key)) {
                            CHUNKS.add(key);
                        }
                    }
                }
            }
        }
        tableDirty = true;
    }

    /**
     * Reads a section's cells one per step across ticks. With refresh set, every cell is queued,
     * not just emitters, so stale light is recalculated.
     */
    private static final class Scan {
        private final Section section;
        private final boolean refresh;
        private int index;

        private Scan(Section section, boolean refresh) {
            this.section = section;
            this.refresh = refresh;
        }
    }

    /**
     * Sections that have no record, no possible emitter and no neighbouring section are skipped.
     * That keeps dark, isolated terrain out of memory.
     */
    private static void scanChunk(long key, int cameraSectionY) {
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        if (!contains(x, originY, z)) {
            return;
        }

        // An unloaded chunk loses its sections and its scanned mark, so a later bounds call queues
        // it again.
        if (!lastLevel.hasChunk(x, z)) {
            for (int y = originY; y < originY + height; y++) {
                Section section = section(x, y, z, false);
                if (section != null) {
                    remove(section);
                }
            }
            SCANNED.remove(key);
            return;
        }

        LevelChunk chunk = lastLevel.getChunk(x, z);
        SCANNED.add(key);
        // Clamped so the up-and-down visiting order starts inside the level even when the camera
        // is above or below it.
        int center = Math.clamp(cameraSectionY, originY, originY + height - 1);
        // Visit sections alternately above and below the camera's section.
        for (int distance = 0; distance < height; distance++) {
            for (int side = 0; side < (distance == 0 ? 1 : 2); side++) {
                int y = center + (side == 0 ? distance : -distance);
                if (y < originY || y >= originY + height) {
                    continue;
                }

                LevelChunkSection states = chunk.getSection(lastLevel.getSectionIndexFromSectionY(y));
                Section section = section(x, y, z, false);
                // maybeHas checks the section's palette, so it may report true when no emitter is
                // actually placed.
                boolean emits = states.maybeHas(state -> state.getLightEmission() > 0);
                // Adjacency only matters in coloured mode, where light from a neighbour can spread
                // into this section.
                boolean adjacent = colored && (SECTIONS.containsKey(SectionPos.asLong(x - 1, y, z))
                        || SECTIONS.containsKey(SectionPos.asLong(x + 1, y, z))
                        || SECTIONS.containsKey(SectionPos.asLong(x, y, z - 1))
                        || SECTIONS.containsKey(SectionPos.asLong(x, y, z + 1))
                        || SECTIONS.containsKey(SectionPos.asLong(x, y - 1, z))
                        || SECTIONS.containsKey(SectionPos.asLong(x, y + 1, z)));
                if (section == null && !emits && !adjacent) {
                    continue;
                }

                if (section == null) {
                    section = section(x, y, z, true);
                }
                // Replaces the stored block storage with the chunk's current section, which
                // matters after chunkChanged.
                section.states = states;
                section.scanning++;
                SCANS.addLast(new Scan(section, section.lit > 0));
                // Queues every face cell so light from neighbouring sections flows in. Cells on
                // edges and corners are queued once, thanks to the queued bit.
                for (int a = 0; a < SIZE; a++) {
                    for (int b = 0; b < SIZE; b++) {
                        enqueue(section, index(0, a, b));
                        enqueue(section, index(SIZE - 1, a, b));
                        enqueue(section, index(a, 0, b));
                        enqueue(section, index(a, SIZE - 1, b));
                        enqueue(section, index(a, b, 0));
                        enqueue(section, index(a, b, SIZE - 1));
                    }
                }
            }
        }
    }

    /**
     * Must run before upload. Leaving an allowed state or losing the camera drops everything, and
     * a new level or a config toggle restarts from empty.
     */
    public static void tick(Minecraft mc) {
        if (!TerrainEffects.allowed() || !mc.gameRenderer.mainCamera().isInitialized()) {
            close();
            return;
        }

        boolean enabled = ModConfig.get().coloredLighting;
        if (lastLevel != mc.level || colored != enabled) {
            close();
            lastLevel = mc.level;
            colored = enabled;
        }

        Vec3 camera = mc.gameRenderer.mainCamera().position();
        int cx = (int) Math.floor(camera.x) >> 4;
        int cy = (int) Math.floor(camera.y) >> 4;
        int cz = (int) Math.floor(camera.z) >> 4;
        // The extra chunk beyond the render distance lets light from just outside the visible area
        // reach it.
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        // The window centre is originX + radius, so a camera chunk move or a render-distance
        // change re-centres it.
        if (diameter != radius * 2 + 1 || cx != originX + radius || cz != originZ + radius) {
            bounds(mc, cx, cz, radius);
        }

        // At most four chunks start per tick, and none while 32 scans are pending, which keeps the
        // read backlog bounded.
        for (int i = 0; i < 4 && !CHUNKS.isEmpty() && SCANS.size() < 32; i++) {
            scanChunk(CHUNKS.removeFirstLong(), cy);
        }

        // 32768 steps per tick, about eight full sections. Skipped removed scans also use up
        // steps.
        int readBudget = COUNT * 8;
        while (!SCANS.isEmpty() && readBudget-- > 0) {
            Scan scan = SCANS.peekFirst();
            if (scan.section.removed) {
                SCANS.removeFirst();
                continue;
            }

            int i = scan.index++;
            if (scan.refresh || scan.section.states.getBlockState(
                    i % SIZE,
                    i / (SIZE * SIZE),
                    (i / SIZE) % SIZE
            ).getLightEmission() > 0) {
                enqueue(scan.section, i);
            }
            // When the last scan of a section finishes with nothing queued and nothing lit, the
            // section is dropped.
            if (scan.index == COUNT) {
                SCANS.removeFirst();
                scan.section.scanning--;
                if (scan.section.scanning == 0 && scan.section.pending == 0 && scan.section.lit == 0) {
                    remove(scan.section);
                }
            }
        }

        // Up to 65536 cell updates per tick. Each section gets at most 1024 per turn, and one with
        // work left goes to the back, so work rotates among sections.
        int budget = COUNT * 16;
        while (!ACTIVE.isEmpty() && budget > 0) {
            Section section = ACTIVE.removeFirst();
            if (section.removed) {
                continue;
            }

            int batch = Math.min(1024, budget);
            while (section.pending > 0 && batch-- > 0) {
                budget--;
                int i = section.queue[section.head] & 0xFFFF;
                section.head = (section.head + 1) % COUNT;
                section.pending--;
                section.queued.clear(i);
                update(section, i);
            }

            if (section.pending > 0) {
                ACTIVE.addLast(section);
            } else {
                section.scheduled = false;
                // A drained section is kept while it is lit or still being scanned. Otherwise it
                // is removed.
                if (section.lit == 0 && section.scanning == 0) {
                    remove(section);
                }
            }
        }
    }

    /**
     * Recomputes one cell: its own emitted colour, raised per channel by each neighbour minus
     * attenuation. Stopping when nothing changes ends the flood fill.
     */
    private static void update(Section section, int i) {
        int x = i % SIZE;
        int z = (i / SIZE) % SIZE;
        int y = i / (SIZE * SIZE);
        BlockState state = section.states.getBlockState(x, y, z);
        int value = state.getLightEmission() > 0 ? color(state) : 0;
        // Dampening 0 or 1 gives 17 per step, and 15 gives 255. For example, 0xFFCC85 next to air
        // becomes 0xEEBB74.
        int attenuation = Math.clamp(state.getLightDampening(), 1, 15) * 17;
        // At 255 every neighbour would subtract to zero, so fully dampening blocks skip the
        // neighbour reads.
        if (colored && attenuation < 255) {
            value = maximum(value, subtract(light(section, x - 1, y, z), attenuation));
            value = maximum(value, subtract(light(section, x + 1, y, z), attenuation));
            value = maximum(value, subtract(light(section, x, y - 1, z), attenuation));
            value = maximum(value, subtract(light(section, x, y + 1, z), attenuation));
            value = maximum(value, subtract(light(section, x, y, z - 1), attenuation));
            value = maximum(value, subtract(light(section, x, y, z + 1), attenuation));
        }
        // The alpha byte marks light emitters.
        if (state.getLightEmission() > 0) {
            value |= 0xFF000000;
        }

        int previous = section.light[i];
        if (previous == value) {
            return;
        }

        section.light[i] = value;
        // lit counts non-zero cells. Previous and value differ here, so at most one of the two
        // branches runs.
        if (previous == 0) {
            section.lit++;
        }
        if (value == 0) {
            section.lit--;
        }
        DIRTY.add(section);
        // New sections are created only if some channel is above 17, since a channel of 17 or less
        // reaches 0 after one more step.
        if (colored) {
            neighbours(
                    section,
                    i,
                    (value & 0xFFFFFF) != 0
                            && (((value >>> 16) & 0xFF) > 17
                            || ((value >>> 8) & 0xFF) > 17
                            || (value & 0xFF) > 17)
            );
        }
    }

    /**
     * The table needs one pixel per window section, rounded up to whole tiles of rows, at least
     * 64. For example, 25·25·24 = 15000 pixels at width 512 fits in one band of 64 rows.
     */
    private static int tableRows(int width) {
        return Math.max(TILE, ((diameter * diameter * height + (width * TILE) - 1) / (width * TILE)) * TILE);
    }

    /**
     * Starts from the current size, or 512, and doubles up to the device limit until the tile area
     * holds slots tiles, so it never shrinks. At 512 with 64 table rows, 8 columns × 7 rows give
     * 56 slots. It throws if even the limit is too small.
     */
    private static void resize(int slots) {
        int size = texture == null ? 512 : texture.size;
        int maximum = RenderSystem.getDevice()
                .getDeviceInfo()
                .limits()
                .maxTextureSizeForFormat(GpuFormat.RGBA8_UNORM);
        while (size / TILE * ((size - tableRows(size)) / TILE) < slots && size < maximum) {
            size = Math.min(size * 2, maximum);
        }

        if (size / TILE * ((size - tableRows(size)) / TILE) < slots) {
            throw new IllegalStateException("Coloured lighting exceeds the device texture capacity");
        }

        int newRows = tableRows(size);
        // The texture is rebuilt only when its size or table height changes. A new texture holds
        // nothing, so every section and the table are marked for upload.
        if (texture != null && texture.size == size && rows == newRows) {
            return;
        }

        if (texture != null) {
            texture.close();
        }
        if (table != null) {
            table.close();
        }
        texture = new FieldTexture(size);
        rows = newRows;
        table = new NativeImage(size, rows, true);
        if (tile == null) {
            tile = new NativeImage(TILE, TILE, false);
        }
        DIRTY.addAll(SECTIONS.values());
        tableDirty = true;
    }


    /**
     * Gives lit dirty sections a slot, grows the texture, then writes each changed tile and, if
     * needed, the whole table in one command encoder.
     */
    public static void upload() {
        if (lastLevel == null) {
            return;
        }

        for (Section section : DIRTY) {
            if (section.slot < 0 && section.lit > 0) {
                section.slot = FREE.isEmpty() ? nextSlot++ : FREE.removeInt(FREE.size() - 1);
                tableDirty = true;
            }
        }
        resize(Math.max(1, nextSlot));

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Section tiles sit below the lookup table rows of the texture.
        for (Section section : DIRTY) {
            if (section.slot < 0) {
                continue;
            }

            // Unpacks the 4096 cells row by row into the 64×64 tile.
            for (int i = 0; i < COUNT; i++) {
                tile.setPixel(i % TILE, i / TILE, section.light[i]);
            }

            // Places the tile below the table. For example, at size 512 with 64 rows, slot 10
            // lands at (128, 128).
            int columns = texture.size / TILE;
            encoder.writeToTexture(
                    texture.getTexture(),
                    tile,
                    0,
                    0,
                    (section.slot % columns) * TILE,
                    rows + ((section.slot / columns) * TILE)
            );
        }
        DIRTY.clear();

        if (tableDirty) {
            // Cleared first so table cells for evicted sections read as empty.
            table.fillRect(0, 0, table.getWidth(), rows, 0);
            for (Section section : SECTIONS.values()) {
                if (section.slot < 0) {
                    continue;
                }

                // Window position in the same x, z, y order as index(). For example, with diameter
                // 25, offset (3, 2, 1) gives 3 + 25 + 1250 = 1278, which is pixel (254, 2) at
                // width 512.
                int i = section.x - originX
                        + ((section.z - originZ) * diameter)
                        + ((section.y - originY) * diameter * diameter);
                // Stores slot + 1 so that 0 means no tile.
                table.setPixel(i % texture.size, i / texture.size, 0xFF000000 | (section.slot + 1));
            }
            encoder.writeToTexture(texture.getTexture(), table, 0, 0, 0, 0);
            tableDirty = false;
        }
    }

    /**
     * One 16³ section of light. Its cells hold packed RGB with alpha marking emitters, and it
     * carries its own ring queue and bookkeeping counters.
     */
    private static final class Section {
        private final long key;
        private final int x;
        private final int y;
        private final int z;
        private final int[] light = new int[COUNT];
        /**
         * Ring buffer of queued cell indices. The bitset below marks which cells are in it.
         */
        private final short[] queue = new short[COUNT];
        private final BitSet queued = new BitSet(COUNT);
        private LevelChunkSection states;
        private int head;
        private int tail;
        private int pending;
        private int lit;
        /**
         * Number of unfinished Scan entries. While it is above 0, the section is not removed for
         * being dark.
         */
        private int scanning;
        /**
         * Tile slot in the texture, or -1 for none. The slot is kept until the section is removed,
         * even if it goes dark.
         */
        private int slot = -1;
        private boolean scheduled;
        private boolean removed;

        private Section(long key, int x, int y, int z, LevelChunkSection states) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.z = z;
            this.states = states;
        }
    }
}
