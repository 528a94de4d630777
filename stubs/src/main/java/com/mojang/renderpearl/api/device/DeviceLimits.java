package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;

/** Stand-in for the GPU device's limits. */
public record DeviceLimits(int maxTextureSize) {
    public int maxTextureSizeForFormat(GpuFormat format) {
        return maxTextureSize;
    }
}
