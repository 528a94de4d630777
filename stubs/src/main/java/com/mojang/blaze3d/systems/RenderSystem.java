package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's RenderSystem: the static members the mod calls. */
public final class RenderSystem {
    /** Uniforms bindDefaultUniforms binds by name (Projection, Fog, Globals...), filled by the host. */
    public static final Map<String, GpuBufferSlice> DEFAULT_UNIFORMS = new LinkedHashMap<>();
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /** No compilation here: the pipeline description itself is what a pass is set to. */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return pipeline;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
        DEFAULT_UNIFORMS.forEach(pass::setUniform);
    }
}
