package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's BlockState: a block plus the fluid it holds; shapes, light and tags come from the block. */
public final class BlockState {
    private final Block block;
    private final FluidState fluidState;

    public BlockState(Block block, FluidState fluidState) {
        this.block = block;
        this.fluidState = fluidState;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return block.is(tag);
    }

    public boolean isAir() {
        return block.isAir();
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    public VoxelShape getShape(Level level, BlockPos pos) {
        return block.getShape();
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.getCollisionShape();
    }

    /** Whether the face on that side is a full square that can hold things. */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction direction) {
        return Block.isFaceFull(getCollisionShape(level, pos), direction);
    }

    /** Whether entities collide with it (heightmaps count such blocks). */
    public boolean blocksMotion() {
        return !block.getCollisionShape().isEmpty();
    }

    public boolean hasBlockEntity() {
        return block.hasBlockEntity();
    }

    public SoundType getSoundType() {
        return block.getSoundType();
    }

    public int getLightEmission() {
        return block.getLightEmission();
    }

    public int getLightDampening() {
        return block.getLightDampening();
    }
}
