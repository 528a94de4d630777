package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's ClientboundExplodePacket: the explosion data the mod reads. */
public record ClientboundExplodePacket(Vec3 center, float radius, int blockCount, ParticleOptions explosionParticle) {
}
