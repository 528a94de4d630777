/*
 * Wraps a block model so that, whenever it emits quads, each quad whose sprite name has an entry
 * in the tile map is replaced by four quarter quads drawn with that rule's tiles. For each quarter
 * the code looks at the neighbour beside it, the neighbour above or below it and the diagonal
 * between those two, and compares each with this block's state through connects. Quads without an
 * entry go out unchanged, and collectParts hands on the wrapped model's parts without any rule
 * applied.
 */
package com.obderix.ctm;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block model whose quads with a connected-texture rule draw with the rule's tiles. */
public final class CtmBlockStateModel implements BlockStateModel {
    /** A rule and its five baked tiles. */
    public record Tiles(CtmRule rule, Material.Baked[] materials) {}

    private final BlockStateModel wrapped;
    /**
     * Keyed by sprite name as read from each quad's material; each entry's materials array is
     * indexed by the compact tile number 0 to 4, so it needs at least five entries.
     */
    private final Map<Identifier, Tiles> tiles;

    public CtmBlockStateModel(BlockStateModel wrapped, Map<Identifier, Tiles> tiles) {
        this.wrapped = wrapped;
        this.tiles = tiles;
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        wrapped.collectParts(random, output);
    }

    /**
     * Emits the wrapped quads; one whose sprite has a rule becomes four quarter quads, each with the compact tile
     * its two edge neighbours and corner pick: 0 none, 1 all, 2 across only, 3 up only, 4 both without the corner.
     */
    @Override
    public void emitQuads(Consumer<BakedQuad> emitter, Level level, BlockPos pos, BlockState state, RandomSource random) {
        // Every quad the wrapped model emits passes through this lambda, so the neighbour lookups
        // run each time the block is meshed.
        wrapped.emitQuads(quad -> {
            Tiles rule = tiles.get(quad.materialInfo().sprite().contents().name());
            // No rule for this sprite, so the quad is passed on as it is.
            if (rule == null) {
                emitter.accept(quad);
                return;
            }
            Direction face = quad.direction();
            // across is the direction the quad's u axis is paired with: NORTH faces use WEST, EAST
            // faces NORTH, WEST faces SOUTH, and SOUTH, UP and DOWN faces EAST.
            Direction across = face == Direction.EAST ? Direction.NORTH : face == Direction.WEST ? Direction.SOUTH
                    : face == Direction.NORTH ? Direction.WEST : Direction.EAST;
            // up is paired with the v axis: NORTH for a top face, SOUTH for a bottom face and UP
            // for every side face.
            Direction up = face == Direction.UP ? Direction.NORTH
                    : face == Direction.DOWN ? Direction.SOUTH : Direction.UP;
            // Splitting at the UV midpoints keeps the four quarters inside the quad's UV range;
            // index 0 takes the min half of an axis and index 1 the max half.
            float midU = (quad.minU() + quad.maxU()) / 2, midV = (quad.minV() + quad.maxV()) / 2;
            for (int v = 0; v < 2; v++) {
                for (int u = 0; u < 2; u++) {
                    // The u 0 quarter checks the neighbour opposite across and the u 1 quarter the
                    // one along it; likewise v 0 checks up and v 1 its opposite.
                    BlockPos side = pos.relative(u == 0 ? across.getOpposite() : across);
                    Direction vertical = v == 0 ? up : up.getOpposite();
                    boolean joinsAcross = connects(rule, level, state, side);
                    boolean joinsUp = connects(rule, level, state, pos.relative(vertical));
                    // Example: a quarter whose side neighbour matches but whose vertical one does
                    // not gets tile 2; with both matching, the diagonal picks 1 if it matches and
                    // 4 if it does not.
                    int tile = joinsAcross && joinsUp
                            ? connects(rule, level, state, side.relative(vertical)) ? 1 : 4
                            : joinsAcross ? 2 : joinsUp ? 3 : 0;
                    // Quarters come out v-major, so a split face always yields them in the order
                    // (u0, v0), (u1, v0), (u0, v1), (u1, v1).
                    emitter.accept(new BakedQuad(face, new BakedQuad.MaterialInfo(rule.materials()[tile].sprite()),
                            u == 0 ? quad.minU() : midU, v == 0 ? quad.minV() : midV,
                            u == 0 ? midU : quad.maxU(), v == 0 ? midV : quad.maxV()));
                }
            }
        }, level, pos, state, random);
    }

    /**
     * With sameState only an identical state connects, so the same block with other property
     * values does not; otherwise any state of the same block does.
     */
    private static boolean connects(Tiles tiles, Level level, BlockState state, BlockPos pos) {
        BlockState other = level.getBlockState(pos);
        return tiles.rule().sameState() ? other == state : other.getBlock() == state.getBlock();
    }
}
