package net.minecraft.client.renderer.state.level;

/** Stand-in for Minecraft's LevelRenderState: what the extractor gathered for the frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public int cloudColor;
    public final QuadParticleRenderState particlesRenderState = new QuadParticleRenderState();
}
