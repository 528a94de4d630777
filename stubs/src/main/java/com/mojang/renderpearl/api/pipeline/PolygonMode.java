package com.mojang.renderpearl.api.pipeline;

/** Stand-in for the GPU API's polygon fill mode. */
public enum PolygonMode {
    FILL,
    LINE
}
