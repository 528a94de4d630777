package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;

/** Stand-in for Fabric API's ModelModifier: the after-bake block model hook. */
public interface ModelModifier {
    /** Replaces a baked block state model. */
    @FunctionalInterface
    interface AfterBakeBlock {
        BlockStateModel modifyModelAfterBake(BlockStateModel model, Context context);

        /** What the hook sees while a block model is baked. */
        interface Context {
            ModelBaker baker();
        }
    }
}
