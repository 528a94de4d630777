package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the GPU API's kinds of bound resources. */
public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
