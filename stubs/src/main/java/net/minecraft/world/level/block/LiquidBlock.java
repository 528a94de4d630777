package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's LiquidBlock: the block holding a water or lava fluid state (source, flowing or falling). */
public class LiquidBlock extends Block {
    private final FlowingFluid fluid;
    private final Map<FluidState, BlockState> states = new HashMap<>();

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public BlockState defaultBlockState() {
        return stateFor(fluid.getSource(false));
    }

    /** The state of this block holding the given fluid state. */
    public BlockState stateFor(FluidState fluidState) {
        return states.computeIfAbsent(fluidState, f -> new BlockState(this, f));
    }
}
