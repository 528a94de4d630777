/*
 * Per frame, extract takes the facing mode's rotation, adds the interpolated roll about Z, and
 * passes the camera-relative interpolated position to extractRotatedQuad, which packs size, UVs,
 * ARGB colour and light into one Quad.
 */
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's SingleQuadParticle: one textured, tinted quad facing the camera, extracted per frame. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0f;
    protected float gCol = 1.0f;
    protected float bCol = 1.0f;
    protected float alpha = 1.0f;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1f * (random.nextFloat() * 0.5f + 0.5f) * 2.0f;
    }

    /** Turns the quad's rotation toward the camera for a frame. */
    @FunctionalInterface
    public interface FacingCameraMode {
        FacingCameraMode LOOKAT_XYZ = (target, camera, partialTick) -> target.set(camera.rotation());

        void setRotation(Quaternionf target, Camera camera, float partialTick);
    }

    /** The render layer the quad is drawn in. */
    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }

    protected abstract Layer getLayer();

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    /** Extracts the quad at its interpolated, camera-relative position, rolled by its interpolated roll. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        getFacingCameraMode().setRotation(rotation, camera, partialTick);
        float spin = oRoll + (roll - oRoll) * partialTick;
        if (spin != 0.0f) rotation.rotateZ(spin);
        Vec3 cam = camera.position();
        extractRotatedQuad(state, rotation,
                (float) (xo + (x - xo) * partialTick - cam.x),
                (float) (yo + (y - yo) * partialTick - cam.y),
                (float) (zo + (z - zo) * partialTick - cam.z), partialTick);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Quaternionf rotation,
            float x, float y, float z, float partialTick) {
        state.add(new QuadParticleRenderState.Quad(x, y, z, new Quaternionf(rotation), getQuadSize(partialTick),
                getU0(), getU1(), getV0(), getV1(), color(), getLightCoords(partialTick)));
    }

    private int color() {
        return channel(alpha) << 24 | channel(rCol) << 16 | channel(gCol) << 8 | channel(bCol);
    }

    /**
     * Clamps to 0..1 then rounds: 0.5f gives 128, and 1.2f gives 255.
     */
    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0.0f, 1.0f) * 255.0f);
    }

    protected float getU0() {
        return sprite.getU(0.0f);
    }

    protected float getU1() {
        return sprite.getU(1.0f);
    }

    protected float getV0() {
        return sprite.getV(0.0f);
    }

    protected float getV1() {
        return sprite.getV(1.0f);
    }
}
