package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's EnvironmentAttribute: a value of the surroundings worked out from the level at a position. */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;
    private final Sampler<T> sampler;

    public EnvironmentAttribute(String name, T defaultValue, Sampler<T> sampler) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.sampler = sampler;
    }

    /** The value with no level around. */
    public T defaultValue() {
        return defaultValue;
    }

    public T sample(Level level, Vec3 position, float partialTick) {
        return sampler.sample(level, position, partialTick);
    }

    /** Works an attribute out from a level, a position and the partial tick. */
    @FunctionalInterface
    public interface Sampler<T> {
        T sample(Level level, Vec3 position, float partialTick);
    }
}
