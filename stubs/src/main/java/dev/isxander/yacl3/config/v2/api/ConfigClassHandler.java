/*
 * Makes a live instance and a defaults instance of the config class through its no-argument
 * constructor, then builds the serializer, which load and save only forward to.
 */
package dev.isxander.yacl3.config.v2.api;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** Stand-in for YACL's ConfigClassHandler: owns the live instance, a defaults instance and the serializer. */
public final class ConfigClassHandler<T> {
    private final Class<T> configClass;
    private final Identifier id;
    private final T instance;
    private final T defaults;
    private final ConfigSerializer<T> serializer;

    private ConfigClassHandler(Class<T> configClass, Identifier id,
            Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializerFactory) {
        this.configClass = configClass;
        this.id = id;
        this.instance = newInstance(configClass);
        this.defaults = newInstance(configClass);
        // Runs last so the serializer factory already sees both instances through this handler.
        this.serializer = serializerFactory.apply(this);
    }

    public static <T> Builder<T> createBuilder(Class<T> configClass) {
        return new Builder<>(configClass);
    }

    public T instance() {
        return instance;
    }

    public T defaults() {
        return defaults;
    }

    public Class<T> configClass() {
        return configClass;
    }

    public Identifier id() {
        return id;
    }

    public boolean load() {
        return serializer.load();
    }

    public void save() {
        serializer.save();
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalStateException("Config class needs a no-arg constructor: " + type.getName(), e);
        }
    }

    /** Collects the id and serializer of a handler. */
    public static final class Builder<T> {
        private final Class<T> configClass;
        private Identifier id;
        private Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer;

        private Builder(Class<T> configClass) {
            this.configClass = configClass;
        }

        public Builder<T> id(Identifier id) {
            this.id = id;
            return this;
        }

        public Builder<T> serializer(Function<ConfigClassHandler<T>, ConfigSerializer<T>> serializer) {
            this.serializer = serializer;
            return this;
        }

        public ConfigClassHandler<T> build() {
            if (serializer == null) throw new IllegalStateException("Config handler needs a serializer");
            return new ConfigClassHandler<>(configClass, id, serializer);
        }
    }
}
