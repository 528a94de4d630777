/*
 * Returns a post-effect identifier only when glow is enabled with positive strength, a level is
 * loaded and Compat.shadersActive() is false, and fills that effect's uniform block. bind lazily
 * creates a static ring buffer, writes the inverse of projection times view rotation plus eight
 * floats into its current buffer, and binds that slice; endFrame rotates the ring only after a
 * bind that frame, and close releases it.
 */
package com.obderix.render;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class OutlineGlow {
    private static final Identifier EFFECT = Identifier.fromNamespaceAndPath("obderix", "outline_glow");
    private static MappableRingBuffer uniforms;
    private static boolean used;

    private OutlineGlow() {}

    public static Identifier effect() {
        ModConfig cfg = ModConfig.get();
        return cfg.masterEnabled && cfg.outlineGlow && cfg.outlineStrength > 0 && Minecraft.getInstance().level != null && !Compat.shadersActive()
                ? EFFECT
                : null;
    }

    public static void bind(RenderPass pass) {
        // The 96-byte size holds the 64-byte matrix plus eight 4-byte floats.
        if (uniforms == null) uniforms = new MappableRingBuffer(() -> "Wakes outline glow", 130, 96);

        CameraRenderState camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        ModConfig cfg = ModConfig.get();
        try (GpuBufferSlice.MappedView view = uniforms.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            // get(0, data) writes at absolute index 0 without moving the position, so the explicit
            // position(64) is what places the floats after the matrix.
            new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).invert().get(0, data);
            data.position(64);
            data.putFloat(cfg.outlineStrength).putFloat(4f).putFloat(96f).putFloat(0f)
                    .putFloat(1f).putFloat(0.96f).putFloat(0.82f).putFloat(1f);
        }
        pass.setUniform("WakesOutlineScene", uniforms.currentBuffer().slice());
        used = true;
    }

    public static void endFrame() {
        // Rotating only after a bind keeps frames without the effect from advancing the ring.
        if (used && uniforms != null) uniforms.rotate();
        used = false;
    }

    public static void close() {
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
        used = false;
    }
}
