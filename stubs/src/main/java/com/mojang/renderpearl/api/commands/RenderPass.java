package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the GPU render pass: records what is set, bound and drawn, in plain lists and maps. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView colorTarget;
    private final GpuTextureView depthTarget;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new TreeMap<>();
    private final List<Draw> draws = new ArrayList<>();
    private RenderPipeline pipeline;
    private boolean closed;

    public RenderPass(String label, GpuTextureView colorTarget, GpuTextureView depthTarget) {
        this.label = label;
        this.colorTarget = colorTarget;
        this.depthTarget = depthTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        open();
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        open();
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        open();
        uniforms.put(name, new TextureBinding(view, sampler));
    }

    public void setVertexBuffer(int index, GpuBufferSlice slice) {
        open();
        vertexBuffers.put(index, slice);
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        open();
        if (pipeline == null) throw new IllegalStateException("No pipeline set in render pass " + label);
        draws.add(new Draw(pipeline, Collections.unmodifiableMap(new LinkedHashMap<>(uniforms)),
                Collections.unmodifiableMap(new TreeMap<>(vertexBuffers)), vertexCount, instanceCount,
                firstVertex, firstInstance));
    }

    private void open() {
        if (closed) throw new IllegalStateException("Render pass is closed: " + label);
    }

    public String label() {
        return label;
    }

    public GpuTextureView colorTarget() {
        return colorTarget;
    }

    public GpuTextureView depthTarget() {
        return depthTarget;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    /** Bound uniforms by name: a GpuBufferSlice or a TextureBinding. */
    public Map<String, Object> uniforms() {
        return uniforms;
    }

    public Map<Integer, GpuBufferSlice> vertexBuffers() {
        return vertexBuffers;
    }

    public List<Draw> draws() {
        return draws;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** A texture and sampler bound under a uniform name. */
    public record TextureBinding(GpuTextureView view, GpuSampler sampler) {
    }

    /** One draw call with the state bound when it was issued. */
    public record Draw(RenderPipeline pipeline, Map<String, Object> uniforms, Map<Integer, GpuBufferSlice> vertexBuffers,
            int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
    }
}
