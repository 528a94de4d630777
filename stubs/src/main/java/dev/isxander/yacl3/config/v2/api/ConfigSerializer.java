package dev.isxander.yacl3.config.v2.api;

/** Stand-in for YACL's ConfigSerializer: saves and loads a handler's instance. */
public abstract class ConfigSerializer<T> {
    protected final ConfigClassHandler<T> config;

    protected ConfigSerializer(ConfigClassHandler<T> config) {
        this.config = config;
    }

    public abstract void save();

    /** Loads into the handler's instance; returns false when the stored config could not be read. */
    public abstract boolean load();
}
