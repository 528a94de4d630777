/*
 * Wraps each setPipeline call in chunk-layer drawing so the pass gets the terrain variant from
 * TerrainPipelines together with TerrainEffects' bindings, falling back to the pipeline vanilla
 * asked for.
 */
package com.obderix.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.obderix.render.TerrainEffects;
import com.obderix.render.TerrainPipelines;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Chunk layers draw with the lit terrain variant of their pipeline; the base one stays when binding fails. */
@Mixin(LevelRenderer.class)
public abstract class TerrainRenderMixin {
    @WrapOperation(method = "executeSolid", at = @At(value = "INVOKE",
            target = "Lcom/mojang/renderpearl/api/commands/RenderPass;setPipeline(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)V"))
    private void wakes$terrainPipeline(RenderPass pass, RenderPipeline pipeline, Operation<Void> original) {
        RenderPipeline terrain = TerrainPipelines.get(pipeline);
        original.call(pass, terrain);
        // When get() returns the same pipeline, nothing extra is bound. When a variant was set but
        // TerrainEffects.bind reports failure, the base pipeline is set again, so the layer never
        // draws with a variant that lacks its inputs.
        if (terrain != pipeline && !TerrainEffects.bind(pass)) original.call(pass, pipeline);
    }
}
