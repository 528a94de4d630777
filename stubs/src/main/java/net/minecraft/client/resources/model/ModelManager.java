package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.MaterialBaker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's ModelManager: bakes a plain model for every block at each reload (one whole-face quad
 *  per face with sprite {@code ns:block/<name>}), through the model-loading plugins' after-bake modifiers, and meshes
 *  a block through its model. */
public class ModelManager {
    private Map<Block, BlockStateModel> models = Map.of();

    /** Runs the plugins' loaders on the resources, then bakes every block's model against the block atlas. */
    public void reload(ResourceManager resources, TextureAtlas blockAtlas) {
        Event<ModelModifier.AfterBakeBlock> afterBake = new Event<>(listeners -> (model, context) -> {
            for (ModelModifier.AfterBakeBlock listener : listeners) model = listener.modifyModelAfterBake(model, context);
            return model;
        });
        ModelLoadingPlugin.Context plugins = () -> afterBake;
        PreparableModelLoadingPlugin.loadAll(new PreparableReloadListener.SharedState(resources), plugins);
        MaterialBaker materials = (material, debugName) ->
                new Material.Baked(material, blockAtlas.getSprite(material.sprite()));
        ModelBaker baker = () -> materials;
        ModelModifier.AfterBakeBlock.Context context = () -> baker;
        Map<Block, BlockStateModel> baked = new HashMap<>();
        Blocks.AIR.getClass(); // loads Blocks, which registers every block
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(
                    blockAtlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())));
            SingleVariant model = new SingleVariant(side -> side == null ? List.of() : List.of(new BakedQuad(side, info)));
            baked.put(block, afterBake.invoker().modifyModelAfterBake(model, context));
        }
        models = baked;
    }

    public BlockStateModel getBlockModel(BlockState state) {
        return models.get(state.getBlock());
    }

    /** The host's mesher for one block: the quads its model emits there, with the level and position. */
    public List<BakedQuad> meshBlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        List<BakedQuad> quads = new ArrayList<>();
        getBlockModel(state).emitQuads(quads::add, level, pos, state, RandomSource.create(pos.asLong()));
        return quads;
    }
}
