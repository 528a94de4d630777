/*
 * Decides, on the client, whether a block state at a position may show a puddle. It does this with
 * one static test that rejects states with block entities, states holding fluid, a fixed set of
 * blocks, lightning rods, a custom tag and many standard block tags. Only states with a non-empty
 * collision shape pass.
 */
package com.obderix.fx.water;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Decides which block states may hold puddles. */
public final class PuddleSurface {
    /**
     * Any block placed in this tag by tag data is rejected, so exclusions can be added without
     * changing code.
     */
    private static final TagKey<Block> EXCLUDED = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("obderix", "puddle_excluded"));
    // Workstations and similar blocks that never get puddles.
    private static final Set<Block> WORKSTATIONS = Set.of(
            Blocks.GRINDSTONE, Blocks.ANVIL, Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL,
            Blocks.CRAFTING_TABLE, Blocks.CARTOGRAPHY_TABLE, Blocks.FLETCHING_TABLE,
            Blocks.SMITHING_TABLE, Blocks.LOOM, Blocks.STONECUTTER, Blocks.COMPOSTER,
            Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON, Blocks.POWDER_SNOW_CAULDRON,
            Blocks.PISTON, Blocks.STICKY_PISTON, Blocks.PISTON_HEAD, Blocks.CAKE);

    /**
     * The class cannot be instantiated and is used only through its static check.
     */
    private PuddleSurface() {}

    /**
     * Level and pos are needed only for the final collision-shape query.
     */
    static boolean allowed(ClientLevel level, BlockPos pos, BlockState state) {
        // A non-empty fluid state rejects waterlogged blocks too. Because && short-circuits, the
        // collision shape is queried only after every cheaper state test has passed, and a
        // shape-less block such as grass fails there.
        return !state.hasBlockEntity() && state.getFluidState().isEmpty()
                && !WORKSTATIONS.contains(state.getBlock())
                && !(state.getBlock() instanceof LightningRodBlock)
                && !state.is(EXCLUDED)
                && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.FLOWER_POTS)
                && !state.is(BlockTags.FENCES) && !state.is(BlockTags.FENCE_GATES)
                && !state.is(BlockTags.WALLS) && !state.is(BlockTags.DOORS)
                && !state.is(BlockTags.TRAPDOORS) && !state.is(BlockTags.BUTTONS)
                && !state.is(BlockTags.PRESSURE_PLATES) && !state.is(BlockTags.RAILS)
                && !state.is(BlockTags.CHAINS) && !state.is(BlockTags.BARS)
                && !state.is(BlockTags.CANDLES) && !state.is(BlockTags.CANDLE_CAKES)
                && !state.getCollisionShape(level, pos).isEmpty();
    }
}
