package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the GPU API's primitive topology. */
public enum PrimitiveTopology {
    TRIANGLES
}
