/*
 * Makes a variant of every built-in render pipeline that uses the core/terrain shader. Each
 * variant swaps in this mod's terrain shaders and appends one bind group with two sampled images
 * and a uniform buffer. init scans the required and optional pipelines and registers each variant.
 * get then maps a base pipeline instance to its variant, so it returns the base unchanged until
 * init has run.
 */
package com.obderix.render;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class TerrainPipelines {
    /**
     * Keyed by instance identity, not equals, so only the exact pipeline objects seen by init are
     * replaced.
     */
    private static final Map<RenderPipeline, RenderPipeline> PIPELINES = new IdentityHashMap<>();
    private static final BindGroupLayout EFFECTS = BindGroupLayout.builder()
        .withUniform("WakesField", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("WakesMaterials", UniformType.COMBINED_IMAGE_SAMPLER)
        .withUniform("WakesEnvironment", UniformType.UNIFORM_BUFFER)
        .build();

    private TerrainPipelines() {
    }

    public static void init() {
        ArrayList<RenderPipeline> originals = new ArrayList<>(RenderPipelines.requiredPipelines());
        originals.addAll(RenderPipelines.optionalPipelines());
        for (RenderPipeline base : originals) {
            if (base.getShaders().values().stream()
                .anyMatch(id -> id.getPath().equals("core/terrain"))) {
                create(base);
            }
        }
    }

    /**
     * Copies polygon mode, culling, depth-stencil state, topology and push-constant size from the
     * base; the location is derived from it, e.g. minecraft:x becomes
     * obderix:pipeline/minecraft/x.
     */
    private static void create(RenderPipeline base) {
        RenderPipeline.Builder builder = RenderPipeline
            .builder()
            .withLocation(Identifier.fromNamespaceAndPath("obderix",
                "pipeline/" + base.getLocation().getNamespace() + "/" + base.getLocation().getPath()))
            .withVertexShader(Identifier.fromNamespaceAndPath("obderix", "core/terrain"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("obderix", "core/terrain"))
            .withPolygonMode(base.getPolygonMode())
            .withCull(base.isCull())
            .withDepthStencilState(base.getDepthStencilState())
            .withPrimitiveTopology(base.getPrimitiveTopology())
            .withPushConstantSize(base.pushConstantSize());
        base.getBindGroupLayouts().forEach(builder::withBindGroupLayout);
        // EFFECTS is added after all base layouts, so its group index equals the base's layout
        // count and the existing groups keep their indices.
        builder.withBindGroupLayout(EFFECTS);
        for (int i = 0; i < base.getVertexFormatBindings().size(); i++) {
            builder.withVertexBinding(i, base.getVertexFormatBinding(i));
        }
        // Null color target slots are kept as unused so later targets stay at their original
        // indices.
        for (int i = 0; i < base.getColorTargetStates().size(); i++) {
            ColorTargetState state = base.getColorTargetStates().get(i);
            if (state == null) {
                builder.withUnusedColorTargetState(i);
            } else {
                builder.withColorTargetState(i, state);
            }
        }
        base.getShaderDefines().flags().forEach(builder::withShaderDefine);
        // Define values are strings here; each is re-added as an int when it parses as one, else
        // as a float, and a value that is neither lets parseFloat's NumberFormatException escape
        // init.
        base.getShaderDefines().values().forEach((key, value) -> {
            try {
                builder.withShaderDefine(key, Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
                builder.withShaderDefine(key, Float.parseFloat(value));
            }
        });
        PIPELINES.put(base, RenderPipelines.register(builder.build()));
    }

    public static RenderPipeline get(RenderPipeline base) {
        // Pipelines without a variant, including every pipeline before init runs, are returned as
        // they are.
        return PIPELINES.getOrDefault(base, base);
    }
}
