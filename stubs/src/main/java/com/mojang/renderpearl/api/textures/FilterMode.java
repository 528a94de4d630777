package com.mojang.renderpearl.api.textures;

/** Stand-in for the GPU API's sampler filter mode. */
public enum FilterMode {
    NEAREST,
    LINEAR
}
