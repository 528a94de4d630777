package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

/** Stand-in for Minecraft's Fluids: empty, water and lava, each as source and flowing. */
public final class Fluids {
    /**
     * Unlike Minecraft's Fluids, these fluids are never put in the fluid registry.
     */
    public static final Fluid EMPTY = new Fluid("empty", Set.of()) {
        @Override
        public boolean isEmpty() {
            return true;
        }
    };
    public static final FlowingFluid WATER = new FlowingFluid("water", true, FluidTags.WATER);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("flowing_water", false, FluidTags.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", true, FluidTags.LAVA);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("flowing_lava", false, FluidTags.LAVA);

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
    }

    private Fluids() {}
}
