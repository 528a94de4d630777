package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's SingleVariant: a block model with exactly one part. */
public record SingleVariant(BlockStateModelPart model) implements BlockStateModel {
    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        output.add(model);
    }
}
