/*
 * Checks the JSON eagerly at load, throwing IllegalStateException for a missing file, unknown
 * target or self-read. Each effect stays cached in a static map for the whole run, while the
 * game's shader manager rebuilds post chains when resources reload.
 */
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's PostChain: a post effect from post_effect/<path>.json ({"targets": {name: {}}, "passes":
 *  [{"vertex_shader", "fragment_shader", "inputs": [{"sampler_name", "target"}], "output"}]}), one full-screen draw per
 *  pass into its output target, each input bound as <sampler_name>Sampler. Pass uniforms are not read; shaders in the
 *  minecraft namespace are the game's own and need no file. */
public class PostChain {
    private static final Identifier MAIN = Identifier.fromNamespaceAndPath("minecraft", "main");
    private static final Map<Identifier, PostChain> LOADED = new HashMap<>();
    private final Identifier id;
    private final List<Pass> passes;
    private final Map<Identifier, RenderTarget> targets = new HashMap<>();

    private PostChain(Identifier id, List<Pass> passes) {
        this.id = id;
        this.passes = List.copyOf(passes);
    }

    /** Loads (once) the effect of this id; its JSON and every pass's own shaders must exist, every pass must write a
     *  declared target or minecraft:main, read only such targets, and not read the one it writes. */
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
        Set<Identifier> declared = new HashSet<>(Set.of(MAIN));
        if (json.has("targets")) {
            json.getAsJsonObject("targets").keySet().forEach(name -> declared.add(Identifier.parse(name)));
        }
        List<Pass> passes = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("passes")) {
            JsonObject pass = element.getAsJsonObject();
            if (!pass.has("output")) throw new IllegalStateException("Post effect " + id + ": a pass has no output");
            Identifier output = target(id, declared, pass.get("output").getAsString());
            Map<String, Identifier> inputs = new LinkedHashMap<>();
            // Every input is read as a target by name. The game's format also allows texture
            // inputs given by location, which this stub does not accept.
            if (pass.has("inputs")) for (JsonElement entry : pass.getAsJsonArray("inputs")) {
                JsonObject input = entry.getAsJsonObject();
                Identifier source = target(id, declared, input.get("target").getAsString());
                if (source.equals(output)) {
                    throw new IllegalStateException("Post effect " + id + ": a pass reads " + output + ", which it writes");
                }
                inputs.put(input.get("sampler_name").getAsString(), source);
            }
            Identifier vertex = Identifier.parse(pass.get("vertex_shader").getAsString());
            Identifier fragment = Identifier.parse(pass.get("fragment_shader").getAsString());
            if (!vertex.getNamespace().equals("minecraft")) {
                RenderPipelines.requireResource(id, RenderPipelines.shaderFile(vertex, ".vsh"));
            }
            if (!fragment.getNamespace().equals("minecraft")) {
                RenderPipelines.requireResource(id, RenderPipelines.shaderFile(fragment, ".fsh"));
            }
            passes.add(new Pass(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath(id.getNamespace(),
                            "post/" + id.getPath() + "/" + passes.size()))
                    .withVertexShader(vertex)
                    .withFragmentShader(fragment)
                    .withCull(false)
                    .build(), inputs, output));
        }
        PostChain chain = new PostChain(id, passes);
        LOADED.put(id, chain);
        return chain;
    }

    private static Identifier target(Identifier id, Set<Identifier> declared, String name) {
        Identifier target = Identifier.parse(name);
        if (!declared.contains(target)) throw new IllegalStateException("Post effect " + id + ": unknown target " + name);
        return target;
    }

    public Identifier id() {
        return id;
    }

    /** One pipeline per pass, in order. */
    public List<RenderPipeline> passes() {
        return passes.stream().map(Pass::pipeline).toList();
    }

    /** Runs every pass with the target as minecraft:main: sets its pipeline, default uniforms and inputs, lets binder
     *  bind the rest, draws into its output. */
    public void process(RenderTarget target, Consumer<RenderPass> binder) {
        // Every input is sampled with nearest filtering, while the game's chain can ask for linear
        // filtering per input.
        GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        for (Pass post : passes) {
            RenderPipeline pipeline = post.pipeline();
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Post pass " + pipeline.getLocation(), target(target, post.output()).getColorTextureView(),
                    Optional.empty(), null, OptionalDouble.empty())) {
                pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                RenderSystem.bindDefaultUniforms(pass);
                post.inputs().forEach((name, source) -> pass.setUniform(name + "Sampler",
                        target(target, source).getColorTextureView(), sampler));
                binder.accept(pass);
                pass.draw(3, 1, 0, 0);
            }
        }
    }

    private RenderTarget target(RenderTarget main, Identifier name) {
        return name.equals(MAIN) ? main
                : targets.computeIfAbsent(name, n -> new RenderTarget(n.toString(), main.width, main.height, false));
    }

    /** One pass: its pipeline, input targets by sampler name, and output target. */
    private record Pass(RenderPipeline pipeline, Map<String, Identifier> inputs, Identifier output) {
    }
}
