/*
 * Uses a fixed 70-degree field of view and a 1024-block far plane, while the game takes both from
 * its options.
 */
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.ARGB;

import org.joml.Quaternionf;
import org.joml.Vector4f;

/** Stand-in for Minecraft's LevelExtractor: copies the camera and the cloud colour into the level render state. */
public class LevelExtractor {
    public void extract(ClientLevel level, Camera camera, float partialTick, float aspectRatio, LevelRenderState state) {
        CameraRenderState cameraState = state.cameraRenderState;
        cameraState.pos = camera.position();
        cameraState.viewRotationMatrix.rotation(new Quaternionf(camera.rotation()).conjugate());
        cameraState.projectionMatrix.setPerspective((float) Math.toRadians(70.0), aspectRatio, 0.05f, 1024f);
        float shade = 1f - level.getRainLevel(partialTick) * 0.45f;
        state.cloudColor = ARGB.colorFromVector4f(new Vector4f(shade, shade, shade, 0.8f));
    }
}
