/*
 * Chooses one of three bloom post effects from the config level and feeds its render pass a
 * per-frame uniform block plus the coloured light field texture. bind lazily creates a ring buffer
 * and writes camera and field data into its current slot; endFrame advances the ring only if bind
 * ran, and close frees it for later recreation.
 */
package com.obderix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.obderix.config.ModConfig;
import com.obderix.core.Compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MappableRingBuffer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * Selects the bloom post effect for the configured level and supplies its scene uniforms and
 * coloured light field sampler.
 */
public final class Bloom {
    private static final Identifier SUBTLE = Identifier.fromNamespaceAndPath("obderix", "bloom_subtle");
    private static final Identifier NORMAL = Identifier.fromNamespaceAndPath("obderix", "bloom_normal");
    private static final Identifier STRONG = Identifier.fromNamespaceAndPath("obderix", "bloom_strong");
    private static MappableRingBuffer uniforms;
    private static boolean used;

    private Bloom() {
    }

    /**
     * Returns null when bloom is off, no level is loaded or shaders are active; levels 1 and 2 map
     * directly, and any level of 3 or more falls to STRONG.
     */
    public static Identifier effect() {
        ModConfig cfg = ModConfig.get();
        if (!cfg.masterEnabled || cfg.bloomLevel <= 0 || Minecraft.getInstance().level == null
                || Compat.shadersActive()) {
            return null;
        }
        return switch (cfg.bloomLevel) {
            case 1 -> SUBTLE;
            case 2 -> NORMAL;
            default -> STRONG;
        };
    }

    public static void bind(RenderPass pass) {
        if (uniforms == null) {
            // Each slot is 96 bytes, exactly the matrix plus the two vec4 rows written below.
            uniforms = new MappableRingBuffer(() -> "Wakes bloom scene", 130, 2 * 48);
        }
        CameraRenderState camera = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // The field is uploaded before its position, size and texture are read into the block.
        if (ColoredLightField.ready()) {
            ColoredLightField.upload();
        }
        try (GpuBufferSlice.MappedView view = uniforms.currentBuffer().map(false, true)) {
            ByteBuffer data = view.data().order(ByteOrder.nativeOrder());
            // Bytes 0 to 63 hold the inverse of projection times view rotation, with no
            // translation.
            new Matrix4f(camera.projectionMatrix)
                    .mul(camera.viewRotationMatrix)
                    .invert()
                    .get(0, data);
            data.position(64);
            // Bytes 64 to 79: camera position relative to the field origin, with the w float as
            // padding.
            data.putFloat((float) (camera.pos.x - ColoredLightField.x()))
                    .putFloat((float) (camera.pos.y - ColoredLightField.y()))
                    .putFloat((float) (camera.pos.z - ColoredLightField.z()))
                    .putFloat(0f);
            // Bytes 80 to 95; the last float is 1 only when a field texture exists.
            data.putFloat(ColoredLightField.diameter())
                    .putFloat(ColoredLightField.height())
                    .putFloat(ColoredLightField.rows())
                    .putFloat(ColoredLightField.texture() == null ? 0f : 1f);
        }
        pass.setUniform("WakesBloomScene", uniforms.currentBuffer().slice());
        used = true;
    }

    /**
     * Binds nothing and returns false when no field texture exists.
     */
    public static boolean bindField(RenderPass pass) {
        if (ColoredLightField.texture() == null) return false;
        pass.setUniform("BloomFieldSampler", ColoredLightField.texture().getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
        return true;
    }

    public static void endFrame() {
        // Without a bind this frame the slot was never written, so the ring is not advanced.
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
