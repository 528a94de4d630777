package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's FluidState: a fluid, how many eighths of a block it fills, and whether it falls. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type instanceof FlowingFluid flowing && flowing.isSourceFluid();
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** Surface height within the block: a full block when the same fluid sits on top. */
    public float getHeight(Level level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : amount / 9.0F;
    }

    public boolean hasProperty(Property<?> property) {
        return property == FlowingFluid.FALLING && type instanceof FlowingFluid;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("No property " + property + " on " + this);
        return (T) Boolean.valueOf(falling);
    }

    /** The liquid block state that holds this fluid (air for no fluid). */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return Blocks.AIR.defaultBlockState();
        LiquidBlock block = type.is(FluidTags.LAVA) ? Blocks.LAVA : Blocks.WATER;
        return block.stateFor(this);
    }
}
