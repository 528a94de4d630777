package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Stand-in for Minecraft's FlowingFluid: a source or flowing fluid whose states have an amount and a falling flag. */
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = new BooleanProperty("falling");

    private final boolean source;
    private final FluidState[] states = new FluidState[18];
    private FlowingFluid sourceFluid;
    private FlowingFluid flowingFluid;

    public FlowingFluid(String name, boolean source, TagKey<Fluid> tag) {
        super(name, Set.of(tag));
        this.source = source;
    }

    static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.sourceFluid = flowing.sourceFluid = source;
        source.flowingFluid = flowing.flowingFluid = flowing;
    }

    @Override
    public FluidState defaultFluidState() {
        return source ? getSource(false) : getFlowing(8, false);
    }

    /** A full source block of this fluid. */
    public FluidState getSource(boolean falling) {
        return sourceFluid.state(8, falling);
    }

    /** A flowing block of this fluid holding {@code amount} eighths (1..8). */
    public FluidState getFlowing(int amount, boolean falling) {
        return flowingFluid.state(Math.clamp(amount, 1, 8), falling);
    }

    private FluidState state(int amount, boolean falling) {
        int i = amount + (falling ? 9 : 0);
        if (states[i] == null) states[i] = new FluidState(this, amount, falling);
        return states[i];
    }

    boolean isSourceFluid() {
        return source;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other instanceof FlowingFluid flowing && flowing.sourceFluid == sourceFluid;
    }
}
