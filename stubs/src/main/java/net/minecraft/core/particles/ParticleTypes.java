package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleTypes: the particle types the mod names. */
public final class ParticleTypes {
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("minecraft:explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("minecraft:explosion_emitter");
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("minecraft:block");

    private ParticleTypes() {}
}
