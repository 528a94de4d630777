package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleOptions: what to spawn, by type. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
