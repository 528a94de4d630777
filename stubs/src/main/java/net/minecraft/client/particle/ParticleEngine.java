package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Stand-in for Minecraft's ParticleEngine: keeps the particles added, ticks them and drops the dead ones. */
public class ParticleEngine {
    private final QuadParticleGroup quads = new QuadParticleGroup();
    private final List<Particle> others = new ArrayList<>();

    /** Drops every particle, as on a level change. */
    public void clearParticles() {
        quads.clear();
        others.clear();
    }

    public void add(Particle particle) {
        if (particle instanceof SingleQuadParticle quad) {
            quads.add(quad);
        } else {
            others.add(particle);
        }
    }

    public void tick() {
        quads.tick();
        for (Particle particle : new ArrayList<>(others)) {
            if (particle.isAlive()) particle.tick();
        }
        others.removeIf(p -> !p.isAlive());
    }

    public QuadParticleGroup quadParticles() {
        return quads;
    }

    /** Every live particle: the quads first, then the others. */
    public List<Particle> particles() {
        List<Particle> all = new ArrayList<>(quads.particles());
        all.addAll(others);
        return Collections.unmodifiableList(all);
    }

    /** A vanilla particle spawned from particle options: a plain moving particle that remembers them, not drawn. */
    public static final class OptionsParticle extends Particle {
        private final ParticleOptions options;

        public OptionsParticle(ClientLevel level, ParticleOptions options, double x, double y, double z,
                double xd, double yd, double zd) {
            super(level, x, y, z, xd, yd, zd);
            this.options = options;
        }

        public ParticleOptions options() {
            return options;
        }
    }
}
