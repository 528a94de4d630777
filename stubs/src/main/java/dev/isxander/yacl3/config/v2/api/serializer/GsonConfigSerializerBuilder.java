package dev.isxander.yacl3.config.v2.api.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.isxander.yacl3.config.v2.api.ConfigClassHandler;
import dev.isxander.yacl3.config.v2.api.ConfigSerializer;
import dev.isxander.yacl3.config.v2.api.SerialEntry;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for YACL's GsonConfigSerializerBuilder: a Gson serializer of the @SerialEntry fields at a path. */
public final class GsonConfigSerializerBuilder<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("YACL");

    private final ConfigClassHandler<T> config;
    private Path path;
    private boolean json5;
    private UnaryOperator<GsonBuilder> gsonBuilder = UnaryOperator.identity();

    private GsonConfigSerializerBuilder(ConfigClassHandler<T> config) {
        this.config = config;
    }

    public static <T> GsonConfigSerializerBuilder<T> create(ConfigClassHandler<T> config) {
        return new GsonConfigSerializerBuilder<>(config);
    }

    public GsonConfigSerializerBuilder<T> setPath(Path path) {
        this.path = path;
        return this;
    }

    /** JSON5 output is not produced by the stand-in; the flag is only kept. */
    public GsonConfigSerializerBuilder<T> setJson5(boolean json5) {
        this.json5 = json5;
        return this;
    }

    public GsonConfigSerializerBuilder<T> appendGsonBuilder(UnaryOperator<GsonBuilder> operator) {
        UnaryOperator<GsonBuilder> previous = gsonBuilder;
        gsonBuilder = builder -> operator.apply(previous.apply(builder));
        return this;
    }

    public ConfigSerializer<T> build() {
        if (path == null) throw new IllegalStateException("Gson config serializer needs a path");
        // Only special floating-point values are switched on here; YACL's own builder also
        // pretty-prints and registers adapters for Minecraft types such as Component.
        Gson gson = gsonBuilder.apply(new GsonBuilder().serializeSpecialFloatingPointValues()).create();
        return new GsonSerializer<>(config, path, gson);
    }

    private static List<Field> entries(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(SerialEntry.class) && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** Writes each @SerialEntry field of the instance under its field name, reads them back the same way. */
    private static final class GsonSerializer<T> extends ConfigSerializer<T> {
        private final Path path;
        private final Gson gson;

        GsonSerializer(ConfigClassHandler<T> config, Path path, Gson gson) {
            super(config);
            this.path = path;
            this.gson = gson;
        }

        @Override
        public void save() {
            T instance = config.instance();
            JsonObject json = new JsonObject();
            try {
                for (Field field : entries(config.configClass())) {
                    json.add(field.getName(), gson.toJsonTree(field.get(instance), field.getGenericType()));
                }
                Path parent = path.toAbsolutePath().getParent();
                if (parent != null) Files.createDirectories(parent);
                Files.writeString(path, gson.toJson(json), StandardCharsets.UTF_8);
            } catch (IOException | IllegalAccessException e) {
                LOGGER.error("Failed to save config {} to {}", config.id(), path, e);
            }
        }

        @Override
        public boolean load() {
            if (!Files.exists(path)) {
                save();
                return true;
            }
            JsonElement root;
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader);
            } catch (Exception e) {
                LOGGER.error("Failed to read config {} from {}", config.id(), path, e);
                return false;
            }
            if (!root.isJsonObject()) {
                LOGGER.error("Config {} at {} is not a JSON object", config.id(), path);
                return false;
            }
            JsonObject json = root.getAsJsonObject();
            T instance = config.instance();
            for (Field field : entries(config.configClass())) {
                JsonElement value = json.get(field.getName());
                if (value == null) continue;
                try {
                    Object read = gson.fromJson(value, field.getGenericType());
                    if (read != null || !field.getType().isPrimitive()) field.set(instance, read);
                } catch (Exception e) {
                    LOGGER.warn("Config {}: could not read field {}, keeping its value", config.id(), field.getName(), e);
                }
            }
            return true;
        }
    }
}
