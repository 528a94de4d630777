package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Stand-in for Minecraft's LevelChunk: a 16-wide column of sections from the level's min to max Y, with heightmaps. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Heightmap skyBlocking;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type.isOpaque()));
        this.skyBlocking = new Heightmap(this, state -> state.getLightDampening() > 0);
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return level.getMinY();
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < level.getMinY() || y > level.getMaxY()) return Blocks.AIR.defaultBlockState();
        return sections[level.getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Sets the state at a position of this chunk, keeps the heightmaps, and returns the replaced state (null outside the height range). */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY();
        if (y < level.getMinY() || y > level.getMaxY()) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[level.getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old != state) {
            for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
            skyBlocking.update(x, y, z, state);
        }
        return old;
    }

    /** Y of the highest block of the column (local x, z) that the heightmap counts, min Y - 1 if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** Whether nothing that takes away sky light sits at or above the position (local x, z). */
    public boolean canSeeSky(int x, int y, int z) {
        return y >= skyBlocking.getFirstAvailable(x & 15, z & 15);
    }
}
