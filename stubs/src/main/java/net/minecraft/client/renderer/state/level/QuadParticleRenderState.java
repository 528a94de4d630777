package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionfc;

/** Stand-in for Minecraft's QuadParticleRenderState: keeps the particle quads extracted for a frame. */
public class QuadParticleRenderState {
    /** One extracted quad: camera-relative centre, rotation, size, UVs, ARGB colour and packed light. */
    public record Quad(float x, float y, float z, Quaternionfc rotation, float size,
            float u0, float u1, float v0, float v1, int color, int lightCoords) {
    }

    private final List<Quad> quads = new ArrayList<>();

    public void add(Quad quad) {
        quads.add(quad);
    }

    public List<Quad> quads() {
        return quads;
    }

    public void clear() {
        quads.clear();
    }
}
