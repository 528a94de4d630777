package com.mojang.renderpearl.api.pipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for a bind group layout: named uniforms and their types, in order. */
public record BindGroupLayout(Map<String, UniformType> uniforms) {
    public static Builder builder() {
        return new Builder();
    }

    /** Collects the uniforms of a layout. */
    public static final class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            if (uniforms.putIfAbsent(name, type) != null) throw new IllegalArgumentException("Duplicate uniform " + name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(Collections.unmodifiableMap(new LinkedHashMap<>(uniforms)));
        }
    }
}
