package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/** Stand-in for Fabric Loader: reads every {@code fabric.mod.json} on the classpath, knows the loaded
 *  mods (plus any a scene adds), hands out entrypoints and names the mixin configs the agent applies. */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Set<String> mods = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private final List<String> mixinConfigs = new ArrayList<>();

    private FabricLoaderImpl() {
        mods.add("minecraft");
        mods.add("fabricloader");
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    read(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(JsonObject mod) {
        mods.add(mod.get("id").getAsString());
        if (mod.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : mod.getAsJsonObject("entrypoints").entrySet()) {
                List<String> list = entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                // Each entrypoint value must be a class-name string here; Fabric Loader also
                // accepts objects with an adapter and value, which getAsString rejects.
                e.getValue().getAsJsonArray().forEach(v -> list.add(v.getAsString()));
            }
        }
        if (mod.has("mixins")) {
            // Mixin entries given as objects with a config and environment, which Fabric Loader
            // accepts, fail here too.
            mod.getAsJsonArray("mixins").forEach(v -> mixinConfigs.add(v.getAsString()));
        }
    }

    /** Marks another mod as present, as if its jar were in the mods folder. */
    public void addMod(String id) {
        mods.add(id);
    }

    public void removeMod(String id) {
        mods.remove(id);
    }

    public List<String> mixinConfigs() {
        return mixinConfigs;
    }

    /** Invokes every {@code client} entrypoint, as the loader does when the client starts. */
    public void invokeClient() {
        getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    @Override
    public Path getConfigDir() {
        Path dir = Path.of("config").toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                // Only no-argument constructors are called here; Fabric Loader also resolves
                // Class::member references.
                result.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return result;
    }
}
