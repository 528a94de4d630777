package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's Heightmap: per column of a chunk, the first Y above the highest block matching a test. */
public final class Heightmap {
    private final LevelChunk chunk;
    private final Predicate<BlockState> isOpaque;
    private final int[] firstAvailable = new int[256];

    public Heightmap(LevelChunk chunk, Predicate<BlockState> isOpaque) {
        this.chunk = chunk;
        this.isOpaque = isOpaque;
        Arrays.fill(firstAvailable, chunk.getMinY());
    }

    /** First free Y above the highest matching block of the column (local x, z in 0..15), the chunk's min Y if none. */
    public int getFirstAvailable(int x, int z) {
        return firstAvailable[x + z * 16];
    }

    /** Keeps the column right after the block at local (x, z) and world y became {@code state}. */
    public void update(int x, int y, int z, BlockState state) {
        int i = x + z * 16;
        if (isOpaque.test(state)) {
            if (y >= firstAvailable[i]) firstAvailable[i] = y + 1;
        } else if (y == firstAvailable[i] - 1) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
            int top = chunk.getMinY();
            for (int below = y - 1; below >= chunk.getMinY(); below--) {
                if (isOpaque.test(chunk.getBlockState(pos.set(minX + x, below, minZ + z)))) {
                    top = below + 1;
                    break;
                }
            }
            firstAvailable[i] = top;
        }
    }

    /** The kinds of heightmap the mod reads. */
    public enum Types {
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
