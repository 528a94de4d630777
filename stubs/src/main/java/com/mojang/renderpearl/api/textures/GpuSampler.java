package com.mojang.renderpearl.api.textures;

/** Stand-in for the GPU API's sampler: a plain description of filtering and addressing. */
public record GpuSampler(FilterMode filter, boolean clampToEdge) {
}
