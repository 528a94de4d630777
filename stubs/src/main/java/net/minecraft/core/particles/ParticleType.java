package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleType: a particle kind, compared by identity. */
public class ParticleType<T extends ParticleOptions> {
    private final String name;

    public ParticleType(String name) {
        this.name = name;
    }
}
