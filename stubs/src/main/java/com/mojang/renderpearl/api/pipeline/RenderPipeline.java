package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for a render pipeline: a plain immutable description built with its builder. */
public final class RenderPipeline {
    private final Identifier location;
    private final Map<String, Identifier> shaders;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final int pushConstantSize;
    private final ShaderDefines shaderDefines;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        Map<String, Identifier> shaders = new LinkedHashMap<>();
        shaders.put("vertex", builder.vertexShader);
        shaders.put("fragment", builder.fragmentShader);
        this.shaders = Collections.unmodifiableMap(shaders);
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetStates = Collections.unmodifiableList(new ArrayList<>(builder.colorTargetStates));
        this.depthStencilState = builder.depthStencilState;
        this.vertexFormatBindings = Collections.unmodifiableList(new ArrayList<>(builder.vertexFormatBindings));
        this.primitiveTopology = builder.primitiveTopology;
        this.polygonMode = builder.polygonMode;
        this.cull = builder.cull;
        this.pushConstantSize = builder.pushConstantSize;
        this.shaderDefines = new ShaderDefines(Collections.unmodifiableMap(new LinkedHashMap<>(builder.defineValues)),
                Collections.unmodifiableSet(new LinkedHashSet<>(builder.defineFlags)));
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) snippet.bindGroupLayouts().forEach(builder::withBindGroupLayout);
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    /** Shader ids by stage, "vertex" and "fragment". */
    public Map<String, Identifier> getShaders() {
        return shaders;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    /** Colour target states by index; null marks an unused target. */
    public List<ColorTargetState> getColorTargetStates() {
        return colorTargetStates;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public List<VertexFormat> getVertexFormatBindings() {
        return vertexFormatBindings;
    }

    public VertexFormat getVertexFormatBinding(int index) {
        return vertexFormatBindings.get(index);
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public boolean isCull() {
        return cull;
    }

    public int pushConstantSize() {
        return pushConstantSize;
    }

    public ShaderDefines getShaderDefines() {
        return shaderDefines;
    }

    /** A reusable part of a pipeline: bind group layouts put first into a builder. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {
    }

    /** Collects a pipeline's description. */
    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>();
        private DepthStencilState depthStencilState;
        private final List<VertexFormat> vertexFormatBindings = new ArrayList<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private int pushConstantSize;
        private final Map<String, String> defineValues = new LinkedHashMap<>();
        private final LinkedHashSet<String> defineFlags = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return withColorTargetState(0, state);
        }

        public Builder withColorTargetState(int index, ColorTargetState state) {
            while (colorTargetStates.size() <= index) colorTargetStates.add(null);
            colorTargetStates.set(index, state);
            return this;
        }

        public Builder withUnusedColorTargetState(int index) {
            return withColorTargetState(index, null);
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withVertexBinding(int index, VertexFormat format) {
            while (vertexFormatBindings.size() <= index) vertexFormatBindings.add(null);
            vertexFormatBindings.set(index, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withPolygonMode(PolygonMode mode) {
            this.polygonMode = mode;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withPushConstantSize(int size) {
            this.pushConstantSize = size;
            return this;
        }

        public Builder withShaderDefine(String flag) {
            defineFlags.add(flag);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            defineValues.put(name, String.valueOf(value));
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defineValues.put(name, String.valueOf(value));
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(bindGroupLayouts));
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Pipeline has no location");
            if (vertexShader == null || fragmentShader == null) {
                throw new IllegalStateException("Pipeline " + location + " lacks a vertex or fragment shader");
            }
            return new RenderPipeline(this);
        }
    }
}
