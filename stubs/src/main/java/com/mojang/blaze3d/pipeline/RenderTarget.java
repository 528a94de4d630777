package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Stand-in for Minecraft's RenderTarget: a colour texture and an optional depth texture. */
public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTexture colorTexture;
    private final GpuTextureView colorTextureView;
    private final GpuTexture depthTexture;
    private final GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        this.colorTexture = device.createTexture(label + " / Color", 13, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        this.colorTextureView = device.createTextureView(colorTexture);
        this.depthTexture = useDepth
                ? device.createTexture(label + " / Depth", 13, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1)
                : null;
        this.depthTextureView = useDepth ? device.createTextureView(depthTexture) : null;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
