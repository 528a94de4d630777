package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/** Stand-in for Minecraft's BindGroupLayouts: the shared uniform blocks pipelines bind. */
public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = single("Globals");
    public static final BindGroupLayout PROJECTION = single("Projection");
    public static final BindGroupLayout FOG = single("Fog");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = single("DynamicTransforms");

    private BindGroupLayouts() {
    }

    private static BindGroupLayout single(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }
}
