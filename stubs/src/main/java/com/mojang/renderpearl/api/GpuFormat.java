package com.mojang.renderpearl.api;

/** Stand-in for the GPU API's texture format enum: the formats the mod and the host use. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    DEPTH32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) {
        this.pixelSize = pixelSize;
    }

    public int pixelSize() {
        return pixelSize;
    }
}
