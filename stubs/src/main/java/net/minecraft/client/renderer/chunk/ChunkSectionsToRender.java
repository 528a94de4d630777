package net.minecraft.client.renderer.chunk;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

/** Stand-in for Minecraft's ChunkSectionsToRender: the chunk layers to draw this frame, by their pipelines. */
public record ChunkSectionsToRender(List<RenderPipeline> layers) {
}
