package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** Stand-in for the per-draw transform uniforms: each write fills a fresh 80-byte uniform buffer. */
public class DynamicUniforms {
    /** Writes the model-view matrix (64 bytes, column-major) then the colour modulator (16 bytes). */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
        GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms",
                GpuBuffer.USAGE_MAP_WRITE | 128, 80);
        GpuBufferSlice slice = buffer.slice();
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            modelView.get(0, view.data());
            colorModulator.get(64, view.data());
        }
        return slice;
    }
}
