package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's CameraRenderState: the camera of the frame being drawn. */
public class CameraRenderState {
    public Vec3 pos = new Vec3(0.0, 0.0, 0.0);
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
}
