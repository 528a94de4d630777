package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

/** Stand-in for Minecraft's QuadParticleGroup: the quad particles of the engine, ticked and extracted together. */
public class QuadParticleGroup {
    private final List<SingleQuadParticle> particles = new ArrayList<>();

    public void add(SingleQuadParticle particle) {
        particles.add(particle);
    }

    /** Ticks every live particle (those added meanwhile wait for the next tick), then drops the dead. */
    public void tick() {
        for (SingleQuadParticle particle : new ArrayList<>(particles)) {
            if (particle.isAlive()) particle.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    public List<SingleQuadParticle> particles() {
        return Collections.unmodifiableList(particles);
    }

    public int size() {
        return particles.size();
    }

    public void clear() {
        particles.clear();
    }

    /** Extracts every live particle whose position passes the frustum's point test. */
    public void extractRenderState(QuadParticleRenderState state, Frustum frustum, Camera camera, float partialTick) {
        for (int i = 0; i < particles.size(); i++) {
            SingleQuadParticle particle = particles.get(i);
            if (!particle.isAlive()) continue;
            if (frustum.pointInFrustum(particle.x, particle.y, particle.z)) {
                particle.extract(state, camera, partialTick);
            }
        }
    }
}
