package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's FeatureRenderDispatcher: only its per-frame prepared state is named. */
public class FeatureRenderDispatcher {
    /** What the dispatcher prepared for one frame (nothing in the stand-in). */
    public static class PreparedFrame {
    }
}
