package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's BlockStateModel: a baked block model made of parts. */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);
}
