package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's LevelChunkSection: 16x16x16 block states (local x, y, z), all air until something is set. */
public final class LevelChunkSection {
    private BlockState[] states;
    private final Set<BlockState> palette = new HashSet<>();
    private int fluids;

    public LevelChunkSection() {
        palette.add(Blocks.AIR.defaultBlockState());
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    /** Sets the state at local (x, y, z) and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return getBlockState(x, y, z);
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        fluids += (state.getFluidState().isEmpty() ? 0 : 1) - (old.getFluidState().isEmpty() ? 0 : 1);
        palette.add(state);
        return old;
    }

    /** Whether any block of the section holds a fluid. */
    public boolean hasFluid() {
        return fluids > 0;
    }

    /** Whether some state ever placed in the section (air included) matches: false means none is there. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (BlockState state : palette) {
            if (predicate.test(state)) return true;
        }
        return false;
    }
}
