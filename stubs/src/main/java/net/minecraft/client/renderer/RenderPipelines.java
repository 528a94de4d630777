/*
 * Holds only the two terrain pipelines plus whatever register adds, kept in static collections for
 * the whole run.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Stand-in for Minecraft's RenderPipelines: every pipeline kept by location; registering checks its shaders exist. */
public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> BY_LOCATION = new LinkedHashMap<>();
    private static final List<RenderPipeline> REQUIRED = new ArrayList<>();
    private static final List<RenderPipeline> OPTIONAL = new ArrayList<>();
    private static final VertexFormat BLOCK = new VertexFormat("BLOCK",
            List.of("Position", "Color", "UV0", "UV2", "Normal"), 32);

    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .buildSnippet();
    public static final RenderPipeline SOLID_TERRAIN = builtIn(terrain("solid_terrain").build());
    public static final RenderPipeline CUTOUT_TERRAIN = builtIn(terrain("cutout_terrain")
            .withShaderDefine("ALPHA_CUTOUT", 0.5f).build());

    private RenderPipelines() {
    }

    private static RenderPipeline.Builder terrain(String name) {
        return RenderPipeline.builder(GLOBALS_SNIPPET)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayout.builder().withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                        .withUniform("Sampler2", UniformType.COMBINED_IMAGE_SAMPLER).build())
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/terrain"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/terrain"))
                .withColorTargetState(new ColorTargetState(null))
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withVertexBinding(0, BLOCK);
    }

    /** The game's own pipelines: their shaders are the game's, so they are not looked up. */
    private static RenderPipeline builtIn(RenderPipeline pipeline) {
        BY_LOCATION.put(pipeline.getLocation(), pipeline);
        REQUIRED.add(pipeline);
        return pipeline;
    }

    /** Keeps the pipeline by location; its vertex and fragment shaders must exist as resources. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        Identifier vertex = pipeline.getShaders().get("vertex");
        Identifier fragment = pipeline.getShaders().get("fragment");
        requireResource(pipeline.getLocation(), shaderFile(vertex, ".vsh"));
        requireResource(pipeline.getLocation(), shaderFile(fragment, ".fsh"));
        BY_LOCATION.put(pipeline.getLocation(), pipeline);
        REQUIRED.removeIf(old -> old.getLocation().equals(pipeline.getLocation()));
        REQUIRED.add(pipeline);
        return pipeline;
    }

    public static List<RenderPipeline> requiredPipelines() {
        return Collections.unmodifiableList(REQUIRED);
    }

    public static List<RenderPipeline> optionalPipelines() {
        return Collections.unmodifiableList(OPTIONAL);
    }

    /** The pipeline kept under this location, if any. */
    public static Optional<RenderPipeline> get(Identifier location) {
        return Optional.ofNullable(BY_LOCATION.get(location));
    }

    static Identifier shaderFile(Identifier shader, String extension) {
        return Identifier.fromNamespaceAndPath(shader.getNamespace(), "shaders/" + shader.getPath() + extension);
    }

    static void requireResource(Identifier owner, Identifier file) {
        try (InputStream input = openResource(file)) {
            if (input == null) throw new IllegalStateException("Missing resource " + file + " for " + owner);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read resource " + file + " for " + owner, e);
        }
    }

    /** Opens assets/ns/path through the client's resource manager; null if absent. */
    static InputStream openResource(Identifier file) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        return resource.isPresent() ? resource.get().open() : null;
    }
}
