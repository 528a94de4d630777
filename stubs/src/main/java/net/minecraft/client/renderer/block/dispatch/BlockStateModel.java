package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BlockStateModel: a baked block model made of parts, with the quad-emitting hook that
 *  Fabric API adds to it (what the mesher calls for a block in a level). */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    /** Emits the quads of the block at a position in a level; by default every quad of its parts, face by face. */
    default void emitQuads(Consumer<BakedQuad> emitter, Level level, BlockPos pos, BlockState state, RandomSource random) {
        // No face culling here, unlike Fabric API, which skips culled faces.
        List<BlockStateModelPart> parts = new ArrayList<>();
        collectParts(random, parts);
        for (BlockStateModelPart part : parts) {
            for (Direction side : Direction.values()) part.getQuads(side).forEach(emitter);
            part.getQuads(null).forEach(emitter);
        }
    }
}
