package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's PostChain: a post effect from post_effect/<path>.json ({"passes": [{"vertex_shader", "fragment_shader"}]}), one full-screen draw per pass. */
public class PostChain {
    private static final Map<Identifier, PostChain> LOADED = new HashMap<>();
    private final Identifier id;
    private final List<RenderPipeline> passes;

    private PostChain(Identifier id, List<RenderPipeline> passes) {
        this.id = id;
        this.passes = List.copyOf(passes);
    }

    /** Loads (once) the effect of this id; its JSON and every pass's shaders must exist. */
    public static PostChain load(Identifier id) {
        PostChain loaded = LOADED.get(id);
        if (loaded != null) return loaded;
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "post_effect/" + id.getPath() + ".json");
        JsonObject json;
        try (InputStream input = RenderPipelines.openResource(file)) {
            if (input == null) throw new IllegalStateException("Missing post effect " + file);
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot load post effect " + id + ": " + e.getMessage(), e);
        }
        List<RenderPipeline> passes = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("passes")) {
            JsonObject pass = element.getAsJsonObject();
            Identifier vertex = Identifier.parse(pass.get("vertex_shader").getAsString());
            Identifier fragment = Identifier.parse(pass.get("fragment_shader").getAsString());
            RenderPipelines.requireResource(id, RenderPipelines.shaderFile(vertex, ".vsh"));
            RenderPipelines.requireResource(id, RenderPipelines.shaderFile(fragment, ".fsh"));
            passes.add(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath(id.getNamespace(),
                            "post/" + id.getPath() + "/" + passes.size()))
                    .withVertexShader(vertex)
                    .withFragmentShader(fragment)
                    .withCull(false)
                    .build());
        }
        PostChain chain = new PostChain(id, passes);
        LOADED.put(id, chain);
        return chain;
    }

    public Identifier id() {
        return id;
    }

    /** One pipeline per pass, in order. */
    public List<RenderPipeline> passes() {
        return passes;
    }

    /** Runs every pass on the target: sets its pipeline and default uniforms, lets binder bind the rest, draws. */
    public void process(RenderTarget target, Consumer<RenderPass> binder) {
        for (RenderPipeline pipeline : passes) {
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Post pass " + pipeline.getLocation(), target.getColorTextureView(), Optional.empty(),
                    null, OptionalDouble.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                RenderSystem.bindDefaultUniforms(pass);
                binder.accept(pass);
                pass.draw(3, 1, 0, 0);
            }
        }
    }
}
