/*
 * Registers a preparable model-loading plugin whose loader yields connected-texture rules keyed by
 * sprite, then wraps each block model after baking in a CtmBlockStateModel with tile materials for
 * those rules. Single-variant models are scanned quad by quad, so only sprites they actually use
 * are attached, and they stay unchanged if none match. Other model kinds receive every rule.
 * Resolved tiles live in one map shared by all bake callbacks of a reload, so each sprite's
 * materials are looked up once.
 */
package com.obderix.ctm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.fabricmc.fabric.api.client.model.loading.v1.PreparableModelLoadingPlugin;
import net.fabricmc.fabric.api.client.renderer.v1.model.ModelHelper;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Wraps model-defined sprites with connected-texture logic via Fabric model hooks. */
public final class CtmPlugin {
    private CtmPlugin() {}

    public static void register() {
        // CtmLoader::load runs in the preparation step, and its result arrives in initialize as
        // the rules map.
        PreparableModelLoadingPlugin.register(CtmLoader::load, CtmPlugin::initialize);
    }

    private static void initialize(Map<Identifier, CtmRule> rules, ModelLoadingPlugin.Context context) {
        // With no rules no modifier is registered, so every model is left exactly as baked.
        if (rules.isEmpty()) return;
        Map<Identifier, CtmBlockStateModel.Tiles> resolved = new ConcurrentHashMap<>();
        context.modifyBlockModelAfterBake().register((model, ctx) -> wrap(model, ctx, rules, resolved));
    }

    private static BlockStateModel wrap(
            BlockStateModel model,
            ModelModifier.AfterBakeBlock.Context ctx,
            Map<Identifier, CtmRule> rules,
            Map<Identifier, CtmBlockStateModel.Tiles> resolved) {
        if (model instanceof SingleVariant) {
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A fixed seed makes part collection reproducible for the scan below.
            model.collectParts(RandomSource.create(0L), parts);
            Map<Identifier, CtmBlockStateModel.Tiles> used = null;
            for (BlockStateModelPart part : parts) {
                // Indices up to NULL_FACE_ID cover each direction plus the unculled quads.
                for (int i = 0; i <= ModelHelper.NULL_FACE_ID; i++) {
                    for (BakedQuad quad : part.getQuads(ModelHelper.faceFromIndex(i))) {
                        Identifier sprite = quad.materialInfo().sprite().contents().name();
                        CtmRule rule = rules.get(sprite);
                        if (rule == null) continue;
                        // Created lazily, so a model with no matching sprite is returned as-is
                        // below.
                        if (used == null) used = new HashMap<>();
                        used.computeIfAbsent(sprite, id -> resolved.computeIfAbsent(id, key -> resolve(rule, ctx)));
                    }
                }
            }
            return used == null ? model : new CtmBlockStateModel(model, used);
        }
        // Non-single-variant models are not scanned: all rules are resolved and the whole shared
        // map is attached.
        for (Map.Entry<Identifier, CtmRule> entry : rules.entrySet()) {
            resolved.computeIfAbsent(entry.getKey(), id -> resolve(entry.getValue(), ctx));
        }
        return new CtmBlockStateModel(model, resolved);
    }

    private static CtmBlockStateModel.Tiles resolve(CtmRule rule, ModelModifier.AfterBakeBlock.Context ctx) {
        // One baked material per tile, taken in order from rule.tiles().
        Material.Baked[] materials = new Material.Baked[CtmRule.TILE_COUNT];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = ctx.baker().materials().get(
                    new Material(rule.tiles()[i]), () -> "obderix ctm " + rule.sprite());
        }
        return new CtmBlockStateModel.Tiles(rule, materials);
    }
}
