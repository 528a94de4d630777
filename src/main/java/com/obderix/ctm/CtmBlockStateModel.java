package com.obderix.ctm;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** A block model whose quads with a connected-texture rule draw with the rule's tiles. */
public final class CtmBlockStateModel implements BlockStateModel {
    /** A rule and its five baked tiles. */
    public record Tiles(CtmRule rule, Material.Baked[] materials) {}

    private final BlockStateModel wrapped;
    private final Map<Identifier, Tiles> tiles;

    public CtmBlockStateModel(BlockStateModel wrapped, Map<Identifier, Tiles> tiles) {
        this.wrapped = wrapped;
        this.tiles = tiles;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        wrapped.collectParts(random, output);
    }
}
